/*
 * Fetches the subscription plans on sale for the stored user from the configuration server, off
 * the main thread, and hands them to a listener on the UI thread. doInBackground builds the
 * request from the UserProxy credentials and turns the JSON body into SubscriptionPlan objects,
 * each with its list of SubscriptionPeriod entries. It records any failure in errMsg rather than
 * throwing. onPostExecute then reads the returned list and errMsg to choose which callback to
 * call, so errMsg is the only path from the worker thread to the error callback.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.SubscriptionPeriod;
import com.welmedex.android.model.SubscriptionPlan;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionLoader extends AsyncTask<Void, Void, ArrayList<SubscriptionPlan>> {

	public interface SubscriptionLoaderListener {
		public void onResult(ArrayList<SubscriptionPlan> data);
		public void handleError(String msg);
	}
	
	private SubscriptionLoaderListener listener;
	private UserProxy userProxy;
	/**
	 * Kept as a field so the finally block can disconnect it no matter which step failed.
	 */
	private HttpURLConnection conn = null;
	/**
	 * Written only by doInBackground and read in onPostExecute; null means no error was recorded.
	 */
	private String errMsg = null;
	
	public SubscriptionLoader(SubscriptionLoaderListener listener, SharedPreferences prefs) {
		this.listener = listener;
		this.userProxy = UserProxy.instance(prefs);
	}
	
	/**
	 * The listener can be swapped while the task runs; if it is null when the task completes, the
	 * outcome is dropped without notice.
	 */
	public void setListener(SubscriptionLoaderListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected ArrayList<SubscriptionPlan> doInBackground(Void... arg0) {
		try {

			// The request URL takes the form host +
			// "/service?sEmail=<encoded>&sPassword=<encoded>&sService=1".
			StringBuffer sb = new StringBuffer(ParamConstants.getConfServerHost() + "/service"); 

			sb.append("?sEmail=");
			sb.append(ParamConstants.urlEncode(userProxy.getEmail()));
			sb.append("&sPassword=" + ParamConstants.urlEncode(userProxy.getPassword()));
			sb.append("&sService=1");

			URL url = new URL(sb.toString());

			conn = HttpUtils.openConnection(url);

			int respCd = conn.getResponseCode();

			if (respCd == HttpURLConnection.HTTP_OK) {
				
				// A 200 reply can still carry a failure: a non-empty "error-response" header holds
				// URL-encoded text, which is decoded into errMsg, and the body is never read.
				String error = conn.getHeaderField("error-response");
				
				if (error != null && !error.equals("")) {
					errMsg = URLDecoder.decode(error, "UTF-8");
					return null;
				}

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				String line;
				StringBuffer jsonString = new StringBuffer();

				// readLine strips line terminators, so '\n' is added back after each line before
				// parsing.
				while ((line = br.readLine()) != null)
					jsonString.append(line + '\n');

				JSONObject mainObject = new JSONObject(jsonString.toString());
				
				// "total" decides the outcome, not the length of "entry". With total 3 and entry
				// [], an empty list reaches onResult; with total 0, "No plans are on sale." is
				// reported even if entry holds items.
				if(mainObject.getInt("total") > 0){
					ArrayList<SubscriptionPlan> planData = new ArrayList<SubscriptionPlan>();
					JSONArray arr = mainObject.getJSONArray("entry");
					for (int i = 0; i < arr.length(); i++) {
						SubscriptionPlan temp = new SubscriptionPlan();
						temp.setDbId(arr.getJSONObject(i).getInt("id"));
						temp.setName(arr.getJSONObject(i).getString("name"));
						temp.setConfParticipants(arr.getJSONObject(i).getInt("confParticipants"));
						temp.setConfSimultaneously(arr.getJSONObject(i).getInt("confSimultaneously"));
						temp.setDescription(arr.getJSONObject(i).getString("description"));
						temp.setCallback(arr.getJSONObject(i).getBoolean("isCallback"));
						temp.setSkype(arr.getJSONObject(i).getBoolean("isSkype"));
						temp.setHistory(arr.getJSONObject(i).getBoolean("isHistory"));
						temp.setSMS(arr.getJSONObject(i).getBoolean("isSMS"));
						temp.setRecording(arr.getJSONObject(i).getBoolean("isRecording"));
						temp.setGoogle(arr.getJSONObject(i).getBoolean("isGoogle"));
						temp.setLinkedin(arr.getJSONObject(i).getBoolean("isLinkedin"));
						temp.setPlaxo(arr.getJSONObject(i).getBoolean("isPlaxo"));
						temp.setSalesforce(arr.getJSONObject(i).getBoolean("isSalesforce"));

						JSONArray periods = arr.getJSONObject(i).getJSONArray("periods");

						ArrayList<SubscriptionPeriod> subPeriods = new ArrayList<SubscriptionPeriod>();

						for(int pIndex=0; pIndex < periods.length(); pIndex++){

							// Price and discount are built into BigDecimal from their string form
							// so amounts stay exact; for example "9.99" stays 9.99 instead of a
							// binary double approximation.
							BigDecimal discount = new BigDecimal(periods.getJSONObject(pIndex).getString("discount"));
							BigDecimal price = new BigDecimal(periods.getJSONObject(pIndex).getString("subscriptionPrice"));
							SubscriptionPeriod period = new SubscriptionPeriod();
							period.setDbId(periods.getJSONObject(pIndex).getInt("id"));
							period.setCurrency(periods.getJSONObject(pIndex).getString("currency"));
							period.setDiscount(discount);
							period.setSubscriptionPrice(price);
							period.setMonthDuration(periods.getJSONObject(pIndex).getInt("monthDuration"));

							subPeriods.add(period);
						}

						temp.setPeriods(subPeriods);
						planData.add(temp);
					}
					return planData;
				}
				errMsg = "No plans are on sale.";
			} else {
				errMsg = "Error returned from server: " + respCd;
			}

		} catch (Exception ex) {
			// Every failure lands here: a bad URL, I/O, a missing JSON key or an unparsable
			// number. errMsg takes the exception message, which can itself be null.
			ex.printStackTrace();
			errMsg = ex.getMessage();
		} finally {
			// Runs on every path, including the early return after the error header.
			if (conn != null) 
				try { conn.disconnect(); } catch (Exception ignored) {}
		}

		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<SubscriptionPlan> result) {
		// On success errMsg stays null, so only onResult fires. When null is returned, handleError
		// fires only if errMsg was set.
		if (listener != null) {
			if (result != null) listener.onResult(result);
			if (errMsg != null) listener.handleError(errMsg);
		}
	}

	@Override
	protected void onPreExecute() { super.onPreExecute(); }
}
