/*
 * Lets the user edit their own phone numbers, pick one as primary, and sync the changes through
 * UserProxy. loadPhones reads the stored numbers, rebuilds one editable row per number in the
 * phones box and fills the primary-number spinner. addEditPhone appends rows and keeps editPhones
 * matched to the row EditTexts. save runs on a worker thread: it compares the rows with ownPhones,
 * unregisters dropped numbers, registers new ones and then stores the new list. A failed call is
 * posted as an ERROR message to UIHandler, which closes the progress dialog and shows an alert.
 */
package com.welmedex.android.roamingcaller.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.roamingcaller.ProfileActivity;
import com.welmedex.android.roamingcaller.R;

import java.util.ArrayList;

public class ProfilePhonesFragment extends SherlockFragment {
	
	private UserProxy userProxy;
	/**
	 * Numbers as last loaded or saved. save compares the rows against this list and replaces its
	 * contents only after every unregister and register call has succeeded.
	 */
	private ArrayList<String> ownPhones = new ArrayList<String>();
	/**
	 * The EditText of each row currently shown, in row order. A row's remove button drops its
	 * entry, so save only reads rows that are still visible.
	 */
	private ArrayList<EditText> editPhones = new ArrayList<EditText>();
	/**
	 * Empty until loadPhones reads the stored primary number. save falls back to it when the
	 * spinner choice no longer matches any row.
	 */
	private String primaryPhone = "";
	private ProgressDialog dialog = null;
	private UIHandler handler = null;
	/**
	 * The what code of the messages that save posts to handler when a register or unregister call
	 * returns a non-empty error.
	 */
	private final static int ERROR = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		userProxy = UserProxy.instance(getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		// The handler is created on the thread that runs onCreate, so messages sent from save's
		// worker thread are handled there.
		handler = new UIHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_phones, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Rows are rebuilt from storage on every start, so unsaved row edits are replaced by the
		// stored numbers.
		loadPhones();
		ImageView addButton = (ImageView) getActivity().findViewById(R.id.pp_add_phone_btn);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds a blank row. Once four rows exist, addEditPhone adds nothing.
				addEditPhone("");	
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The save item is only added here. This class's onOptionsItemSelected passes it on to
		// super.
		menu.add(Menu.NONE, ProfileActivity.SAVE_PHONE_ID, 0, getResources().getString(R.string.save)).setIcon(R.drawable.ic_action_save)
	    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	private void loadPhones() {
		primaryPhone = userProxy.getOwnNumber();
		ownPhones = userProxy.getOwnNumbers();
		
		LinearLayout phonesBox = (LinearLayout) getActivity().findViewById(R.id.pp_phones_box);
		// Views and editPhones are cleared together so they stay matched while the rows are
		// re-added.
		phonesBox.removeAllViews();
		editPhones.clear();
		
		for (String phone: ownPhones)
			addEditPhone(phone);

		// With no stored numbers the spinner is left untouched, keeping whatever adapter it
		// already had.
		if (ownPhones.size() > 0) {
			Spinner ownNumberWidg = (Spinner) getActivity().findViewById(R.id.pp_primary_phone);
			// The spinner lists ownPhones as loaded. Rows added or edited later do not appear in
			// it until the next load.
			ArrayAdapter<String> adapt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, ownPhones);
			adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ownNumberWidg.setAdapter(adapt);
			// If the primary number is not in the list, for example when it is empty, the first
			// number is selected.
			int pos = ownPhones.indexOf(primaryPhone);
			if (pos >= 0)
				ownNumberWidg.setSelection(pos);
			else
				ownNumberWidg.setSelection(0);
		}
	}
	
	
	private void addEditPhone(String phone) {
		LinearLayout phonesBox = (LinearLayout) getActivity().findViewById(R.id.pp_phones_box);
		
		// Rows are capped at four, whether they come from loading or from the add button. With
		// five stored numbers only the first four get rows. The fifth is not in editPhones, so
		// save treats it as removed unless it is the primary.
		if (phonesBox.getChildCount() < 4) {
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			frame.setPadding(5, 0, 5, 0);
			
			LinearLayout linear = new LinearLayout(getActivity());
			linear.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			EditText phoneEdit = new EditText(getActivity());
			phoneEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			phoneEdit.setText(phone);
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			linear.addView(phoneEdit);
			linear.setPadding(0, 0, 30, 0);
			editPhones.add(phoneEdit);
			
			ImageView removeButton = new ImageView(getActivity());
			removeButton.setImageResource(android.R.drawable.ic_input_delete);
			removeButton.setClickable(true);
			// The id is the row's index at creation. The click listener does not use it and finds
			// its row through the view parents instead.
			removeButton.setId(phonesBox.getChildCount());
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout phonesBox = (LinearLayout) getActivity().findViewById(R.id.pp_phones_box);
					
					// The button's parent is the frame, and the frame's first child is the
					// LinearLayout whose first child is the EditText. This relies on the structure
					// built below.
					FrameLayout frame = (FrameLayout) v.getParent();
					LinearLayout linear = (LinearLayout) frame.getChildAt(0);
					EditText phoneEdit = (EditText) linear.getChildAt(0);
					editPhones.remove(phoneEdit);
					
					phonesBox.removeView(frame);
				}
			});
			
			frame.addView(linear);
			// Gravity.RIGHT places the button over the row's right edge. The 30-pixel right
			// padding on linear leaves room for it.
			frame.addView(removeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT));
			phonesBox.addView(frame);
		}
	}
	
	public void save() {
		// The dialog is indeterminate and stays up until the worker finishes or UIHandler reports
		// an error.
		dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.hint_saving), true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> addPhones = new ArrayList<String>();
				ArrayList<String> removePhones = new ArrayList<String>();
				ArrayList<String> newOwnPhones = new ArrayList<String>();
				String err = "";
				
				// Each row text not already in ownPhones is queued for registration. All row
				// texts, including empty or duplicate ones, form the new list.
				for (EditText phoneEditText: editPhones) {
					if (!ownPhones.contains(phoneEditText.getText().toString())) {
						addPhones.add(phoneEditText.getText().toString());
					}
					newOwnPhones.add(phoneEditText.getText().toString());
				}
				
				String number;
				Spinner numberWidg = (Spinner) getActivity().findViewById(R.id.pp_primary_phone);
				if (numberWidg.getSelectedItem() == null) {
					number = primaryPhone;
				} else {
					number = numberWidg.getSelectedItem().toString();
				}
				
				// If the selected number matches no row, the old primary is kept and appended so
				// the stored list still holds it. For example, with rows {A,B}, a selected C and
				// old primary P, the number is P and the list becomes {A,B,P}.
				if (!newOwnPhones.contains(number)) {
					number = primaryPhone;
					newOwnPhones.add(number);
				} else {
					primaryPhone = number;
				}
				// The primary number is stored before any register or unregister call, so it
				// persists even if a later call fails.
				userProxy.setOwnNumber(number);
				
				Boolean found = false;
				// A stored number is queued for unregistering only when no row holds it and it is
				// not the primary.
				for (String phone: ownPhones) {
					found = false;
					for (EditText phoneEditText: editPhones) {
						if (phone.equals(phoneEditText.getText().toString())) {
							found = true;
						}
					}
					if (!found) {
						if (!phone.equals(primaryPhone)) {
							removePhones.add(phone);
						}
					}
				}
				
				// Removals run before additions. The first failure posts its message and returns,
				// leaving ownPhones and the stored list unchanged. Calls that already succeeded
				// are not undone.
				for (String phone: removePhones) {
					err = userProxy.unregisterPhone(phone);
					if (err != null && err.length() > 0) {
						//error
						Message msg = handler.obtainMessage(ERROR);
						msg.obj = err;
						msg.sendToTarget();
						return;
					}
				}
				
				for (String phone: addPhones) {
					err = userProxy.registerPhone(phone, "");
					if (err != null && err.length() > 0) {
						//error
						Message msg = handler.obtainMessage(ERROR);
						msg.obj = err;
						msg.sendToTarget();
						return;
					}
				}
				
				// The list is refilled in place rather than replaced, so anything holding the same
				// list object sees the new numbers.
				ownPhones.clear();
				for (String p: newOwnPhones) {
					ownPhones.add(p);
				}
				
				userProxy.setOwnNumbers(ownPhones);
				
				// On success the dialog is closed here and no handler message is sent.
				if(dialog != null)
					dialog.dismiss();
			}
		}).start();
	}
	
	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}
		
	/**
	 * listener may be null, in which case the neutral button only closes the dialog.
	 */
	private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(getActivity())
	    .setTitle(isError ? "Error" : "Info")
	    .setMessage(msg)
		.setNeutralButton("Ok", listener)
	    .create()
	    .show();
	}
	
	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(dialog != null)
				dialog.dismiss();
			
			// Only ERROR shows an alert. Any other code just closes the dialog.
			switch(msg.what) {
				case ERROR:
					message((String) msg.obj, true);
					break;
			}
		}
	}
}
