/*
 * Edits one scheduled conference in a form. onCreate takes the conference object from the fragment
 * arguments, onStart fills the widgets from it and wires their listeners, and onPause writes the
 * form back through setConference. Time zone, duration, reminder, date, time and the option check
 * boxes are copied into the conference as soon as their widget changes. The name and the
 * recurrence rule are collected from the widgets only in setConference. The recurrence widgets
 * hold their own working state: buttons keep numbers, ordinals, weekday names, months or dates as
 * text, and radio pairs choose between two modes. Spinner positions 0 to 4 select no recurrence,
 * daily, weekly, monthly or yearly, and a conference with a positive exception date has its
 * recurrence neither loaded nor written.
 */
package com.welmedex.android.roamingcaller.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.RecurrenceInfo;
import com.welmedex.android.model.RecurrenceInfoDaily;
import com.welmedex.android.model.RecurrenceInfoMonthly;
import com.welmedex.android.model.RecurrenceInfoWeekly;
import com.welmedex.android.model.RecurrenceInfoYearly;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.fragment.DateDialogFragment.DateDialogFragmentListener;
import com.welmedex.android.roamingcaller.fragment.TimeDialogFragment.TimeDialogFragmentListener;
import com.welmedex.j2me.utils.time.TimeZones;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ScheduleFragment extends SherlockFragment {
    /**
     * Menu item id for the save action that onCreateOptionsMenu adds.
     */
    public static final int SAVE_ID = 901;

    /**
     * The conference being edited. It is set in onCreate, and most methods and listeners read or
     * change it, so every later step assumes it is not null.
     */
    private ScheduledConference conf = null;
    /**
     * Account-level settings; isRecording and isSms decide whether the record and SMS check boxes
     * can be used at all.
     */
    private UserProxy userProxy = null;

	/**
	 * Passes every item, SAVE_ID included, straight to the superclass; no item is handled here.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		return super.onOptionsItemSelected(item);
	}
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Without this call onCreateOptionsMenu below is never invoked and the save action does
    	// not appear.
    	setHasOptionsMenu(true);            	    		
    	// The arguments must carry a ScheduledConference under this key. A missing entry leaves
    	// conf null, and onStart then fails on its first use of it.
    	conf = (ScheduledConference)getArguments().get("com.welmedex.android.roamingcaller.Conference.scheduledConference");
    	userProxy = UserProxy.instance(getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
    }	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            // attachToRoot is false because the fragment machinery adds the returned view to
            // container itself.
            return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The three steps must run in this order. initRecurrence writes default texts and installs
        // the radio and spinner listeners, and loadRecurrenceView then overwrites those defaults
        // from the stored rule; in the reverse order the defaults would wipe the loaded values.
        // Because this runs on every start, the adapters and listeners are rebuilt each time from
        // conf, which onPause has just updated.
        initSchedule();
        initRecurrence();
        loadRecurrenceView();
    }  
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action is always shown with the save icon, and its selection arrives through the
        // options callbacks with id SAVE_ID.
        menu.add(Menu.NONE, SAVE_ID, Menu.NONE, getResources().getString(R.string.save))
        	.setIcon(R.drawable.ic_action_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
  
    @Override
    public void onPause(){
    	super.onPause();
    	// No listener copies the name or the recurrence rule, so they reach conf only through this
    	// call whenever the fragment leaves the foreground.
    	setConference();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	// Nothing is added to the bundle here; the form state lives in conf, which setConference
    	// updates in onPause.
    	super.onSaveInstanceState(outState);
    	
    }    
    
    /**
     * Copies the name, date, time, time zone, duration, reminder and option flags from conf into
     * the widgets and installs listeners. Apart from the name, each listener writes its change
     * straight into conf, so these fields need no step in setConference.
     */
    private void initSchedule(){
        final EditText confName = (EditText) getActivity().findViewById(R.id.ScheduledConfDescription);
    	confName.setText(conf.getName());
    	
    	final Button scheduleDate = (Button) getActivity().findViewById(R.id.scheduleDate);
    	scheduleDate.setText(conf.getConferenceDate());
    	
    	final Button scheduleTime = (Button) getActivity().findViewById(R.id.scheduleTime);
    	scheduleTime.setText(conf.getConferenceTime());

    	scheduleDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

    	scheduleTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
    	
    	int idx;
    	TimeZones tmZones = new TimeZones(); 
    	
    	// Looks up the spinner position for the conference's zone ID; a negative index means the
    	// ID is not one of the listed zones.
    	idx = tmZones.findZoneIdx(conf.getTimeZoneID());
    	if (idx < 0) {
    		// Falls back to matching by the zone's offset at this moment, so a daylight-saving
    		// shift in force now is part of the offset compared.
    		TimeZone tz = TimeZone.getTimeZone(conf.getTimeZoneID());
    		long tm = System.currentTimeMillis();
    		idx = tmZones.findZoneIdx(tz.getOffset(tm), tm);
    		// A zone east of every entry matches none, and takes the place of the last one.
    		if (idx < 0) idx = tmZones.getZoneNames().length - 1;
    		// Must happen before the adapter below is built from getZoneNames.
    		if (idx >= 0) {
    			tmZones.replaceTimeZone(idx, tz);
    		}
    	}
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
    			android.R.layout.simple_spinner_item, tmZones.getZoneNames());
    	
    	Spinner zones = (Spinner)getActivity().findViewById(R.id.TimeZones);
        zones.setHorizontalFadingEdgeEnabled(false);
        zones.setVerticalFadingEdgeEnabled(false);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	zones.setAdapter(adapter);
    	// With an empty zone list idx is still -1 here, because length - 1 is -1, and the spinner
    	// keeps its default position.
    	if (idx >= 0) zones.setSelection(idx);
    	
    	zones.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Resolves position i in a newly built TimeZones list, not in tmZones above, and
				// stores only that zone's ID in conf.
				TimeZones tmZones = new TimeZones(); 
				TimeZone tmz = tmZones.getZone(i);
				conf.setTimeZoneID(tmz.getID());
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		    	
    	});

    	// Both values are used directly as spinner positions below, so the minutes list must reach
    	// index dur and index reminder.
    	int dur = conf.getDurationInMinutes();
    	int reminder = conf.getAlertMinutes();

    	int mMax = 100;
    	final String mStr = getResources().getString(R.string.minute);
    	final String msStr = getResources().getString(R.string.minutes);
    	
    	// Entry i of minutes reads as i minutes, so a position and a minute count are the same
    	// number. The list normally covers 0 to 99 and is widened by the stored values. With dur
    	// 150 and reminder 300, mMax becomes 100 + 150 = 250, and since 300 > 250 it becomes 550,
    	// covering indices 0 to 549.
    	if (dur > mMax) mMax += dur;
    	if (reminder > mMax) mMax += reminder;
    	
    	final String[] minutes = new String[mMax];
    	for (int i=0; i<mMax; i++) {
    		// The counts 0 and 1 take the singular label, and every other count takes the plural
    		// one.
    		if (i<2) {
    			minutes[i] = i+" "+mStr;
    		} else {
        		minutes[i] = i+" "+msStr;
    		}
    	}
    	Spinner durSp = (Spinner) getActivity().findViewById(R.id.durationSpinner);
    	ArrayAdapter<CharSequence> adapterDur = new ArrayAdapter<CharSequence>(getActivity(),
                android.R.layout.simple_spinner_item, minutes);
        adapterDur.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durSp.setAdapter(adapterDur);
        // This relies on position being equal to minutes, as the list above is built.
        durSp.setSelection(dur);
        durSp.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i,
					long l) {
				String item = minutes[i];
				// The plural suffix is tested first. If the singular text is contained in the
				// plural one, testing the singular first would also match plural entries and strip
				// only part of their suffix, and parseInt would then throw. After stripping, the
				// remaining text is the number i itself.
				if (item.contains(msStr)){
					item = item.replace(" "+msStr, "");
				} else {
					item = item.replace(" "+mStr, "");
				}
				conf.setDurationInMinutes(Integer.parseInt(item));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
        });
        
        // Shares the minutes array with the duration spinner, so position again equals the
        // reminder in minutes.
        Spinner reminderSp = (Spinner) getActivity().findViewById(R.id.reminderSpinner);
    	ArrayAdapter<CharSequence> adapterRm = new ArrayAdapter<CharSequence>(getActivity(),android.R.layout.simple_spinner_item, minutes);
        adapterRm.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reminderSp.setAdapter(adapterRm);
        reminderSp.setSelection(reminder);
        reminderSp.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i,
					long l) {
				// Uses the same label parsing as the duration spinner and writes the reminder in
				// minutes.
				String item = minutes[i];
				if (item.contains(msStr)){
					item = item.replace(" "+msStr, "");
				} else {
					item = item.replace(" "+mStr, "");
				}
				conf.setAlertMinutes(Integer.parseInt(item));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				
			}
        });
        
        CheckBox recordCBox = ((CheckBox) getActivity().findViewById(R.id.shouldRecordScheduledConf));
        // Recording is offered only when the account allows it. Otherwise the flag is cleared in
        // conf and the box is disabled with no listener, so the form always hands back a cleared
        // flag for such accounts.
        if(userProxy.isRecording()){
            recordCBox.setChecked(conf.shouldRecord());
            recordCBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    conf.setShouldRecord(isChecked);
                }
            });
        }else{
            conf.setShouldRecord(false);
            recordCBox.setEnabled(false);
        }
        
        CheckBox sendEmailCBox = ((CheckBox) getActivity().findViewById(R.id.ShouldSendEmail));
        // The email and wait-for-host options are not gated by account settings; both are editable
        // for every conference.
        sendEmailCBox.setChecked(conf.isShouldSendEmail());
        sendEmailCBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                conf.setShouldSendEmail(isChecked);
            }
			
        });
        
        CheckBox sendSMSCbox = ((CheckBox) getActivity().findViewById(R.id.shouldSendSMS));
        // Same gating as recording, based on userProxy.isSms.
        if(userProxy.isSms()){
            sendSMSCbox.setChecked(conf.isShouldSendSMS());
            sendSMSCbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    conf.setShouldSendSMS(isChecked);
                }

            });
        }else{
            conf.setShouldSendSMS(false);
            sendSMSCbox.setEnabled(false);
        }
        
        CheckBox waitHostCbox = ((CheckBox) getActivity().findViewById(R.id.scheduleWaitHostCheckBox));
        waitHostCbox.setChecked(conf.isShouldWaitHost());
        waitHostCbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                conf.setShouldWaitHost(isChecked);
            }
           
        });
    }
    
    /**
     * Fills the recurrence spinner and gives every recurrence widget a default, which
     * loadRecurrenceView then replaces from conf. Button texts are the only store of these values,
     * and setConference parses them later. Each text must therefore stay in the form its reader
     * expects: decimal numbers for intervals, exact entries of the matching string array for
     * names, and yyyy-MM-dd for dates.
     */
    private void initRecurrence(){
    	final Spinner recurr = (Spinner) getActivity().findViewById(R.id.RepetitionSpinner);
    	ArrayAdapter<CharSequence> recurAdapt = ArrayAdapter.createFromResource(
    		             getActivity(), R.array.RecurrenceTypes, android.R.layout.simple_spinner_item);
    	recurAdapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	recurr.setAdapter(recurAdapt);
    	// The listener is installed before any selection is made, so the setSelection calls in
    	// loadRecurrenceView also switch the visible section.
    	recurr.setOnItemSelectedListener(new RecurrenceSelectedListner());

    	// A conference with a positive exception date or parent id cannot change its recurrence
    	// type here, although the other recurrence widgets stay enabled.
    	if(conf.getExceptionDate() > 0 || conf.getParentId() > 0){
    		recurr.setEnabled(false);
    	}
    	
    	final Button dayInterval = (Button)getActivity().findViewById(R.id.dayIntervalButton);
    	// The text doubles as the stored day interval and must parse to a number from 1 to 100,
    	// because the dialog preselects entry text - 1.
    	dayInterval.setText("1");
    	dayInterval.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    		   Button dayInterval = (Button)getActivity().findViewById(R.id.dayIntervalButton);
    	 	   final String[] interval = new String[100];
    	 	   for (int i=1; i <= 100; i++) interval[i-1] = ""+i;
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   // Preselects entry text - 1: with text "7", entry 6, labelled "7", is checked. The
	    	   // chosen index item is written back as item + 1.
	    	   builder.setSingleChoiceItems(interval, Integer.parseInt(dayInterval.getText().toString())-1, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button dayInterval = (Button)getActivity().findViewById(R.id.dayIntervalButton);
	    			   dayInterval.setText(""+(item+1));
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
    	});
    	
    	RadioButton dailyRadioButton = (RadioButton)getActivity().findViewById(R.id.dailyRadioButton);
		// The two daily modes are kept exclusive by hand, so checking one unchecks the other. The
		// unchecked button's own listener then sees isChecked false and does nothing, so the two
		// listeners cannot loop.
		dailyRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RadioButton weekdayRadioButton = (RadioButton)getActivity().findViewById(R.id.weekdayRadioButton);
				if (isChecked && weekdayRadioButton.isChecked()) weekdayRadioButton.setChecked(false);
			}
		});
    	RadioButton weekdayRadioButton = (RadioButton)getActivity().findViewById(R.id.weekdayRadioButton);
		weekdayRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RadioButton dailyRadioButton = (RadioButton)getActivity().findViewById(R.id.dailyRadioButton);
				if (isChecked && dailyRadioButton.isChecked()) dailyRadioButton.setChecked(false);
			}
		});
		// Weekly interval, kept as text in the same way as the day interval and read back with
		// parseInt.
		final Button weekInterval = (Button)getActivity().findViewById(R.id.weekRecurButton);
		weekInterval.setText("1");
		weekInterval.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button weekInterval = (Button)getActivity().findViewById(R.id.weekRecurButton);
    		   final String[] interval = new String[100];
	    	   for (int i=1; i <= 100; i++) interval[i-1] = ""+i;
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(interval, Integer.parseInt(weekInterval.getText().toString())-1, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button weekInterval = (Button)getActivity().findViewById(R.id.weekRecurButton);
	    			   weekInterval.setText(""+(item+1));
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});	
		// Day of month, offered as 1 to 31; setConference copies the number unchanged into the
		// monthly rule.
		final Button dayOfMonthButton = (Button)getActivity().findViewById(R.id.dayOfMonthButton);
		dayOfMonthButton.setText("1");
		dayOfMonthButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button dayOfMonthButton = (Button)getActivity().findViewById(R.id.dayOfMonthButton);
    		   final String[] interval = new String[31];
	    	   for (int i=1; i <= 31; i++) interval[i-1] = ""+i;
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(interval, Integer.parseInt(dayOfMonthButton.getText().toString())-1, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button dayOfMonthButton = (Button)getActivity().findViewById(R.id.dayOfMonthButton);
	    			   dayOfMonthButton.setText(""+(item+1));
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
		// Monthly interval, offered as 1 to 100 like the other intervals.
		final Button monthDay = (Button)getActivity().findViewById(R.id.monthButton);
		monthDay.setText("1");
		monthDay.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button monthDay = (Button)getActivity().findViewById(R.id.monthButton);
    		   final String[] interval = new String[100];
	    	   for (int i=1; i <= 100; i++) interval[i-1] = ""+i;
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(interval, Integer.parseInt(monthDay.getText().toString())-1, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button monthDay = (Button)getActivity().findViewById(R.id.monthButton);
	    			   monthDay.setText(""+(item+1));
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
		// The monthly mode pair, a fixed day of the month or the nth weekday, is kept exclusive in
		// the same way as the daily pair.
		RadioButton dayOfMonthRadio = (RadioButton)getActivity().findViewById(R.id.dayOfMonthRadio);
		dayOfMonthRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RadioButton whichDayOfWeekRadio = (RadioButton)getActivity().findViewById(R.id.whichDayOfWeekRadio);
				if (isChecked && whichDayOfWeekRadio.isChecked()) whichDayOfWeekRadio.setChecked(false);
			}
		});
    	RadioButton whichDayOfWeekRadio = (RadioButton)getActivity().findViewById(R.id.whichDayOfWeekRadio);
		whichDayOfWeekRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RadioButton dayOfMonthRadio = (RadioButton)getActivity().findViewById(R.id.dayOfMonthRadio);
 				if (isChecked && dayOfMonthRadio.isChecked()) dayOfMonthRadio.setChecked(false);
			}
		});
		
		final Button whichDayOfWeekButton = (Button)getActivity().findViewById(R.id.whichDayOfWeekButton);
    	// The dialog and setConference find the ordinal by exact match against
    	// R.array.WhichDayOfWeek. A text that is in no entry leaves the dialog with nothing
    	// preselected and the rule's ordinal unset.
    	whichDayOfWeekButton.setText("first");
		whichDayOfWeekButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button whichDayOfWeekButton = (Button)getActivity().findViewById(R.id.whichDayOfWeekButton);
	    	   String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
	    	   // selected stays -1 when the text matches no entry, and setSingleChoiceItems takes
	    	   // -1 as no checked item.
	    	   int selected = -1;
	    	   for (int i=0; i < items.length; i++) {
	    		   if (whichDayOfWeekButton.getText().toString().equals(items[i])) {
	    			   selected = i;
	    			   break;
	    		   }
	    	   }
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button whichDayOfWeekButton = (Button)getActivity().findViewById(R.id.whichDayOfWeekButton);
	    	    	   String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
	    			   // Stores the array's own text, so after a choice the button always holds a
	    			   // value that the lookups can match.
	    			   whichDayOfWeekButton.setText(items[item]);
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
		final Button dayOfWeekButton = (Button)getActivity().findViewById(R.id.dayOfWeekButton);
		// Default weekday name, matched the same way against R.array.DayOfWeek.
		dayOfWeekButton.setText("Monday");
		dayOfWeekButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button dayOfWeekButton = (Button)getActivity().findViewById(R.id.dayOfWeekButton);
	    	   String[] items = getResources().getStringArray(R.array.DayOfWeek);
	    	   int selected = -1;
	    	   for (int i=0; i < items.length; i++) {
	    		   if (dayOfWeekButton.getText().toString().equals(items[i])) {
	    			   selected = i;
	    			   break;
	    		   }
	    	   }
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button dayOfWeekButton = (Button)getActivity().findViewById(R.id.dayOfWeekButton);
	    	    	   String[] items = getResources().getStringArray(R.array.DayOfWeek);
	    			   dayOfWeekButton.setText(items[item]);
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
		// Yearly interval, offered as 1 to 100.
		final Button yearButton = (Button)getActivity().findViewById(R.id.yearButton);
		yearButton.setText("1");
		yearButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button yearButton = (Button)getActivity().findViewById(R.id.yearButton);
    		   final String[] interval = new String[100];
	    	   for (int i=1; i <= 100; i++) interval[i-1] = ""+i;
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(interval, Integer.parseInt(yearButton.getText().toString())-1, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button yearButton = (Button)getActivity().findViewById(R.id.yearButton);
	    			   yearButton.setText(""+(item+1));
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
		// The yearly mode pair, a calendar date or the nth weekday of a chosen month, is kept
		// exclusive like the other pairs.
		RadioButton dayOfYearRadio = (RadioButton)getActivity().findViewById(R.id.dayOfYearRadio);
		dayOfYearRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RadioButton whichDayOfYearRadio = (RadioButton)getActivity().findViewById(R.id.whichDayOfYearRadio);
				if (isChecked && whichDayOfYearRadio.isChecked()) whichDayOfYearRadio.setChecked(false);
			}
		});
    	RadioButton whichDayOfYearRadio = (RadioButton)getActivity().findViewById(R.id.whichDayOfYearRadio);
    	whichDayOfYearRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RadioButton dayOfYearRadio = (RadioButton)getActivity().findViewById(R.id.dayOfYearRadio);
 				if (isChecked && dayOfYearRadio.isChecked()) dayOfYearRadio.setChecked(false);
			}
		});
    	final Button whichDayOfWeekYear = (Button)getActivity().findViewById(R.id.whichDayOfWeekYear);
    	// Default ordinal for the yearly weekday mode, matched against the same
    	// R.array.WhichDayOfWeek as the monthly one.
    	whichDayOfWeekYear.setText("first");
    	whichDayOfWeekYear.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button whichDayOfWeekYear = (Button)getActivity().findViewById(R.id.whichDayOfWeekYear);
	    	   String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
	    	   int selected = -1;
	    	   for (int i=0; i < items.length; i++) {
	    		   if (whichDayOfWeekYear.getText().toString().equals(items[i])) {
	    			   selected = i;
	    			   break;
	    		   }
	    	   }
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button whichDayOfWeekYear = (Button)getActivity().findViewById(R.id.whichDayOfWeekYear);
	    	    	   String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
	    			   whichDayOfWeekYear.setText(items[item]);
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
    	final Button dayOfWeekYear = (Button)getActivity().findViewById(R.id.dayOfWeekYear);
    	dayOfWeekYear.setText("Monday");
    	dayOfWeekYear.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button dayOfWeekYear = (Button)getActivity().findViewById(R.id.dayOfWeekYear);
	    	   String[] items = getResources().getStringArray(R.array.DayOfWeek);
	    	   int selected = -1;
	    	   for (int i=0; i < items.length; i++) {
	    		   if (dayOfWeekYear.getText().toString().equals(items[i])) {
	    			   selected = i;
	    			   break;
	    		   }
	    	   }
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button dayOfWeekYear = (Button)getActivity().findViewById(R.id.dayOfWeekYear);
	    	    	   String[] items = getResources().getStringArray(R.array.DayOfWeek);
	    			   dayOfWeekYear.setText(items[item]);
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
    	final Button whichMonth = (Button)getActivity().findViewById(R.id.whichMonth);
    	// Default month name. setConference stores its 0-based position in R.array.Months, so
    	// January maps to 0 when the array starts with it.
    	whichMonth.setText("January");
    	whichMonth.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    	   Button whichMonth = (Button)getActivity().findViewById(R.id.whichMonth);
	    	   String[] items = getResources().getStringArray(R.array.Months);
	    	   int selected = -1;
	    	   for (int i=0; i < items.length; i++) {
	    		   if (whichMonth.getText().toString().equals(items[i])) {
	    			   selected = i;
	    			   break;
	    		   }
	    	   }	    		
	    	   AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    	   builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
	    	       @Override
	    		   public void onClick(DialogInterface dialog, int item) {
	    			   Button whichMonth = (Button)getActivity().findViewById(R.id.whichMonth);
	    	    	   String[] items = getResources().getStringArray(R.array.Months);
	    			   whichMonth.setText(items[item]);
	    			   dialog.dismiss();
	    		   }
	    	   });
	    	   builder.show();
    		}
		});
		
    	// Shared by both date buttons and their dialogs; with no zone or locale given, it formats
    	// and parses in the device's default zone and locale.
    	final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
    	Button dayMonthButton = (Button)getActivity().findViewById(R.id.dayMonthButton);
    	// Starts as today's date; in the yearly date mode setConference keeps only its month and
    	// day.
    	dayMonthButton.setText(dateFmt.format(new Date()));
    	dayMonthButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			DatePickerDialog.OnDateSetListener mDateSetListener =	new DatePickerDialog.OnDateSetListener() {
    				public void onDateSet(DatePicker view, int yearOf, int monthOfYear, int dayOfMonth) {
    					// DatePicker months are 0-based, so 1 is added before the text is parsed
    					// as yyyy/MM/dd. Picking monthOfYear 2 and day 5 in year Y gives "Y/3/5",
    					// which is shown again as "Y-03-05".
    					String date = String.valueOf(yearOf) + "/"+ String.valueOf(monthOfYear+1) + "/"+ String.valueOf(dayOfMonth);
    			    	Date utilDate = null;
						try {
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");	    				
			    			utilDate = formatter.parse(date);  
						} catch (ParseException e) {
							e.printStackTrace();
						}
			    		Button dayMonthButton = (Button)getActivity().findViewById(R.id.dayMonthButton);
			    		dayMonthButton.setText(dateFmt.format(utilDate));
    				}
    			};
    			Button dayMonthButton = (Button)getActivity().findViewById(R.id.dayMonthButton);
    			Calendar cal = Calendar.getInstance();
    			// The picker opens on the date now shown. If the text does not parse, the trace is
    			// printed and cal keeps the current date.
    			try {
					cal.setTime(dateFmt.parse(dayMonthButton.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}    			
    			DatePickerDialog dialog = new DatePickerDialog(v.getContext(),mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));   			
    			dialog.show();
    		}
		});	
    	
    	Button repeatDateButton = (Button)getActivity().findViewById(R.id.repeatDateButton);
    	// Default range end. It is written in the device zone by dateFmt, but setConference reads
    	// it back through RecurrenceInfo.dateFmtGMT, so that formatter must accept this yyyy-MM-dd
    	// text. Otherwise the parse fails, the trace is printed and no end date is set.
    	repeatDateButton.setText(dateFmt.format(new Date()));
    	repeatDateButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			DatePickerDialog.OnDateSetListener mDateSetListener =	new DatePickerDialog.OnDateSetListener() {
    				public void onDateSet(DatePicker view, int yearOf, int monthOfYear, int dayOfMonth) {
    					String date = String.valueOf(yearOf) + "/"+ String.valueOf(monthOfYear+1) + "/"+ String.valueOf(dayOfMonth);
    			    	Date utilDate = null;
						try {
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");	    				
			    			utilDate = formatter.parse(date);  
						} catch (ParseException e) {
							e.printStackTrace();
						}
			    		Button repeatDateButton = (Button)getActivity().findViewById(R.id.repeatDateButton);
			    		repeatDateButton.setText(dateFmt.format(utilDate));
    				}
    			};
    			Calendar cal = Calendar.getInstance();
    			Button repeatDateButton = (Button)getActivity().findViewById(R.id.repeatDateButton);
    			try {
					cal.setTime(dateFmt.parse(repeatDateButton.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}    			
    			DatePickerDialog dialog = new DatePickerDialog(v.getContext(),mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));   			
    			dialog.show();
    		}
		});
    	
		
     }   

    /**
     * Sets the recurrence widgets from conf.getRecurrence() and chooses the spinner position by
     * the rule's type letter compared in upper case: D is 1, W is 2, M is 3, Y is 4, and no rule
     * is 0. A rule whose letter is none of these leaves the spinner where it was but still sets
     * the range widgets. Each cast assumes the object's class matches its type letter.
     */
    private void loadRecurrenceView(){
		if(conf.getExceptionDate() <= 0){
			SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
			
			Spinner recurrSpinner = (Spinner)getActivity().findViewById(R.id.RepetitionSpinner);
			RadioButton dRB = (RadioButton)getActivity().findViewById(R.id.dailyRadioButton);
			RadioButton wdRB = (RadioButton)getActivity().findViewById(R.id.weekdayRadioButton);
			Button wrBtn = ((Button)getActivity().findViewById(R.id.weekRecurButton));
			Button diBtn = ((Button)getActivity().findViewById(R.id.dayIntervalButton));
			
			
			if (conf.getRecurrence() != null) {
				if ("D".equals(conf.getRecurrence().getType().toUpperCase())) {
					RecurrenceInfoDaily recDaily = (RecurrenceInfoDaily)conf.getRecurrence();
					recurrSpinner.setSelection(1);
					// A daily rule of interval type W is shown as the weekday choice and carries
					// no day interval; any other interval type is shown as every n days.
					if ("W".equals(recDaily.getIntervalType().toUpperCase())) {
						wdRB.setChecked(true);
					} else {
						dRB.setChecked(true);
						diBtn.setText(""+recDaily.getDayInterval());
					}
				} else if ("W".equals(conf.getRecurrence().getType().toUpperCase())) {
					recurrSpinner.setSelection(2);
					RecurrenceInfoWeekly recWeekly = (RecurrenceInfoWeekly)conf.getRecurrence();
					wrBtn.setText(""+recWeekly.getWeekInterval());
					int[] daysOfWeek = recWeekly.getDaysOfWeek();
					// Day codes run from 1 for Sunday to 7 for Saturday, the order setConference
					// uses when building them. Codes outside 1 to 7 match no case and are ignored.
					// Boxes are only checked here, never cleared.
					for (int i=0; i<daysOfWeek.length; i++) {
						
						switch (daysOfWeek[i]) {
			    		case 1:
			    			CheckBox su = (CheckBox)getActivity().findViewById(R.id.suCheckBox);
			    			su.setChecked(true);
			    			break;
			    		case 2: 
			    			CheckBox mo = (CheckBox)getActivity().findViewById(R.id.moCheckBox);
			    			mo.setChecked(true);
			    			break;
			    		case 3:
			    			CheckBox tu = (CheckBox)getActivity().findViewById(R.id.tuCheckBox);
			    			tu.setChecked(true);
			    			break;
			    		case 4:
			    			CheckBox we = (CheckBox)getActivity().findViewById(R.id.weCheckBox);
			    			we.setChecked(true);
			    			break;
			    		case 5:
			    			CheckBox th = (CheckBox)getActivity().findViewById(R.id.thCheckBox);
			    			th.setChecked(true);
			    			break;
			    		case 6:
			    			CheckBox fr = (CheckBox)getActivity().findViewById(R.id.frCheckBox);
			    			fr.setChecked(true);
			    			break;
			    		case 7:
			    			CheckBox sa = (CheckBox)getActivity().findViewById(R.id.saCheckBox);
			    			sa.setChecked(true);
			    			break;
			    		}
					}
				} else if ("M".equals(conf.getRecurrence().getType().toUpperCase())) {
					RecurrenceInfoMonthly recMonthly = (RecurrenceInfoMonthly)conf.getRecurrence();
					recurrSpinner.setSelection(3);
					Button mBtn = (Button)getActivity().findViewById(R.id.monthButton);
					mBtn.setText(""+recMonthly.getMonthInterval());
					// A positive ordinal selects the nth-weekday form. Ordinal and weekday are
					// 1-based and index their arrays at value - 1, so ordinal 2 shows the second
					// entry of R.array.WhichDayOfWeek.
					if (recMonthly.getWhichDayOfWeek() > 0) {
						RadioButton wdwRadio = (RadioButton)getActivity().findViewById(R.id.whichDayOfWeekRadio);
						wdwRadio.setChecked(true);
						Button whichDayBtn = (Button)getActivity().findViewById(R.id.whichDayOfWeekButton);
						Button dayOfWeekBtn = (Button)getActivity().findViewById(R.id.dayOfWeekButton);
						String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
						whichDayBtn.setText(items[recMonthly.getWhichDayOfWeek()-1]);
						items = getResources().getStringArray(R.array.DayOfWeek);
						dayOfWeekBtn.setText(items[recMonthly.getDayOfWeek()-1]);
					} else {
						RadioButton dmRadio = (RadioButton)getActivity().findViewById(R.id.dayOfMonthRadio);
						dmRadio.setChecked(true);
						Button dmBtn = (Button)getActivity().findViewById(R.id.dayOfMonthButton);
						dmBtn.setText(""+recMonthly.getDayOfMonth());
					}
				} else if ("Y".equals(conf.getRecurrence().getType().toUpperCase())) {
					recurrSpinner.setSelection(4);
					RecurrenceInfoYearly recYearly = (RecurrenceInfoYearly)conf.getRecurrence();
					Button yBtn = (Button)getActivity().findViewById(R.id.yearButton);
					yBtn.setText(""+recYearly.getYearInterval());
					// Same test for yearly rules. The month, unlike the ordinal and the weekday,
					// is used directly as a 0-based index into R.array.Months, which matches the
					// Calendar.MONTH value that setConference stores.
					if (recYearly.getWhichDayOfWeek() > 0) {
						RadioButton wdyRadio = (RadioButton)getActivity().findViewById(R.id.whichDayOfYearRadio);
						wdyRadio.setChecked(true);
						Button whichDWYBtn = (Button)getActivity().findViewById(R.id.whichDayOfWeekYear);
						Button dwyBtn = (Button)getActivity().findViewById(R.id.dayOfWeekYear);
						Button wmBtn = (Button)getActivity().findViewById(R.id.whichMonth);
						String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
						whichDWYBtn.setText(items[recYearly.getWhichDayOfWeek()-1]);
						items = getResources().getStringArray(R.array.DayOfWeek);
						dwyBtn.setText(items[recYearly.getDayOfWeek()-1]);
						items = getResources().getStringArray(R.array.Months);
						wmBtn.setText(items[recYearly.getMonth()]);
					} else {
						RadioButton dyRadio = (RadioButton)getActivity().findViewById(R.id.dayOfYearRadio);
						dyRadio.setChecked(true);
						Button dayMonthBtn = (Button)getActivity().findViewById(R.id.dayMonthButton);
						Calendar cal = Calendar.getInstance();
						// Only month and day are stored, so the date is shown in the current year.
						// A lenient Calendar rolls an impossible day forward: month 3 with day 31
						// becomes the first day of month 4.
						cal.set(cal.get(Calendar.YEAR), recYearly.getMonth(), recYearly.getDayOfMonth());
						dayMonthBtn.setText(dateFmt.format(cal.getTime()));
					}
				}					
				// A non-null end date selects the repeat-until mode and is shown through the
				// shared RecurrenceInfo.dateFmtGMT rather than the local dateFmt used for the
				// default.
				if (conf.getRecurrence().getRangeEndDate() != null) {
					RadioButton repeatUntilRadio = (RadioButton)getActivity().findViewById(R.id.repeatUntilRadio);
					repeatUntilRadio.setChecked(true);
					Button endDateBtn = (Button)getActivity().findViewById(R.id.repeatDateButton);
					Date rangeEnd = conf.getRecurrence().getRangeEndDate();
					endDateBtn.setText(RecurrenceInfo.dateFmtGMT.format(rangeEnd));
				} else {
					RadioButton noRangeRadio = (RadioButton)getActivity().findViewById(R.id.noRangeRadio);
					noRangeRadio.setChecked(true);
				}
				// When an end date is shown, its text is parsed straight back into the rule, so
				// the stored end date becomes what dateFmtGMT reads from its own output. A failed
				// parse only prints the trace and keeps the old value.
				RadioButton noRangeRadio = (RadioButton)getActivity().findViewById(R.id.noRangeRadio);
				if (!noRangeRadio.isChecked()) {
					Button endDateBtn = (Button)getActivity().findViewById(R.id.repeatDateButton);
					try {
						conf.getRecurrence().setRangeEndDate(RecurrenceInfo.dateFmtGMT.parse(endDateBtn.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else {
				// With no rule, position 0 hides every recurrence section and the range.
				recurrSpinner.setSelection(0);
			}
		}    		
    }
    /**
     * Writes the form back into conf. The name is always written; when the exception date is not
     * positive, a newly built rule chosen by the spinner position and its end date are written
     * too. Each run replaces the rule with a fresh object, so anything in the old rule that the
     * form does not show is not carried over. Called from onPause, it reads views through
     * getActivity and so needs the fragment attached with its layout in place.
     */
    public void setConference(){
    	EditText confName = ((EditText) getActivity().findViewById(R.id.ScheduledConfDescription));
    	conf.setName(confName.getText().toString());
    	
    	
    	if(conf.getExceptionDate() <= 0){
	    	SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
	
	    	Spinner recurSpinner= (Spinner)getActivity().findViewById(R.id.RepetitionSpinner);
	    	switch(recurSpinner.getSelectedItemPosition()){
	    		
	    		case 0: //No recurrence
	    			conf.setRecurrence(null);
	    			break;
	    		case 1:
	    			RecurrenceInfoDaily tmpRecur = new RecurrenceInfoDaily();
	    			RadioButton dRB = (RadioButton)getActivity().findViewById(R.id.dailyRadioButton);
	    			// Every-n-days mode stores type D with the interval; otherwise type W is
	    			// stored with no interval, which matches how loadRecurrenceView reads it back.
	    			if (dRB.isChecked()) {
	    				tmpRecur.setIntervalType("D");
	    		    	Button diBtn = ((Button)getActivity().findViewById(R.id.dayIntervalButton));
	    		    	tmpRecur.setDayInterval(Integer.parseInt(diBtn.getText().toString()));
	    			} else {
	    				tmpRecur.setIntervalType("W");
	    			}
	    			
	    			conf.setRecurrence(tmpRecur);
	    			break;
	    		case 2:
	    			RecurrenceInfoWeekly wRecur = new RecurrenceInfoWeekly();
	    			Button wrBtn = ((Button)getActivity().findViewById(R.id.weekRecurButton));
	    			wRecur.setWeekInterval(Integer.parseInt(wrBtn.getText().toString()));
	    			
	    			// Collects the checked days in Sunday-to-Saturday order as codes 1 to 7. With
	    			// Monday and Wednesday checked the array is {2, 4}, and with none checked it
	    			// is empty.
	    			ArrayList<Integer> weekdays = new ArrayList<Integer>();
	    			CheckBox su = (CheckBox) getActivity().findViewById(R.id.suCheckBox);
	    			if(su.isChecked()){
	    				weekdays.add(1);
	    			}
	    			
	    			CheckBox mo = (CheckBox) getActivity().findViewById(R.id.moCheckBox);
	    			if(mo.isChecked()){
	    				weekdays.add(2);
	    			}    			
			
	    			CheckBox tu = (CheckBox) getActivity().findViewById(R.id.tuCheckBox);
			    	if(tu.isChecked()){
			    		weekdays.add(3);
			    	}
			    	
			    	CheckBox we = (CheckBox) getActivity().findViewById(R.id.weCheckBox);
			    	if(we.isChecked()){
			    		weekdays.add(4);
			    	}
			    	
			    	CheckBox th = (CheckBox) getActivity().findViewById(R.id.thCheckBox);
			    	if(th.isChecked()){
			    		weekdays.add(5);
			    	}       
			    	
			    	CheckBox fr = (CheckBox) getActivity().findViewById(R.id.frCheckBox);
			    	if(fr.isChecked()){
			    		weekdays.add(6);
			    	}          			
			    	
			    	CheckBox sa = (CheckBox) getActivity().findViewById(R.id.saCheckBox);
			    	if(sa.isChecked()){
			    		weekdays.add(7);
			    	}
			    	
			    	int[] daysOfWeek = new int[weekdays.size()];
			    	for (int i=0; i < weekdays.size(); i++) daysOfWeek[i] = weekdays.get(i).intValue();
			    	wRecur.setDaysOfWeek(daysOfWeek);
			    	
			    	conf.setRecurrence(wRecur);
			    	break;
	    		case 3:
	    			RecurrenceInfoMonthly mRecur = new RecurrenceInfoMonthly();
	    			Button mBtn = ((Button)getActivity().findViewById(R.id.monthButton));
	    			mRecur.setMonthInterval(Integer.parseInt(mBtn.getText().toString()));
	    			RadioButton dmRadio = (RadioButton)getActivity().findViewById(R.id.dayOfMonthRadio);
	    			// Every state other than a checked day-of-month radio, including neither radio
	    			// checked, takes the nth-weekday path. A match stores index + 1, so the second
	    			// ordinal becomes 2; a button text found in no entry leaves that field unset.
	    			if (!dmRadio.isChecked()) {
	    				Button whichDayBtn = (Button)getActivity().findViewById(R.id.whichDayOfWeekButton);
	    				Button dayOfWeekBtn = (Button)getActivity().findViewById(R.id.dayOfWeekButton);
	    				String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
	    				for (int i=0; i < items.length; i++) {
	    					if (items[i].equals(whichDayBtn.getText().toString())) {
	    						mRecur.setWhichDayOfWeek(i+1);
	    						break;
	    					}
	    				}
	    				items = getResources().getStringArray(R.array.DayOfWeek);
	    				for (int i=0; i < items.length; i++) {
	    					if (items[i].equals(dayOfWeekBtn.getText().toString())) {
	    						mRecur.setDayOfWeek(i+1);
	    						break;
	    					}
	    				}
	    			} else {
	    				Button dmBtn = (Button)getActivity().findViewById(R.id.dayOfMonthButton);
	    				mRecur.setDayOfMonth(Integer.parseInt(dmBtn.getText().toString()));
	    			}
	    			conf.setRecurrence(mRecur);
	    			break;
	    		case 4:
	    			RecurrenceInfoYearly yRecur = new RecurrenceInfoYearly();
	    			Button yBtn = ((Button)getActivity().findViewById(R.id.yearButton));
	    			yRecur.setYearInterval(Integer.parseInt(yBtn.getText().toString()));
	    			RadioButton dyRadio = (RadioButton)getActivity().findViewById(R.id.dayOfYearRadio);
	    			// Same split for yearly rules; the month is stored as its 0-based array index,
	    			// unlike the ordinal and the weekday.
	    			if (!dyRadio.isChecked()) {
	    				Button whichDWYBtn = (Button)getActivity().findViewById(R.id.whichDayOfWeekYear);
	    				Button dwyBtn = (Button)getActivity().findViewById(R.id.dayOfWeekYear);
	    				Button wmBtn = (Button)getActivity().findViewById(R.id.whichMonth);
	    				String[] items = getResources().getStringArray(R.array.WhichDayOfWeek);
	    				for (int i=0; i < items.length; i++) {
	    					if (items[i].equals(whichDWYBtn.getText().toString())) {
	    						yRecur.setWhichDayOfWeek(i+1);
	    						break;
	    					}
	    				}
	    				items = getResources().getStringArray(R.array.DayOfWeek);
	    				for (int i=0; i < items.length; i++) {
	    					if (items[i].equals(dwyBtn.getText().toString())) {
	    						yRecur.setDayOfWeek(i+1);
	    						break;
	    					}
	    				}
	    				items = getResources().getStringArray(R.array.Months);
	    				for (int i=0; i < items.length; i++) {
	    					if (items[i].equals(wmBtn.getText().toString())) {
	    						yRecur.setMonth(i);
	    						break;
	    					}
	    				}
	    			} else {
		    			// Only day and month are taken from the parsed date, and its year is
		    			// dropped. If parsing fails, cal keeps the current date, so today's day
		    			// and month are stored.
		    			Calendar cal = Calendar.getInstance();
	    				Button dayMonthBtn = (Button)getActivity().findViewById(R.id.dayMonthButton);
	    				try {
							cal.setTime(dateFmt.parse(dayMonthBtn.getText().toString()));
						} catch (ParseException e) {
							e.printStackTrace();
						}
	    				yRecur.setDayOfMonth(cal.get(Calendar.DAY_OF_MONTH));
	    				yRecur.setMonth(cal.get(Calendar.MONTH));
	    			}
	    			conf.setRecurrence(yRecur);
	    			break;
	    	}
	    	// The end date is set only when the no-end radio is unchecked. Otherwise no end date
	    	// is written to the fresh rule.
	    	if (conf.getRecurrence() != null) {
	    		RadioButton noRangeRadio = (RadioButton)getActivity().findViewById(R.id.noRangeRadio);
	    		if (!noRangeRadio.isChecked()) {
	    			Button endDateBtn = (Button)getActivity().findViewById(R.id.repeatDateButton);
					try {
						conf.getRecurrence().setRangeEndDate(RecurrenceInfo.dateFmtGMT.parse(endDateBtn.getText().toString()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
	    		}
	    	}
    	}
    }
	/**
	 * Opens the date dialog on the start time from conf. On confirmation it replaces the whole
	 * start time with the instant of the picked calendar, then redraws the date button from conf.
	 */
	private void showDatePicker() {
        DateDialogFragment dfr = DateDialogFragment.newInstance(getActivity(),
				R.string.set_date, conf.getStartTimeCalendar(true));
        dfr.setDateDialogFragmentListener(new DateDialogFragmentListener() {
			@Override
			public void dateDialogFragmentDateSet(Calendar date) {
				conf.setStartTime(date.getTimeInMillis());
	            Button scheduleDate = (Button) getActivity().findViewById(R.id.scheduleDate);
	            scheduleDate.setText(conf.getConferenceDate());
			}
		});
        dfr.show(getFragmentManager(),DateDialogFragment.TAG);
	}
	
	/**
	 * Same flow for the time, through a listener method that shares its name with the date
	 * dialog's. Only the time button is redrawn.
	 */
	private void showTimePicker() {
        TimeDialogFragment tfr = TimeDialogFragment.newInstance(getActivity(),
				R.string.set_time, conf.getStartTimeCalendar(true));
        tfr.setTimeDialogFragmentListener(new TimeDialogFragmentListener() {
			@Override
			public void dateDialogFragmentDateSet(Calendar date) {
				conf.setStartTime(date.getTimeInMillis());
	            Button scheduleTime = (Button) getActivity().findViewById(R.id.scheduleTime);
	            scheduleTime.setText(conf.getConferenceTime());
			}
		});
        tfr.show(getFragmentManager(),TimeDialogFragment.TAG);
	}

    /**
     * Shows the section for the selected recurrence position together with the range section;
     * position 0 leaves every section hidden. The positions must follow the same 0 to 4 order used
     * by R.array.RecurrenceTypes, loadRecurrenceView and setConference.
     */
    class RecurrenceSelectedListner implements OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			LinearLayout daily = (LinearLayout)getActivity().findViewById(R.id.DailyLayout);
		    LinearLayout weekly = (LinearLayout)getActivity().findViewById(R.id.WeeklyLayout);
		    LinearLayout monthly = (LinearLayout)getActivity().findViewById(R.id.MonthLayout);
		    LinearLayout yearly = (LinearLayout)getActivity().findViewById(R.id.YearLayout);
		    RelativeLayout range = (RelativeLayout)getActivity().findViewById(R.id.RangeLayout);
		    // Hiding all five first leaves at most one section visible, whatever was shown before.
		    daily.setVisibility(View.GONE);
		    weekly.setVisibility(View.GONE);
		    monthly.setVisibility(View.GONE);
		    yearly.setVisibility(View.GONE);
		    range.setVisibility(View.GONE);
			
		    switch (pos) {
		        case 0:
		        	break;
		        case 1:
		        	daily.setVisibility(View.VISIBLE);
		        	range.setVisibility(View.VISIBLE);
		        	break;
		        case 2:
		        	weekly.setVisibility(View.VISIBLE);
		        	range.setVisibility(View.VISIBLE);
		        	break;
		        case 3:
		        	monthly.setVisibility(View.VISIBLE);
		        	range.setVisibility(View.VISIBLE);
		        	break;

		        case 4:
		        	yearly.setVisibility(View.VISIBLE);
		        	range.setVisibility(View.VISIBLE);
		        	break;
		    }
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
    }
}
