/*
 * Draws each participant of a call as a row with name, phone, photo and a status icon, filling the
 * view that ArrayAdapter inflates or reuses from the layout and text view ids given to the
 * constructor.
 */
package com.welmedex.android.roamingcaller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.roamingcaller.R;

import java.util.List;

public class CallListAdapter extends ArrayAdapter<ConferenceParticipant>{

	public CallListAdapter(Context context, int resource,
			int textViewResourceId, List<ConferenceParticipant> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ConferenceParticipant part = getItem(position);
		
		View v = super.getView(position, convertView, parent);
		
		TextView name = (TextView) v.findViewById(R.id.lp_name);
		TextView phone = (TextView) v.findViewById(R.id.lp_phone);
		ImageView contactIcon = (ImageView) v.findViewById(R.id.lp_contact_icon);
		
		name.setText(part.getName());
		phone.setText(part.getPhone().getPhone());
		
		byte[] pBytes = part.getPhoto();
		// A null photo falls back to the default contact picture, which also replaces the image a
		// reused row was showing.
		if(pBytes != null){
			Bitmap photoBitmap = BitmapFactory.decodeByteArray(pBytes, 0, pBytes.length);
			contactIcon.setImageBitmap(photoBitmap);
		}
		else{
			contactIcon.setImageResource(R.drawable.ic_contact_picture);
		}
		
		ImageView statusIcon = (ImageView) v.findViewById(R.id.lp_status);
		// Made visible first because INIT hides the icon and a reused row may still be hidden.
		statusIcon.setVisibility(View.VISIBLE);
		
		// Any status without a case here keeps the image the row already had.
		switch (part.getStatus()){
			case INIT:
				statusIcon.setVisibility(View.GONE);
				break;
			case CONNECTING:
				statusIcon.setImageResource(R.drawable.status_dialing);
				break;
			case CONNECTED:
			case CONNECTED_OPTIONAL:
				statusIcon.setImageResource(R.drawable.status_connected);
				break;
			case DISCONNECTED:
				statusIcon.setImageResource(R.drawable.status_disconnected);
				break;
		}
		
		
		return v;
	}
}
