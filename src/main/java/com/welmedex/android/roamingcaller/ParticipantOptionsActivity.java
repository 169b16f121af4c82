/*
 * Edits a ConferenceParticipant that the caller passes in under the Participant key. The user can
 * pick which of its phones is active, edit its email, and set its send-email and send-SMS flags.
 * The spinner and the checkboxes write into the participant field as they change. The email text
 * is copied in only when state is saved or Done is pressed. Done returns the edited participant
 * with RESULT_OK; Up closes without a result.
 */
package com.welmedex.android.roamingcaller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;

public class ParticipantOptionsActivity extends SherlockActivity {
	private static final int DONE_ID = 1;
	private ConferenceParticipant participant;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.participant_options);
		
		// On first creation the participant comes from the intent. After recreation it comes from
		// the bundle written in onSaveInstanceState, so edits made before a configuration change
		// are kept.
		if (savedInstanceState == null) {
			participant = (ConferenceParticipant)getIntent().getExtras()
					.get("com.welmedex.android.roamingcaller.Conference.Participant");
		} else {
			participant = (ConferenceParticipant)savedInstanceState
					.getSerializable("com.welmedex.android.roamingcaller.Conference.Participant");
		}
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(participant.getName());
		
		// The array keeps the order of getPhones(), so a spinner position maps back to the same
		// list index in onItemSelected.
		String[] phones = new String[participant.getPhones().size()];
		int idx = 0, i = 0;
		
		for (Phone phone : participant.getPhones()) {
			phones[i] = phone.getPhone();
			// Preselects the last phone whose number equals the current phone's number, or index 0
			// if none match. Example: phones "a","b" with current "b" give idx 1.
			if (phone.getPhone().equals(participant.getPhone().getPhone())) {
				idx = i;
			}
			i++;
		}
		
		ArrayAdapter<String> phonesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, phones);
		phonesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner phonesSpinner = (Spinner)findViewById(R.id.po_phones);
		phonesSpinner.setHorizontalFadingEdgeEnabled(false);
		phonesSpinner.setVerticalFadingEdgeEnabled(false);
		phonesSpinner.setAdapter(phonesAdapter);
		phonesSpinner.setSelection(idx);
		phonesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The chosen list entry itself becomes the participant's current phone.
				participant.setPhone(participant.getPhones().get(position));
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
			
		});
		
		EditText emailEditText = (EditText)findViewById(R.id.po_email);
		// The email field has no change listener; its text reaches the participant only in
		// onSaveInstanceState and on Done.
		emailEditText.setText(participant.getEmail());
		
		CheckBox emailCheckBox = (CheckBox) findViewById(R.id.po_send_email);
		emailCheckBox.setChecked(participant.shouldSendEmail());
		emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each flag is written to the participant as soon as its box is toggled.
				participant.setShouldSendEmail(isChecked);
			}
		});
		
		CheckBox smsCheckBox = (CheckBox) findViewById(R.id.po_send_sms);
		smsCheckBox.setChecked(participant.shouldSendSMS());
		smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				participant.setShouldSendSMS(isChecked);
			}
		});
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		EditText emailEditText = (EditText)findViewById(R.id.po_email);
		// The email is copied here because it is not stored on edit, and the bundle must carry the
		// latest text.
		participant.setEmail(emailEditText.getText().toString());
		bundle.
			putSerializable("com.welmedex.android.roamingcaller.Conference.Participant", 
							participant);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, DONE_ID, 0, getResources().
				getString(R.string.done));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
				MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	    	case DONE_ID:
	    		// The email is read again here so that text typed since the last save is returned.
	    		EditText emailEditText = (EditText)findViewById(R.id.po_email);
				participant.setEmail(emailEditText.getText().toString());
				Intent data = new Intent();
				data.putExtra("com.welmedex.android.roamingcaller.Conference.Participant", 
						participant);
				setResult(RESULT_OK, data);
				finish();
				break;
	    	// Up closes without a result, so the caller receives RESULT_CANCELED.
	    	case android.R.id.home:
	    		finish();
	    		break;
		}
		
		return true;
	}
}
