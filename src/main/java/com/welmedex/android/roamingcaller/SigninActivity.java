/*
 * Signs a user in from an email and password form. The Login click opens a progress dialog and
 * starts a LoginThread, whose login() calls UserProxy.logon off the main thread and posts the
 * result to the static UIHandler. The handler either shows the error text or opens HomeActivity,
 * first warning when the account has more than one own number. The dialog, thread and handler are
 * static fields shared across instances, so onCreate replaces the handler and reopens the dialog
 * while an earlier login thread is still alive.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.UserProxy;

public class SigninActivity extends SherlockActivity {
	
	private static final int FINISH_LOGIN = 1;
	/**
	 * The two values only need to differ so that UIHandler can switch on msg.what.
	 */
	private static final int ERROR_LOGIN = FINISH_LOGIN + 1;
	/**
	 * Static so that login() on the worker thread dismisses the same dialog that the Login click
	 * listener, or a new instance while the login runs, opened.
	 */
	private static ProgressDialog dialog = null;
	/** Static so that a new instance, for example after rotation, sees a login still running. */
	private static LoginThread loginThread = null;
	
	/** Handler interacting with the UI; static so that a running login reaches the newest instance. */
	private static UIHandler handler = null;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced on every creation because login() reads the static field when it posts, so a
        // running LoginThread delivers its result to the newest instance; the handler is built in
        // onCreate on the main thread, so handleMessage runs there.
        handler = new UIHandler();
        
        setContentView(R.layout.signin);
        // A login started by an earlier instance is still running, so a new dialog is shown and
        // stored in the static field for login() to dismiss.
        if (loginThread != null && loginThread.isAlive()) {
        	dialog = ProgressDialog.show(this, "", "Please wait...", true);
        }
        
        Button loginBtn = (Button) findViewById(R.id.BtnSignIn);
        loginBtn.setOnClickListener( new Login());
        
        TextView linkForgot = (TextView) findViewById(R.id.LinkForgot);
        linkForgot.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://phone.roaming.example/forgotpass.jsp"));
                SigninActivity.this.startActivity(browserIntent);
			}
		});
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.btn_signin);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){    	

    	switch(item.getItemId()){
        case android.R.id.home:
        	Intent intent = new Intent(this, PanatonActivity.class);
        	// CLEAR_TOP brings back an existing PanatonActivity in the task and finishes the
        	// activities above it, this one included.
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	break;
    	}
    	
    	// Every item, not only home, is reported as handled.
    	return true;

    }
    
	private void login(){
		EditText email = (EditText) findViewById(R.id.LoginEmail);
        EditText password = (EditText) findViewById(R.id.LoginPassword);
        
        String emailStr = email.getText().toString();
        String passStr = password.getText().toString();
        
        UserProxy userProxy = UserProxy.instance(getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
        // The code treats only an empty returned string as success; any other value, null
        // included, takes the error branch with that value as the message.
        String error = userProxy.logon(emailStr, passStr);
        
        if(dialog != null)
        	dialog.dismiss();
        
        Message msg;
        if(!"".equals(error)){
        	msg = handler.obtainMessage(ERROR_LOGIN);
        	msg.obj = error;
        }
        else{
        	msg = handler.obtainMessage(FINISH_LOGIN);
        	// The boxed count of own numbers goes to UIHandler, which uses it to decide whether to
        	// warn before leaving.
        	msg.obj = userProxy.getOwnNumbers().size();
        }
        
        msg.sendToTarget();
	}
	
	private void startApplicationIntent(){
		Intent starting = new Intent();
        // The target is named by strings, so a renamed HomeActivity is not caught at compile time.
        starting.setClassName("com.welmedex.android.roamingcaller","com.welmedex.android.roamingcaller.HomeActivity");
        
        try{
        	startActivity(starting);
        	// finish() runs only if startActivity returns; any Throwable is printed and this
        	// screen stays open.
        	finish();
        }
        catch (Throwable t) {
        	t.printStackTrace();
        }
	}
	
	public class Login implements View.OnClickListener{

		@Override
		public void onClick(View v) { 
			// Stored in the static field before the thread starts, so login() can dismiss it.
			dialog = ProgressDialog.show(SigninActivity.this, "", 
					"Please wait...", true);
			
			loginThread = new LoginThread();
			loginThread.start();
		}
		
	}
	
	class LoginThread extends Thread{
		
		@Override
		public void run(){
			SigninActivity.this.login();
		}
	}
	
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){
			case FINISH_LOGIN:
				Integer ownPhonesSize = (Integer) msg.obj;
				// Example: a count of 2 shows the notice naming the stored OwnNumber and opens
				// HomeActivity only when Ok is pressed, while 0 or 1 opens it at once.
				if(ownPhonesSize > 1){
					String ownNumber = getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE).getString("OwnNumber", null);
					showMessage("You have registered multiple phones. The system will use " + ownNumber + ", but you can change that from the Options screen at any time.", new Runnable() {
						@Override
						public void run() {
							startApplicationIntent();
						}
					});
				}
				else{
					startApplicationIntent();
				}
				break;
			case ERROR_LOGIN:
				showMessage((String) msg.obj, null);
				break;
			}
			
		}
	}
	
	/**
	 * When onClick is null the Ok button only closes the dialog. A screen already left shows none.
	 */
	private void showMessage(String message, final Runnable onClick){
		if(isFinishing()){
			return;
		}
		DialogInterface.OnClickListener onClickListener = null;
		if(onClick != null){
			onClickListener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					onClick.run();
				}
			};
		}
		new AlertDialog.Builder(this)
		.setTitle("Warning")
		.setMessage(message)
		.setMessage(message)
		.setNeutralButton("Ok",	onClickListener).show();
	}
}
