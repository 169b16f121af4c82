/*
 * Shows a form for a new conference participant: name, email, and a phone number with a country
 * dialing code. The country spinner is preselected by matching the network country code against
 * two string-array resources. The Done action checks that an email or a phone is present and that
 * any email is well formed. It then returns a ConferenceParticipant to the caller with RESULT_OK,
 * under the Participant extra key.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;

public class ParticipantAddActivity extends SherlockActivity {
	private static final int DONE_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		int theme = R.style.Theme_Sherlock_ForceOverflow;
		
		// The theme is set before super.onCreate so that it applies to every view created
		// afterwards.
		setTheme(theme);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.participant_add);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.add_participant);
		
		// The country spinner is preselected from the network country. Any exception in that lookup
		// is swallowed, so the screen still opens with the default country.
		// Index in COUNTRY_CC used when no entry matches the network country.
		int idx = 220;
		try {
			TelephonyManager tm = (TelephonyManager) 
					getSystemService(Context.TELEPHONY_SERVICE);
			// The network ISO code is upper-cased so it can match the entries in the ISO_CC array.
			String isoCC = tm.getNetworkCountryIso().toUpperCase();
			
			String[] items = getResources().getStringArray(R.array.ISO_CC);
			
			for (int i = 0; i < items.length; i++) {
				// An empty ISO code, for example when there is no network, matches nothing and
				// keeps the default index. The match is a substring test, so the first entry that
				// contains the code wins.
				if (isoCC.length() > 0 && items[i].contains(isoCC)) {
					// The text before the first comma of the ISO_CC entry is then searched for
					// inside the COUNTRY_CC entries. Example: "Name,CC" gives "Name".
					String country = items[i].split(",")[0]; 
					String[] cItems = getResources().getStringArray(R.array.COUNTRY_CC);
					for (int j = 0; j < cItems.length; j++) {
						if (cItems[j].contains(country)) {
							idx = j;
							break;
						}
					}
					// The loop stops at the first ISO match even if no COUNTRY_CC entry contained
					// the name; in that case idx stays at its default.
					break;
				}
			}
		} catch (Exception e) {};
		
		Spinner cc = (Spinner)findViewById(R.id.ap_cc);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.COUNTRY_CC, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cc.setAdapter(adapter);
		cc.setSelection(idx);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, DONE_ID, 0, 
				getResources().getString(R.string.done));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
							 MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	private void add() {
		EditText email = (EditText)findViewById(R.id.ap_email);
		EditText name = (EditText)findViewById(R.id.ap_name);
		EditText number = (EditText)findViewById(R.id.ap_number);
		Spinner cCode = (Spinner)findViewById(R.id.ap_cc);
		// The second space-separated token of the selected country is taken as the dialing code.
		// Example: "A +1" gives "+1". Every COUNTRY_CC entry therefore needs at least two tokens.
		String[] ccParts = cCode.getSelectedItem().toString().split(" ");
		String countryCode = ccParts[1];
		String phone = "";
		
		// The dialing code is added only when a number was typed. Example: "+1" and "5550" give
		// "+15550".
		if (!"".equals(number.getText().toString())) {
			phone = countryCode + number.getText().toString();
		}
		
		String emailTxt = email.getText().toString();
		
		if (emailTxt.equals("") && phone.equals("")) {
			message(getResources().getString(R.string.err_no_email), true);
		} else if (!"".equals(emailTxt) && !Patterns.EMAIL_ADDRESS.matcher(emailTxt).matches()) {
			message(getResources().getString(R.string.err_not_valid_email), true);
		} else {
			ConferenceParticipant part = new ConferenceParticipant();
			part.setName(name.getText().toString());
			// The email and phone together make the participant ID, so participants with a
			// phone number only still differ.
			part.setId(emailTxt + phone);
			part.setEmail(emailTxt);
			// The participant gets a Phone labelled "home" even when the phone is empty (""), so
			// callers always receive a Phone object.
			part.setPhone(new Phone(phone, "home"));
			setResult(RESULT_OK, new Intent()
				.putExtra("com.welmedex.android.roamingcaller.Conference.Participant", part));
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	    	case DONE_ID:
				add();
				break;
	    	// Up closes the form without setting a result, so the caller receives RESULT_CANCELED.
	    	case android.R.id.home:
	    		finish();
	    		break;
		}
		
		return true;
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
