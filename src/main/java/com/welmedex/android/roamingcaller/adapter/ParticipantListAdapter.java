/*
 * Renders conference participants in list rows. super.getView inflates or reuses the row, and the
 * name, phone number and photo are then set on it. Photo bytes are decoded again on every call,
 * and rows without bytes show the default contact picture.
 */
package com.welmedex.android.roamingcaller.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.roamingcaller.R;

import java.util.List;

public class ParticipantListAdapter extends ArrayAdapter<ConferenceParticipant> {

	public ParticipantListAdapter(Context context, int resource,
			int textViewResourceId, List<ConferenceParticipant> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each participant must have a phone set, because its number is read unconditionally
		// below.
		ConferenceParticipant part = this.getItem(position);
		
		// The base adapter inflates or reuses the row and also writes the item's text into the
		// given textViewResourceId view.
		View v = super.getView(position, convertView, parent);
		final TextView name = (TextView) v.findViewById(R.id.lp_name);
		final TextView phone = (TextView) v.findViewById(R.id.lp_phone);
		final ImageView contactIcon = (ImageView) v.findViewById(R.id.lp_contact_icon);
		
		name.setText(part.getName());
		phone.setText(part.getPhone().getPhone());
		
		byte[] pBytes = part.getPhoto();
		
		if(pBytes != null) {
			contactIcon.setImageBitmap(BitmapFactory.decodeByteArray(pBytes, 0, pBytes.length));
		} else {
			contactIcon.setImageResource(R.drawable.ic_contact_picture);
		}
		
		return v;
	}
}
