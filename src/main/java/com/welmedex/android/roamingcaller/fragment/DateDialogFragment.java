package com.welmedex.android.roamingcaller.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog over a calendar. Setting a date changes only the year,
 * month and day of that calendar, keeping its time of day, and hands it to
 * the listener.
 */
public class DateDialogFragment extends DialogFragment {
	public static final String TAG = "DateDialogFragment";

	private static final String ARG_TITLE = "title";
	private static final String ARG_DATE = "date";

	private DateDialogFragmentListener listener;

	public interface DateDialogFragmentListener {
		public void dateDialogFragmentDateSet(Calendar date);
	}

	/**
	 * @param context - the caller's activity; the dialog is built on the activity the fragment is attached to
	 * @param titleResId - string resource of the dialog title
	 * @param date - the calendar the picker starts from and changes
	 */
	public static DateDialogFragment newInstance(Context context, int titleResId, Calendar date) {
		DateDialogFragment fragment = new DateDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleResId);
		args.putSerializable(ARG_DATE, date);
		fragment.setArguments(args);
		return fragment;
	}

	public void setDateDialogFragmentListener(DateDialogFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar date = (Calendar) getArguments().getSerializable(ARG_DATE);
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				date.set(year, monthOfYear, dayOfMonth);
				if (listener != null) {
					listener.dateDialogFragmentDateSet(date);
				}
			}
		}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle(getArguments().getInt(ARG_TITLE));
		return dialog;
	}
}
