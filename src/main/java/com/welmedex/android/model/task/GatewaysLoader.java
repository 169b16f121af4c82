/*
 * Loads the list of Gateway entries on a background thread and keeps it in a static list that
 * every loader instance in the process shares. When readFromServer is set it always queries the
 * server; otherwise it reuses the static list if one exists, else reads the serialized list from
 * an app-private file and falls back to the server when that yields nothing. The server reply is
 * parsed from numbered response headers and written back to the file. Each onStartLoading forces a
 * new load, and stopping or resetting the loader cancels the running one.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.welmedex.android.model.Gateway;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GatewaysLoader extends AsyncTaskLoader<List<Gateway>> {

	/**
	 * Once non-null, this list is returned by every later cache-mode load without touching the
	 * file or the network, until a server read replaces it.
	 */
	private static ArrayList<Gateway> gateways; 
	private boolean readFromServer;

	public GatewaysLoader(Context context, boolean readFromServer) {
		super(context);
		this.readFromServer = readFromServer;
	}

	@Override
	public List<Gateway> loadInBackground() {
		// Server mode refetches even when the static list is already filled.
		if(readFromServer) {
			setGetwaysFromServer();
		} else {
			if(gateways==null) {
				setGatewaysFromCache();
				// An empty list counts as missing, as does a file that could not be read, so
				// either case falls through to a server fetch.
				if(gateways==null || (gateways!=null && gateways.size()==0)) {
					setGetwaysFromServer();
				}
			}
		}
		return gateways;
	}
	
	/* Runs on the UI thread */
	@Override
	public void deliverResult(List<Gateway> data) {
	    if (isReset() && data != null) {
	        // The Loader has been reset; release the resources associated
	        // with the data that was loaded in the background.
	        onReleaseResources(data);
	    }
	    // onReleaseResources does nothing for a List, so these release calls leave the delivered
	    // data untouched.
	    List<Gateway> oldData = data;
	    if (isStarted()) {
	        // If the Loader is in a started state, deliver the results to the
	        // client. The superclass method does this for us.
	        super.deliverResult(data);
	    }
	    if (oldData != null) {
	        onReleaseResources(oldData);
	    }
	}

	@Override
	protected void onStartLoading(){
		// Every start triggers a fresh background load, with no check for data delivered earlier.
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(List<Gateway> data) {
		super.onCanceled(data);
		// The load has been canceled, so we should release the resources
		// associated with the data.
		onReleaseResources(data);
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Stop the Loader if it is currently running.
		onStopLoading();
	}

	protected void onReleaseResources(List<Gateway> data) {
		// For a simple List, there is nothing to do.
	}
	
	/**
	 * Builds a service 42 query carrying the URL-encoded own number, then reads the whole gateway
	 * list from the response headers rather than the body.
	 */
	private void setGetwaysFromServer() {
		UserProxy userProxy = UserProxy.instance(getContext().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		HttpURLConnection conn = null;
		String sExt = userProxy.getOwnNumber();
		
		// A missing own number is sent as an empty sExt value.
		if (sExt == null) {
			sExt = "";
		}
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost()
					+ "/clicktodial/roamingcaller.php?sSign=YOUR_SIGN_KEY&");
			sb.append("sService=" + 42);
			sb.append("&sExt=" + ParamConstants.urlEncode(sExt));

			URL url = new URL(sb.toString());

			conn = HttpUtils.openConnection(url);

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				gateways = new ArrayList<Gateway>();
			}

			// A non-empty error-response header yields an empty list and skips writing the file
			// cache.
			String error = conn.getHeaderField("error-response");
			if (error != null && error.length() > 0) {
				gateways = new ArrayList<Gateway>();
			} else {
				gateways = new ArrayList<Gateway>();
				String defaultGWNumber = conn.getHeaderField("gateway-default");
				// If num-gateways is missing or not numeric, parseInt throws and the catch below
				// leaves an empty list.
				int countries = Integer.parseInt(conn.getHeaderField("num-gateways"));

				if (countries > 0) {
					// Header indexes start at 1: with num-gateways set to 2, the headers
					// gateway-county1, gateway-prefix1, gateway-numbers1 and then the same names
					// ending in 2 are read.
					for (int i = 1; i < countries + 1; i++) {
						String country = conn.getHeaderField("gateway-county" + i);
						String prefix = conn.getHeaderField("gateway-prefix" + i);
						String sNumbers = conn.getHeaderField("gateway-numbers" + i);
						// Each comma-separated number becomes its own entry; "111,222" with
						// gateway-default "222" gives two Gateways sharing country and prefix, and
						// only the second is flagged as default.
						String[] numbers = sNumbers.split(",");
						for (int num = 0; num < numbers.length; num++) {
							if (numbers[num].equals(defaultGWNumber)) {
								gateways.add(new Gateway(country, numbers[num], prefix, true));
							} else {
								gateways.add(new Gateway(country, numbers[num], prefix, false));
							}
						}
					}
				}
				// Only a fully parsed list is persisted, including an empty one when num-gateways
				// is 0.
				writeToCache();
			}
		}

		catch (Exception ex) {
			gateways = new ArrayList<Gateway>();
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Serializes the static list into the private file "PanatonGateways", replacing its previous
	 * contents; write errors are only printed.
	 */
	private void writeToCache(){
		ObjectOutputStream os = null;

		try {
			FileOutputStream fos;
			try {
				fos = getContext().openFileOutput("PanatonGateways", Context.MODE_PRIVATE);
				os = new ObjectOutputStream(fos);
				os.writeObject(gateways);
				fos.getFD().sync();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				// ignore
			}
		}

	}
	
	/**
	 * A missing file is ignored and other read errors are printed; either way gateways keeps its
	 * previous value, which is null on a cache-mode first load.
	 */
	private void setGatewaysFromCache(){
		ObjectInputStream in = null;

		try {
			FileInputStream fis;
			try {
				fis = getContext().getApplicationContext().openFileInput("PanatonGateways");
				in = new ObjectInputStream(fis);
				gateways = (ArrayList<Gateway>) in.readObject();
			} catch (FileNotFoundException e) {
				// ignore
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
