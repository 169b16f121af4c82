/*
 * Shows the user's subscription plan as stored in UserProxy: start and end dates, user and
 * conference limits, and Yes/No feature flags. A refresh runs setActiveSubscription and
 * setTrialPlan on a background thread, then posts REFRESH or ERROR to UIHandler. UIHandler runs on
 * the main thread, dismisses the progress dialog, and then redraws or shows the error. Drawing a
 * plan whose end time has passed starts a refresh on its own. The Buy action opens
 * PlanBuyActivity.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.UserProxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PlanActivity extends SherlockActivity {

	private ProgressDialog dialog = null;

	private UIHandler handler = null;
	private UserProxy userProxy = null;

	/**
	 * Message codes sent from the refresh thread to UIHandler.
	 */
	private static final int ERROR = 1;
	private static final int REFRESH = 2;

	/**
	 * Menu item IDs for the action bar.
	 */
	public static final int BUY_ID = 12;
	public static final int REFRESH_ID = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		int theme = R.style.Theme_Sherlock_ForceOverflow;

		// The theme is set before super.onCreate so that it applies to the inflated layout.
		setTheme(theme);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.my_plan);

		// Plan data comes from the same "ROAMING_CALLER" preferences that PanatonActivity uses.
		userProxy = UserProxy.instance(getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE));
		
		// The handler is created on the main thread, so its messages are handled there and may
		// touch views.
		handler = new UIHandler();

		setSubscription();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, REFRESH_ID, 0, 
				getResources().getString(R.string.refresh));
		item.setIcon(R.drawable.ic_action_bar_refresh);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.add(0, BUY_ID, 0, 
				getResources().getString(R.string.buy_plan));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case REFRESH_ID:
			onRefresh();
			break;
		case BUY_ID:
			Intent buyIntent = new Intent();
			buyIntent.setClassName("com.welmedex.android.roamingcaller",
			"com.welmedex.android.roamingcaller.PlanBuyActivity");

			startActivity(buyIntent);

			break;

		// Up
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	private void setSubscription() {

		LinearLayout startBox = (LinearLayout)findViewById(R.id.plan_start_box);
		LinearLayout endBox = (LinearLayout)findViewById(R.id.plan_end_box);

		// A default plan has no dates, so both date rows are hidden.
		if (userProxy.isDefault()) {
			startBox.setVisibility(View.GONE);
			endBox.setVisibility(View.GONE);
		} else {
			startBox.setVisibility(View.VISIBLE);
			endBox.setVisibility(View.VISIBLE);

			Date now = new Date();
			// When the end time has passed, the dates are not drawn on this pass; the REFRESH
			// message calls setSubscription again once the refresh is done.
			if (userProxy.getEndTime().getTime() < now.getTime()) {
				onRefresh();
			} else {
				// Formats as weekday, month, day, year and 24-hour time, in the device's default
				// time zone.
				SimpleDateFormat fmt = new SimpleDateFormat("E, MMM dd yyyy HH:mm");
				fmt.setTimeZone(TimeZone.getDefault());

				TextView start = (TextView)findViewById(R.id.plan_start_date);
				start.setText(fmt.format(userProxy.getStartTime()));

				TextView end = (TextView)findViewById(R.id.plan_end_date);
				end.setText(fmt.format(userProxy.getEndTime()));
			}
		}

		TextView maxUserTextView = (TextView) findViewById(R.id.plan_max_user);
		// Concatenating with "" turns the value into text for setText.
		maxUserTextView.setText("" + userProxy.getMaxUsers());

		TextView maxConfTextView = (TextView) findViewById(R.id.plan_max_conf);
		maxConfTextView.setText("" + userProxy.getMaxConferece());

		TextView callbackTextView = (TextView) findViewById(R.id.plan_callback);
		// Each feature flag is shown as "Yes" or "No".
		callbackTextView.setText(userProxy.isCallback() ? "Yes" : "No");

		TextView skypeTextView = (TextView) findViewById(R.id.plan_skype);
		skypeTextView.setText(userProxy.isSkype() ? "Yes" : "No");

		TextView recordingTextView = (TextView) findViewById(R.id.plan_recording);
		recordingTextView.setText(userProxy.isRecording() ? "Yes" : "No");

		TextView historyTextView = (TextView) findViewById(R.id.plan_history);
		historyTextView.setText(userProxy.isHistory() ? "Yes" : "No");
		
		TextView salesforceTextView = (TextView) findViewById(R.id.plan_salesforce);
		salesforceTextView.setText(userProxy.isCRM() ? "Yes" : "No");

		TextView linkedinTextView = (TextView) findViewById(R.id.plan_linkedin);
		linkedinTextView.setText(userProxy.isLinkedIn() ? "Yes" : "No");

		TextView plaxoTextView = (TextView) findViewById(R.id.plan_plaxo);
		plaxoTextView.setText(userProxy.isPlaxo() ? "Yes" : "No");
	}

	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// The progress dialog is dismissed for every message, success or error.
			if (dialog != null) {
				dialog.dismiss();
			}
			
			switch (msg.what) {
	        case REFRESH:
	            setSubscription();   
	            break;
	        case ERROR:
	        	message((String)msg.obj, true);
	        	break;
			}
		}
	}
	
	private void onRefresh() {
		// The dialog is shown and the gateways are set on the main thread before the background
		// work starts.
		dialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.hint_loading), true);
		userProxy.setGateways(this);
		
		// The subscription calls run off the main thread; their outcome reaches the views only
		// through handler messages.
		new Thread(new Runnable() {
			public void run() {
				String errorMessage = "";
				String trialErrorMessage = "";

				userProxy.setActiveSubscription(errorMessage);
				userProxy.setTrialPlan(trialErrorMessage);

				if (dialog != null) {
					dialog.dismiss();
				}

				// A non-empty message is sent as ERROR with the text in obj; otherwise REFRESH
				// redraws the plan.
				if (errorMessage != null && errorMessage.length() > 0) {
					Message msg = handler.obtainMessage(ERROR);
					msg.obj = errorMessage;
					msg.sendToTarget();
				} else {
					Message msg = handler.obtainMessage(REFRESH);
					msg.sendToTarget();
				}

			}

		}).start();
	}
	
	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}

	/**
	 * Shows a one-button dialog titled "Error" or "Info". A null listener means Ok only closes it.
	 */
	private void message(String msg, boolean isError,
			final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setTitle(isError ? "Error" : "Info")
		.setMessage(msg).setNeutralButton("Ok", listener).create().show();
	}
}
