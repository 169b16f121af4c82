/*
 * Acts as the launch screen. It sends a user with a stored own number and password straight to
 * HomeActivity and closes itself. Otherwise it shows a welcome screen with sign-in, sign-up and
 * join-by-PIN buttons. Joining asks for a PIN in a dialog and runs a ParticipantPinAccess
 * background task while a progress dialog is shown. The task's listener,
 * ParticipantPinAccessStatus, dismisses that dialog and then either opens call control with the
 * returned CallDetails or shows an info or error dialog. The task and the dialog are kept in
 * static fields, so only one lookup runs at a time, even across recreated instances.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.ParticipantPinAccess;

public class PanatonActivity extends SherlockActivity {
	
	/**
	 * Static so a running PIN lookup outlives this instance when the activity is recreated. All
	 * instances share them; each shows and at destroy dismisses its own progress dialog.
	 */
	private static ParticipantPinAccess partPinAccessTask = null; 
	private static ProgressDialog dialog = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A lookup started by an earlier instance may still be running. Show a new progress dialog
        // so the listener has one to dismiss, and let the result reach this instance.
        if (partPinAccessTask != null) {
        	// A task that has already finished has delivered its result, so no new dialog or
        	// listener is attached for it.
        	if (!partPinAccessTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
        		 dialog = ProgressDialog.show(this, "",
    		               getResources().getString(R.string.hint_loading), true);
        		 partPinAccessTask.setListener(new ParticipantPinAccessStatus());
        	}
        }
        
        // Credentials are read from the private preferences file "ROAMING_CALLER", the same file
        // PlanActivity reads.
        UserProxy userProxy = UserProxy.instance(
        		getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE));
        
        String ownNumber = userProxy.getOwnNumber();
        userProxy.getEmail();
        String pass = userProxy.getPassword();
        
        // The welcome screen is shown when either value is null or empty; both must be set to skip
        // it.
        if (ownNumber == null || ownNumber.equals("") ||
        	pass == null || pass.equals("")) {
        	
        	setContentView(R.layout.welcome);
            
            Button signinBtn = (Button)findViewById(R.id.wBtnSignin);
            signinBtn.setOnClickListener(new Signin());
            
            Button signupBtn = (Button)findViewById(R.id.wBtnSignup);
            signupBtn.setOnClickListener(new Signup());
            
            Button joinBtn = (Button)findViewById(R.id.wBtnJoin);
            joinBtn.setOnClickListener(new JoinByPin());
        } else {
        	Intent starting = new Intent();
			starting.setClassName("com.welmedex.android.roamingcaller", 
								  "com.welmedex.android.roamingcaller.HomeActivity");
			// If starting HomeActivity throws, the error is only logged, finish is skipped, and
			// this activity stays open without a content view.
			try {
				startActivity(starting);
				
				// exclude PanatonActivity from the activity stack
				finish();
			} catch (Throwable t) {
		        t.printStackTrace();
			}
        }
    }
    
    /**
     * The progress dialog goes with this instance; a newer one shows its own.
     */
    @Override
    protected void onDestroy() {
    	// The isShowing check skips a dialog that the listener has already dismissed.
    	if (dialog != null && dialog.isShowing()) {
    		dialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    /**
     * The listener is an inner class, so it can call this instance's methods. Both callbacks
     * dismiss the shared progress dialog before they report anything.
     */
    class ParticipantPinAccessStatus implements 
    	ParticipantPinAccess.ParticipantPinAccessListener {
		
    	/**
    	 * Whether the result opens call control or shows a notice is decided in
    	 * participantPinAccessResult.
    	 */
    	public void onResult(final CallDetails result) {
    		if (dialog != null) {
		         dialog.dismiss();
    		}
			
    		participantPinAccessResult(result);
		}
		
		/**
		 * The error text from the task is shown as is, in a dialog titled "Error".
		 */
		public void handleError(String error) {
			if (dialog != null) {
		         dialog.dismiss();
			}
			
			message(error, true);
		}
    };
    
    /**
     * Sets up a share action that sends the plain-text string share_text. Returning true makes the
     * menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share_action_provider);

        // Fetch ShareActionProvider
        ShareActionProvider sap = (ShareActionProvider) item.getActionProvider();

        // Create an Intent to share your content
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, 
        		getResources().getString(R.string.share_text));

        sap.setShareIntent(shareIntent);

        return true;
    }
    
    /**
     * This activity is not finished here, so Back from SigninActivity returns to the welcome
     * screen.
     */
    public class Signin implements View.OnClickListener {
		public void onClick(View v) {
			Intent signinIntent = new Intent();
			signinIntent.setClassName("com.welmedex.android.roamingcaller", 
								  "com.welmedex.android.roamingcaller.SigninActivity");
			try {
				startActivity(signinIntent);
			} catch (Throwable t) {
		        t.printStackTrace();
			}
		};
	}
    
    /**
     * Opens SignupActivity by explicit class name; a failure is only logged.
     */
    public class Signup implements View.OnClickListener {
		public void onClick(View v) {
			Intent signupIntent = new Intent();
			signupIntent.setClassName("com.welmedex.android.roamingcaller", 
								  "com.welmedex.android.roamingcaller.SignupActivity");
			try {
				startActivity(signupIntent);
			} catch (Throwable t) {
		        t.printStackTrace();
			}
		};
	}
    
    public class JoinByPin implements View.OnClickListener {
		public void onClick(View v) {
			showEnterPinDialog();
		}
	}
    
    /**
     * Opens the help knowledge-base page in a browser through an ACTION_VIEW intent.
     */
    public class ShowHelp implements View.OnClickListener {
		public void onClick(View v) {
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse("http://help.vendor.example/knowledgebase.php?category=5"));
			startActivity(browserIntent);
		}
	}
    
    /**
     * Builds and shows the PIN dialog each time it is called; the entered text is read only when
     * OK is pressed.
     */
    private void showEnterPinDialog() {
    	LayoutInflater factory = (LayoutInflater)getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View diologView = factory.inflate(R.layout.dialog_enter_pin,
    		    (ViewGroup) findViewById(R.id.dialog_enter_pin_root));
    	
    	final EditText pinText = (EditText)diologView
    			.findViewById(R.id.dep_text);
    	
    	AlertDialog.Builder builder=
    			new AlertDialog.Builder(this);
    	builder.setTitle(getResources().
    			getString(R.string.btn_join_conf))
    		   .setIcon(R.drawable.icon)
    		   .setView(diologView)
    		   .setPositiveButton(
    				   getResources().getString(R.string.ok),
    				   new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, 
					    						int whichButton) {
					    		String pin = pinText.getText().toString();
					    		// Only an exactly empty PIN is rejected with a toast; whitespace
					    		// is not trimmed, so " " is sent as a PIN.
					    		if("".equals(pin)) {
					    			toastMessage(getResources().
								    		   getString(R.string.err_no_pin));
					    		} else {
					    			getConferenceByPin(pin);
					    		}
					    	}
    				   })
    			.setNegativeButton(
    					 getResources().getString(R.string.cancel),
    					 new DialogInterface.OnClickListener() {
					    	// AlertDialog closes itself on any button, so Cancel needs no code.
					    	public void onClick(DialogInterface dialog, 
					    						int whichButton) {
					    		
					    	}
				    	})
			.create().
			show();
    }
    
    private void getConferenceByPin(String pin) {
    	// A new lookup starts only when none is running; a PIN entered while one is still running
    	// is dropped without notice.
    	if (partPinAccessTask == null || 
    			partPinAccessTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
    		// The dialog is shown before the task starts, so the listener always has one to
    		// dismiss.
    		dialog = ProgressDialog.show(this, "",
    		     getResources().getString(R.string.hint_loading), true);
    		partPinAccessTask = new ParticipantPinAccess(
    				new ParticipantPinAccessStatus());
    		partPinAccessTask.execute(pin);
    	}
    }
    
    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    private void toastMessage(String msg) {
   	 	Toast toast = Toast.makeText(getApplicationContext(), 
   	 								msg, Toast.LENGTH_LONG);
   	 	toast.show();
    }
    
    private void participantPinAccessResult(final CallDetails result) {
    	// A conference counts as started when it has a room ID or a channel ID. Example: room null
    	// and channel set still opens call control; both null shows the "not started" notice.
    	if (result.getRoomID() != null || result.getChannelID() != null) {
			result.setAction(CallDetails.Action.SHOW_AUDIO_OPTIONS);
			Intent callIntent = new Intent();
			callIntent.setClassName("com.welmedex.android.roamingcaller", 
					"com.welmedex.android.roamingcaller.CallControllActivity");
			// CallControllActivity reads the details under this key.
			callIntent.putExtra(
					"com.welmedex.android.roamingcaller.Conference.CallDetails",
					result);
			try {
				startActivity(callIntent);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			message(getResources().getString(
					R.string.hint_conf_not_started), false);
		}
    }
    
    private void message(String msg, boolean isError) {
    	message(msg, isError, null);
	}
	
	/**
	 * Shows a one-button dialog titled "Error" or "Info". A null listener means Ok only closes it.
	 */
	private void message(String msg, boolean isError, 
				final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
			.setTitle(isError ? "Error" : "Info")
			.setMessage(msg)
			.setNeutralButton("Ok", listener)
			.create()
			.show();
	}
}
