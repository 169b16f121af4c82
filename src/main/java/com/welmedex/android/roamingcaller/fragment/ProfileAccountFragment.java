/*
 * Fills an account form with the email and name from UserProxy, and through save() validates the
 * form and sends changes from a worker thread. save() shows a progress dialog and starts a thread
 * that reads the email, name and two password fields from the activity. When the checks pass, the
 * thread calls updateUser, and then changePassword only when a new password was typed, joining
 * their error texts. Failures reach the main thread as ERROR messages to UIHandler, which
 * dismisses the dialog and shows an error box. Successful saves send no message.
 */
package com.welmedex.android.roamingcaller.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.roamingcaller.ProfileActivity;
import com.welmedex.android.roamingcaller.R;

public class ProfileAccountFragment extends SherlockFragment {

    /** Type of the message returned by the handler */
    private static final int ERROR = 1;

    /**
     * Shared by save(), the worker thread and UIHandler, any of which may dismiss it.
     */
    private ProgressDialog dialog = null;

    private UIHandler handler = null;

    private UserProxy userProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
	// userProxy is built in onCreate so onCreateView can read it, from the same ROAMING_CALLER
	// preferences the other screens use.
	userProxy = UserProxy.instance(getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
	// The handler is created in onCreate on the main thread, so a Handler made this way handles
	// messages from the worker thread on that thread.
	handler = new UIHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.profile_account, container, false);

	String email = userProxy.getEmail();
	// A null email or name is shown as empty text rather than passed to setText.
	if( email == null ){
	    email = "";
	}
	
	String name = userProxy.getName();
	if( name == null ){
	    name = "";
	}
	
	EditText emailEdit = (EditText) v.findViewById(R.id.pa_email);
	emailEdit.setText(email);

	EditText nameEdit = (EditText) v.findViewById(R.id.pa_name);
	nameEdit.setText(name);

	return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// SAVE_ACCOUNT_ID is not matched in onOptionsItemSelected, which hands every item to the superclass.
	menu.add(0, ProfileActivity.SAVE_ACCOUNT_ID, 0, getResources().getString(R.string.save)).setIcon(R.drawable.ic_action_save)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// There are no cases, so every item goes to the superclass.
	switch (item.getItemId()) {

	default:

	    return super.onOptionsItemSelected(item);
	}
    }

    /**
     * Validates the entered account data and saves it in a background thread.
     */
    public void save() {
	// Show activity indicator
	dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.hint_saving), true);
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {

		EditText emailEdit = (EditText) getActivity().findViewById(R.id.pa_email);
		EditText nameEdit = (EditText) getActivity().findViewById(R.id.pa_name);
		EditText passwordField = (EditText) getActivity().findViewById(R.id.pa_new_pass);
		EditText verifyPasswordField = (EditText) getActivity().findViewById(R.id.pa_verify_pass);

		// Checks run in order: the email must be non-empty, and only when a new password is typed
		// must the verify field be non-empty and equal to it. Each failure sends one ERROR message
		// and returns before UserProxy is called. For example, password "abc" with an empty verify
		// field gives err_no_password_verification.
		if (emailEdit.getText().toString().equals("")) {
		    Message msg = handler.obtainMessage(ERROR);
		    msg.obj = getResources().getString(R.string.err_no_email);
		    msg.sendToTarget();
		    return;
		} else if (!passwordField.getText().toString().equals("")) {
		    if (verifyPasswordField.getText().toString().equals("")) {
			Message msg = handler.obtainMessage(ERROR);
			msg.obj = getResources().getString(R.string.err_no_password_verification);
			msg.sendToTarget();
			return;
		    } else if (!verifyPasswordField.getText().toString().equals(passwordField.getText().toString())) {
			Message msg = handler.obtainMessage(ERROR);
			msg.obj = getResources().getString(R.string.err_pass_not_match);
			msg.sendToTarget();
			return;
		    }
		}

		String newEmail = emailEdit.getText().toString();
		String name = nameEdit.getText().toString();
		// Any error text from the update and the password change is joined into err with +=.
		String err = userProxy.updateUser(newEmail, name);

		// The password change runs only for a non-empty field and always after the account update.
		if (!passwordField.getText().toString().equals("")) {
		    String newPassword = passwordField.getText().toString();
		    err += userProxy.changePassword(newPassword);
		}

		// Hide activity indicator
		if (dialog != null)
		    dialog.dismiss();

		// A null or empty err counts as success and sends no message. The dialog was already
		// dismissed just above.
		if (err != null && err.length() > 0) {
		    Message msg = handler.obtainMessage(ERROR);
		    msg.obj = err;
		    msg.sendToTarget();
		}
	    }
	});
	t.start();
    }

    /**
     * Shows a message box with a single button
     * 
     * @param msg
     *            - the message.
     * @param isError
     *            - boolean indicator the message type.
     */
    private void message(String msg, boolean isError) {
	message(msg, isError, null);
    }

    /**
     * Shows a message box with a single button
     * 
     * @param msg
     *            - the message.
     * @param isError
     *            - boolean indicator the message type.
     * @param listener
     *            - A processor for the onclick event
     */
    private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
	new AlertDialog.Builder(getActivity()).setTitle(isError ? "Error" : "Info").setMessage(msg)
		.setNeutralButton("Ok", listener).create().show();
    }

    /**
     * Hides the progress dialog and shows error messages sent from the save thread
     */
    class UIHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {

	    // The dismiss is needed here too, because the validation-failure paths return before the
	    // thread's own dismiss.
	    if (dialog != null)
		dialog.dismiss();

	    // Only ERROR shows a box. Any other what value only dismisses the dialog.
	    switch (msg.what) {
	    case ERROR:
		message((String) msg.obj, true);
		break;
	    }
	}
    }
}
