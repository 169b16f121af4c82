/*
 * Signs the user out of the contacts download: on a background thread it blanks the stored user
 * and password preferences, deletes the saved contacts file, and reports true to the listener.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class PlaxoUnregister extends AsyncTask<Void, Void, Boolean> {

	public interface PlaxoUnregisterListener {
		void onResult(Boolean b);
		void handleError(String errMsg);
	}
	
	private PlaxoUnregisterListener listener;
	private String errMsg;
	private SharedPreferences prefs;
	private Context context;
	public PlaxoUnregister(PlaxoUnregisterListener listener, SharedPreferences prefs, Context context) {
		this.errMsg = null;
		this.listener = listener;
		this.prefs = prefs;
		this.context = context;
	}

	public void setListener(PlaxoUnregisterListener listener) {
		this.listener = listener;
	}

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(final Void... params) {
 		SharedPreferences.Editor edt = prefs.edit();
		edt.putString("PlaxoUser", "");
		edt.putString("PlaxoPassword", "");
		// commit writes the preferences synchronously; running in doInBackground keeps that off
		// the UI thread.
		edt.commit();
		
		// Removes the file the contacts download writes; deleteFile just returns false if it is
		// absent.
		context.deleteFile("PlaxoContacts");
		
		return true;
	}
	
	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Boolean result) {
		if(listener!=null){
			if(result!=null){
				listener.onResult(result);
			}
			if(errMsg!=null){
				listener.handleError(errMsg);
			}
		}
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
