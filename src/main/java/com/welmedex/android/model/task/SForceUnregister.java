/*
 * Signs the user out of SForce on a background thread by blanking every stored SForce preference
 * and deleting the cached SForce files. doInBackground always returns true and never sets errMsg,
 * so onPostExecute only calls onResult(true).
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Unregister from Salesforce
 */
public class SForceUnregister extends AsyncTask<Void, Void, Boolean> {

	private String errMsg = null;

	private SForceUnregisterListener listener = null;

	private SharedPreferences prefs;

	private Context context;

	public SForceUnregister(SForceUnregisterListener listener, SharedPreferences prefs, Context context) {
		this.listener = listener;
		this.prefs = prefs;
		this.context = context;
	}

	public void setListener(SForceUnregisterListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		// clear SForce credentials and session data from preferences
		SharedPreferences.Editor edt = prefs.edit();
		// Keys are overwritten with "" rather than removed, so later getString calls return ""
		// instead of their default.
		edt.putString( "SForceUsername", "" );
		edt.putString( "SForcePassword", "" );
		edt.putString( "SForceToken", "" );
		edt.putString( "SForceSession", "" );
		edt.putString( "SForceServerUrl", "" );
		edt.putString( "SForceUserId", "" );
		edt.commit();
		//delete cached SForce files
		context.deleteFile("SForceAccounts");
		context.deleteFile("SForceLeads");
		context.deleteFile("SForceContacts");
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if ( listener != null ) {
			if ( result != null )
				listener.onResult(result);
			if ( errMsg != null )
				listener.handleError(errMsg);
		}
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public static interface SForceUnregisterListener {
	public void onResult( Boolean result  );
	public void handleError( String errMsg );
}
}
