/*
 * Registers a new account. The form is checked on the main thread, then a CreateAccount thread
 * calls UserProxy.createUser with the spinner's country code joined to the typed number and posts
 * the outcome to the static UIHandler. The handler dismisses the progress dialog, records the
 * result in the static msgId and msgObj, and shows either the error text or a success message
 * whose Ok button opens HomeActivity. Because the thread, dialog, handler and last result are
 * static, onCreate installs a fresh handler, reopens the dialog while the thread is alive and
 * replays a stored result after recreation.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.UserProxy;

public class SignupActivity extends SherlockActivity {
	private static final int FINISH_REGISTRATION = 1;
	private static final int ERROR_REGISTRATION = FINISH_REGISTRATION + 1;
	
	/**
	 * Public and static so a recreated instance can check whether a registration started earlier
	 * is still alive.
	 */
	public static CreateAccount createThread = null;
	
	/**
	 * The last result posted to UIHandler. msgId -1 means no result yet, and onCreate then shows
	 * nothing; a fresh screen starts with -1.
	 */
	private static Object msgObj = null;
	private static int msgId = -1;
	private static ProgressDialog dialog = null;
	/** Static so that a running registration reaches the newest instance. */
	private static UIHandler handler = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.signup);
        
        // doRegister reads this static field when it posts, so a running CreateAccount sends its
        // result to the handler of the newest instance.
        handler = new UIHandler();
        
        Button signupBtn = (Button) findViewById(R.id.BtnSignup);
        signupBtn.setOnClickListener(new RegistrationDone());
        
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.btn_signup);
		
		try{
			//Select the current country
			TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Upper-cased before a substring search of the ISO_CC entries.
			String isoCC = teleMgr.getNetworkCountryIso().toUpperCase();
			String[] items = getResources().getStringArray(R.array.ISO_CC);

			// Kept when no ISO_CC entry contains the code or its country text is not found in
			// COUNTRY_CC.
			int idx = 220; //default selection
			//Searching the country string by the network country ISO code
			for (int i=0; i<items.length; i++){
				if (items[i].contains(isoCC)){
					// The text before the first comma of the matched ISO_CC entry is looked up by
					// substring in COUNTRY_CC, and the first entry containing it gives the spinner
					// index.
					String country = items[i].split(",")[0];
					String[] cItems = getResources().getStringArray(R.array.COUNTRY_CC);

					for (int j=0; j<cItems.length; j++){
						if (cItems[j].contains(country)){
							idx = j;
							break;
						}
					}
					
					// Only the first ISO_CC match is used, whether or not its country was found.
					break;
				}
			}
			
			//Set index to the currently selected item
			final Spinner signupCC = (Spinner) findViewById(R.id.SignupCC);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.COUNTRY_CC, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			signupCC.setAdapter(adapter);
			signupCC.setSelection(idx);
		}
		catch(Exception e){
		}
		
		// A registration started by an earlier instance is still running, so a new dialog is
		// stored for UIHandler to dismiss.
		if(createThread != null && createThread.isAlive()){
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_saving), true);
		}
		
		// A recreated instance shows again a result that arrived before it was created.
		if(savedInstanceState == null){
			msgId = -1;
		}
		switch(msgId){
			case FINISH_REGISTRATION:
				showFinishedMessage();
				break;
			case ERROR_REGISTRATION:
				showErrorMessage();
				break;
		}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){    	

    	switch(item.getItemId()){
        case android.R.id.home:
        	Intent intent = new Intent(this, PanatonActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	break;
    	}
    	
    	return true;

    }
	
	private void showFinishedMessage(){
		// CommitChanges as the Ok listener moves on to HomeActivity once the user acknowledges
		// success.
		message("You've successfully registered your account!",false, new CommitChanges());
	}
	
	private void showErrorMessage(){
		// msgObj holds the error string stored by UIHandler, so this works both when the result
		// arrives and when onCreate replays it.
		message((String) msgObj, true);
	}
	
	private void register(){
		EditText email = (EditText) findViewById(R.id.SignupEmail);
		EditText password = (EditText) findViewById(R.id.SignupPass);
		EditText verifyPassword = (EditText) findViewById(R.id.SignupVerify);
		EditText number = (EditText) findViewById(R.id.SignupNumber);
		
		// Checks run in order and stop at the first failure, showing its dialog without starting a
		// thread; for example, an empty email reports err_no_email even if the passwords also
		// differ.
		if(email.getText().toString().equals("")){
			message(getResources().getString(R.string.err_no_email), true); 
			return;
		}
		else if(!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
			message(getResources().getString(R.string.err_not_valid_email), true);
			return;
		}
		else if(password.getText().toString().equals("")){
			message(getResources().getString(R.string.err_no_password), true);
			return;
		}
		else if(verifyPassword.getText().toString().equals("")){
			message(getResources().getString(R.string.err_no_password_verification), true);
			return;
		}
		else if(!verifyPassword.getText().toString().equals(password.getText().toString())){
			message(getResources().getString(R.string.err_pass_not_match),true);
			return;
		}
		else if(number.getText().toString().equals("")){
			message(getResources().getString(R.string.err_no_primary_phone),true);
			return;
		}
		
		// Stored in the static field before the thread starts so UIHandler can dismiss it.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.hint_saving), true);
		
		createThread = new CreateAccount();
		createThread.start();
	}
	
	class CreateAccount extends Thread{
		
		@Override 
		public void run(){
			SignupActivity.this.doRegister();
		}
	}
	
	private void doRegister(){
		
		EditText nameEdit = (EditText) findViewById(R.id.SignupName);
		EditText emailEdit = (EditText) findViewById(R.id.SignupEmail);
		EditText passwordEdit = (EditText) findViewById(R.id.SignupPass);
		
		final Spinner cCode = (Spinner) findViewById(R.id.SignupCC);
		EditText numberEdit = (EditText) findViewById(R.id.SignupNumber);
		// The token after the first space of the selected entry is prefixed to the typed number
		// with no separator.
		String countryCode = cCode.getSelectedItem().toString().split(" ")[1];
		String authPhone = countryCode + numberEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String name = nameEdit.getText().toString();

		UserProxy proxy = UserProxy.instance(getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		
		String err = proxy.createUser(authPhone, email, password, name);
		
		Message msg;
		// A null or empty return is treated as success; any other text is the error to show.
		if(err != null && err.length() > 0){
			msg = handler.obtainMessage(ERROR_REGISTRATION);
			msg.obj = err;
		}
		else{
			proxy.setActiveSubscription(err);
			// The success message carries no obj; only the error path sets one.
			msg = handler.obtainMessage(FINISH_REGISTRATION);
		}
		
		msg.sendToTarget();
	}
	
	private void message(String msg, boolean isError){
		message(msg, isError, null);
	}
	
	/**
	 * isError picks the title between Error and Info; a null listener makes Ok only dismiss the
	 * dialog.
	 */
	private void message(String msg, boolean isError, DialogInterface.OnClickListener listener){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);

		 builder.setTitle(isError ? "Error" : "Info");
		 builder.setMessage(msg);
		 builder.setNeutralButton("Ok", listener);

		 builder.create().show();
	}

	public class RegistrationDone implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			SignupActivity.this.register();
		}
		
	}
	
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The static dialog may belong to an instance created while the thread ran, and it is
			// dismissed before the result is shown.
			if(dialog != null)
				dialog.dismiss();
			
			// Stored statically so that onCreate of an instance recreated with saved state can
			// show this result again.
			msgObj = msg.obj;
			msgId = msg.what;
			
			switch(msg.what){
				case FINISH_REGISTRATION:
					showFinishedMessage();
					break;
				case ERROR_REGISTRATION:
					showErrorMessage();
					break;
			}
			
		}
	}
	
	public class CommitChanges implements DialogInterface.OnClickListener{

		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			Intent quickview = new Intent();
			quickview.setClassName("com.welmedex.android.roamingcaller","com.welmedex.android.roamingcaller.HomeActivity");
			
			try{
				SignupActivity.this.startActivity(quickview);
				// finish() runs only if startActivity returns; a Throwable is printed and the
				// screen stays open.
				SignupActivity.this.finish();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
