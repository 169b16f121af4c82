package com.welmedex.android.roamingcaller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.roamingcaller.R;

import java.util.List;

public class ConferenceListAdapter extends ArrayAdapter<ScheduledConference> {

	public ConferenceListAdapter(Context context, int resource,
			int textViewResourceId, List<ScheduledConference> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		ScheduledConference conf = getItem(position);
		
		View v = super.getView(position, convertView, parent);
		
		TextView name = (TextView)v.findViewById(R.id.scheduled_conference_name);
		TextView start = (TextView)v.findViewById(R.id.scheduled_conference_start);
		
		name.setText(conf.getName());
		start.setText(conf.getConferenceTime());
		
		String startDate = conf.getConferenceDate();
		
		// The first row of each date gets the week and date titles; a row that follows one of the
		// same date hides them, as a reused row may show them.
		TextView weekTitle = (TextView)v.findViewById(R.id.confWeekDateTitle);
		TextView dateTitle = (TextView)v.findViewById(R.id.confDateTitle);
		if(position == 0 || !getItem(position - 1).getConferenceDate().equals(startDate)){
			
			weekTitle.setVisibility(View.VISIBLE);
			dateTitle.setVisibility(View.VISIBLE);
			
			weekTitle.setText(conf.getConfWeekDate());
			dateTitle.setText(conf.getConfDate());
		}
		else{
			weekTitle.setVisibility(View.GONE);
			dateTitle.setVisibility(View.GONE);
		}
		
		ImageView recImg = (ImageView)v.findViewById(R.id.recurrence_image);
		ImageView recImgExc = (ImageView)v.findViewById(R.id.recurrence_exception_image);
		
		// A recurring conference shows the recurrence icon. A non-recurring one with a positive
		// parent id shows the exception icon.
		if(conf.getRecurrence() != null){
			recImg.setVisibility(View.VISIBLE);
			recImgExc.setVisibility(View.GONE);
		}
		else{
			recImg.setVisibility(View.GONE);
			if(conf.getParentId() > 0){
				recImgExc.setVisibility(View.VISIBLE);
			}
			else{
				recImgExc.setVisibility(View.GONE);
			}
		}
		
		
		return v;
	}

}
