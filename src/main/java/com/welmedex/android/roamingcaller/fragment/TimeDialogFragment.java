package com.welmedex.android.roamingcaller.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A time picker dialog over a calendar. Setting a time changes only the time
 * of day of that calendar (hour and minute, seconds cleared), keeping its
 * date, and hands it to the listener.
 */
public class TimeDialogFragment extends DialogFragment {
	public static final String TAG = "TimeDialogFragment";

	private static final String ARG_TITLE = "title";
	private static final String ARG_DATE = "date";

	private TimeDialogFragmentListener listener;

	public interface TimeDialogFragmentListener {
		public void dateDialogFragmentDateSet(Calendar date);
	}

	/**
	 * @param context - the caller's activity; the dialog is built on the activity the fragment is attached to
	 * @param titleResId - string resource of the dialog title
	 * @param date - the calendar the picker starts from and changes
	 */
	public static TimeDialogFragment newInstance(Context context, int titleResId, Calendar date) {
		TimeDialogFragment fragment = new TimeDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleResId);
		args.putSerializable(ARG_DATE, date);
		fragment.setArguments(args);
		return fragment;
	}

	public void setTimeDialogFragmentListener(TimeDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar date = (Calendar) getArguments().getSerializable(ARG_DATE);
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				date.set(Calendar.HOUR_OF_DAY, hourOfDay);
				date.set(Calendar.MINUTE, minute);
				date.set(Calendar.SECOND, 0);
				date.set(Calendar.MILLISECOND, 0);
				if (listener != null) {
					listener.dateDialogFragmentDateSet(date);
				}
			}
		}, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
		dialog.setTitle(getArguments().getInt(ARG_TITLE));
		return dialog;
	}
}
