/*
 * Lists conference participants as rows with an account label, a source icon and a checkbox; a row
 * is checked when the selected list holds a participant with the same id. Checkbox changes go to
 * the static sListener, add with the participant or remove with its id, so
 * setContactsCheckBoxListener must be called before the user can toggle a row. setData replaces
 * the whole contents with the given list.
 */
package com.welmedex.android.roamingcaller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.roamingcaller.R;

import java.util.ArrayList;
import java.util.List;

public class AddonAdapter extends ArrayAdapter<ConferenceParticipant>{

	/**
	 * Only read here, to decide each row's checked state; the adapter never adds to it or removes
	 * from it.
	 */
	private ArrayList<ConferenceParticipant> selected;
	
	/**
	 * Static, so one listener is shared by every AddonAdapter and the last one set wins.
	 */
	static ContactsCheckBoxListener sListener;
	
	public AddonAdapter(Context context, ArrayList<ConferenceParticipant> selected) {
		// super.getView inflates quick_contact and fills contact_name from the item's toString,
		// which getView then overwrites with getName().
		super(context, R.layout.quick_contact, R.id.contact_name);
		this.selected = selected;
	}
	
	public void setData(List<ConferenceParticipant> data) {
        // A null list leaves the adapter empty.
        clear();
        if (data != null) {
            for (ConferenceParticipant appEntry : data) {
                add(appEntry);
            }
        }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		ConferenceParticipant part = getItem(position);
		
		View v = super.getView(position, convertView, parent);
		
		// Both branches set the container's visibility because a reused row may carry the previous
		// row's state.
		if(!part.getAccount().equals("")){
			v.findViewById(R.id.qc_account_container).setVisibility(View.VISIBLE);
			TextView accountTxt = (TextView) v.findViewById(R.id.qc_account_name);
			accountTxt.setVisibility(View.VISIBLE);
			accountTxt.setText(part.getAccount());
			
		}
		else{
			v.findViewById(R.id.qc_account_container).setVisibility(View.GONE);
		}
		
		TextView nameView = (TextView)v.findViewById(R.id.contact_name);
		ImageView photoView = (ImageView)v.findViewById(R.id.ContactIcon);
		CheckBox checkBox = (CheckBox)v.findViewById(R.id.contactCheckBox);
		
		nameView.setText(part.getName());
		
		switch(part.getAddon()){
		case SForceContact:
		case SForceLead:
			photoView.setImageResource(R.drawable.ic_action_tab_salesforce);
			break;
		case Linkedin:
			photoView.setImageResource(R.drawable.ic_action_tab_linkedin);
			break;
		case Plaxo:
			photoView.setImageResource(R.drawable.ic_action_tab_plaxo);
			break;
		// Other addon values set no icon, so the view keeps whatever image it already had.
		default:
		}
		
		Boolean isChecked = false;
		// Linear match by id; with 3 selected participants, each row drawn makes 3 comparisons.
		for(ConferenceParticipant p : selected){
			if(p.getId().equals(part.getId())){
				isChecked = true;
			}
		}
		
		// The row's state is set with no listener, so drawing a row again reports nothing; only
		// a check or uncheck afterwards calls sListener, with this row's participant.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setTag(part);
		
		if(isChecked)
			checkBox.setChecked(true);
		else
			checkBox.setChecked(false);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ConferenceParticipant part = (ConferenceParticipant) buttonView.getTag();
				if(isChecked)
					sListener.add(part);
				else
					sListener.remove(part.getId());
			}
		});
		
		return v;
	}
	
	public interface ContactsCheckBoxListener{
		public void add(ConferenceParticipant participant);
		public void remove(String id);
	}
	
	public void setContactsCheckBoxListener(ContactsCheckBoxListener listener){
		sListener = listener;
	}

}
