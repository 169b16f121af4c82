/*
 * Lists contacts from an add-on address book through loader 0, with checkboxes that add to or
 * remove from the selected-participant list passed in the arguments. When UserProxy.isPlaxo() is
 * true, a sign-in box is shown; its button stores the entered username and password in the
 * ROAMING_CALLER preferences and starts a background fetch. Otherwise an upgrade box is shown,
 * whose button opens the plan screen. The fetch and sign-out tasks live in static fields, so a
 * recreated fragment can attach new listeners to a task that is still running. Each successful
 * task restarts the loader. The host activity's search text sets the loader filter, and the
 * Refresh and Sign out items appear only once the adapter holds data.
 */
package com.welmedex.android.roamingcaller.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.AddonContactLoader;
import com.welmedex.android.model.task.PlaxoGetContacts;
import com.welmedex.android.model.task.PlaxoUnregister;
import com.welmedex.android.roamingcaller.ContactsActivity;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.adapter.AddonAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlaxoFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<ConferenceParticipant>> {
    /**
     * Menu identifiers
     */
    public static final int REFRESH = 241;
    /**
     * Both IDs are matched in onOptionsItemSelected.
     */
    public static final int SIGN_OUT = 242;

    /**
     * Async task to fetch contacts from PLAXO
     */
    public static PlaxoGetContacts getContactsTask = null;

    /**
     * Async task to logout from PLAXO
     */
    public static PlaxoUnregister unregisterTask = null;

    /** Used on fetching contacts from PLAXO */
    private static ProgressDialog dialog = null;

    /** Plaxo address book adapter */
    private AddonAdapter mAdapter;

    /** Fragment view. */
    private View view;

    /** Filter to the list */
    private String mCurFilter;

    /** Is the data load finished */
    private boolean loadFinished = false;

    /** Set of already selected contacts. */
    private ArrayList<ConferenceParticipant> selected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// The view is kept in a field because click handlers, dialogs and getContacts use it after
	// onCreateView returns.
	view = inflater.inflate(R.layout.fragment_plaxo, container, false);

	final UserProxy userProxy = UserProxy.instance(getActivity().getSharedPreferences("ROAMING_CALLER",
		Context.MODE_PRIVATE));

	LinearLayout pInfoBox = (LinearLayout) view.findViewById(R.id.plaxo_info_box);
	LinearLayout pUpgradeBox = (LinearLayout) view.findViewById(R.id.plaxo_upgrade_box);

	// Only one box is visible at a time: the sign-in box when isPlaxo() is true, the upgrade box
	// otherwise.
	if (userProxy.isPlaxo()) {
	    pInfoBox.setVisibility(View.VISIBLE);
	    pUpgradeBox.setVisibility(View.GONE);

	    Button grantBtn = (Button) view.findViewById(R.id.plaxo_grant_btn);
	    grantBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

		    EditText usernameET = (EditText) PlaxoFragment.this.view.findViewById(R.id.plaxo_username);
		    EditText passwordET = (EditText) PlaxoFragment.this.view.findViewById(R.id.plaxo_password);
		    String user = usernameET.getText().toString();
		    String pass = passwordET.getText().toString();

		    // The username is checked first, so with both fields empty only the username error
		    // appears. Credentials are stored only when both fields are non-empty.
		    if ("".equals(user)) {
			message(getResources().getString(R.string.plaxo_no_username), true);
		    } else if ("".equals(pass)) {
			message(getResources().getString(R.string.plaxo_no_password), true);
		    } else {
			SharedPreferences prefs = getActivity().getSharedPreferences("ROAMING_CALLER",
				Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = prefs.edit();
			edt.putString("PlaxoUser", user);
			edt.putString("PlaxoPassword", pass);
			// commit writes synchronously, so the stored values are in place before getContacts
			// builds the task from the same preferences.
			edt.commit();
			getContacts();
		    }
		}
	    });
	} else {
	    pInfoBox.setVisibility(View.GONE);
	    pUpgradeBox.setVisibility(View.VISIBLE);
	    Button upgradeBtn = (Button) view.findViewById(R.id.plaxo_upgrade_btn);

	    upgradeBtn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		    startMyPlan();
		}
	    });
	}

	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

	super.onActivityCreated(savedInstanceState);
	setHasOptionsMenu(true);
	// The adapter and the checkbox listener below both work on this one list.
	selected = (ArrayList<ConferenceParticipant>) getArguments().get("com.welmedex.android.roamingcaller.Conference.Participants");
	ContactsActivity.Search search = (ContactsActivity.Search) getArguments().get("com.welmedex.android.roamingcaller.Search");
	// Each search change stores the filter and then restarts loader 0. onCreateLoader reads
	// mCurFilter, so the field must be set before the restart.
	search.setOnChangeTxt(new ContactsActivity.SearchListener() {
	    @Override
	    public void onChange(String txt) {
		mCurFilter = txt;
		getLoaderManager().restartLoader(0, null, PlaxoFragment.this);
	    }
	});

	// The current search text is read before initLoader runs, so the first load is already
	// filtered.
	mCurFilter = search.getTxt();

	mAdapter = new AddonAdapter(getActivity(), selected);
	setListAdapter(mAdapter);
	mAdapter.setContactsCheckBoxListener(new AddonAdapter.ContactsCheckBoxListener() {

	    @Override
	    public void remove(String id) {
		// Only the first participant with a matching id is removed. Breaking right after the
		// remove stops the for-each from stepping over a modified list, which would throw
		// ConcurrentModificationException.
		for (ConferenceParticipant p : selected) {
		    if (p.getId().equals(id)) {
			selected.remove(p);
			break;
		    }
		}
	    }

	    @Override
	    public void add(ConferenceParticipant p) {
		selected.add(p);
	    }
	});

	// initLoader reuses an existing loader 0 if there is one. Otherwise it creates one through
	// onCreateLoader.
	getLoaderManager().initLoader(0, null, this);
	// A fetch still running from an earlier instance gets a fresh progress dialog and this
	// instance's status listener, which dismisses it when the fetch completes.
	if (getContactsTask != null && !getContactsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	    dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
	    getContactsTask.setListener(new PlaxoGetContactsStatus());
	}
	// A running sign-out task only gets a new listener, because sign-out shows no progress dialog.
	if (unregisterTask != null && !unregisterTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
	    unregisterTask.setListener(new PlaxoUnregisterStatus());
	}

	ListView lv = getListView();
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		CheckBox chkBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
		// Tapping anywhere on a row flips its checkbox, as if the box itself had been tapped.
		if (chkBox.isChecked()) {
		    chkBox.setChecked(false);
		} else {
		    chkBox.setChecked(true);
		}
	    }
	});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// The items are added only when the adapter has data. onLoadFinished invalidates the menu so
	// that this method runs again after the first load.
	if (mAdapter != null && !mAdapter.isEmpty()) {
	    menu.add(0, REFRESH, 0, getResources().getString(R.string.refresh))
		    .setIcon(R.drawable.ic_action_bar_refresh)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    menu.add(0, SIGN_OUT, 1, getResources().getString(R.string.signout))
		    .setIcon(R.drawable.ic_action_leave_conference)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case REFRESH:
	    getContacts();
	    break;
	case SIGN_OUT:
	    // Sign out first asks for confirmation. Only OK starts the unregister task; Cancel closes
	    // the dialog and does nothing else.
	    AlertDialog dialog = new AlertDialog.Builder(view.getContext()).setTitle(
		    getResources().getString(R.string.deny_access)).setPositiveButton("OK",
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    // The task goes in the static field so that onActivityCreated in a recreated
			    // fragment can reattach a listener to it.
			    unregisterTask = new PlaxoUnregister(new PlaxoUnregisterStatus(), getActivity()
				    .getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE), view.getContext());
			    unregisterTask.execute();
			}
		    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		}
	    }).create();
	    dialog.show();
	    break;
	}
	return true;
    }

    @Override
    public Loader<List<ConferenceParticipant>> onCreateLoader(int id, Bundle args) {
	// The id argument is ignored. Every loader is built from the current mCurFilter and always for
	// the Plaxo addon.
	return new AddonContactLoader(getActivity(), mCurFilter, ConferenceParticipant.Addon.Plaxo);
    }

    @Override
    public void onLoadFinished(Loader<List<ConferenceParticipant>> loader, List<ConferenceParticipant> data) {
	// Through loadFinished, the menu is rebuilt only on the first load after creation or after a
	// task reset, not on every filter change.
	mAdapter.setData(data);
	if (!loadFinished) {
	    getSherlockActivity().invalidateOptionsMenu();
	    loadFinished = true;
	}
    }

    @Override
    public void onLoaderReset(Loader<List<ConferenceParticipant>> loader) {
	// The adapter gets null on reset so it stops holding the loader's old list.
	mAdapter.setData(null);
    }

    /**
     * Call asynchronous task to get contacts form network.
     */
    private void getContacts() {
	// The progress dialog is static so a recreated fragment can replace it. PlaxoGetContactsStatus
	// dismisses it on both result and error.
	dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
	getContactsTask = new PlaxoGetContacts(new PlaxoGetContactsStatus(), getActivity().getSharedPreferences(
		"ROAMING_CALLER", Context.MODE_PRIVATE), getActivity());
	getContactsTask.execute();
    }

    /**
     * Start MyPlan intent.
     */
    private void startMyPlan() {
	Intent planIntent = new Intent();
	// The plan screen is started by explicit package and class name instead of a class reference.
	planIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.PlanActivity");
	startActivity(planIntent);
    }

    /**
     * Shows a message box with a single button
     * 
     * @param msg
     *            - the message.
     * @param isError
     *            - boolean indicator the message type.
     */
    private void message(String msg, boolean isError) {
	// A null listener means Ok only closes the box.
	message(msg, isError, null);
    }

    /**
     * Shows a message box with a single button
     * 
     * @param msg
     *            - the message.
     * @param isError
     *            - boolean indicator the message type.
     * @param listener
     *            - A processor for the onclick event
     */
    private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
	// isError selects the title, "Error" or "Info". The box always has a single neutral Ok button.
	new AlertDialog.Builder(view.getContext()).setTitle(isError ? "Error" : "Info").setMessage(msg)
		.setNeutralButton("Ok", listener).create().show();
    }

    /**
     * Processor for done event
     */
    class PlaxoGetContactsStatus implements PlaxoGetContacts.PlaxoGetContactsListener {
	@Override
	public void onResult(Boolean result) {
	    // The dialog is dismissed before the result is checked, so a false result also closes it
	    // without any message.
	    if (dialog != null)
		dialog.dismiss();

	    if (result) {
		// Resetting loadFinished makes the next onLoadFinished invalidate the menu again, so
		// Refresh and Sign out follow the new data. The restart makes onCreateLoader build a new
		// loader with the current filter.
		loadFinished = false;
		AddonContactLoader.clear(ConferenceParticipant.Addon.Plaxo);
		getLoaderManager().restartLoader(0, null, PlaxoFragment.this);
	    }
	}

	@Override
	public void handleError(String msg) {
	    if (dialog != null)
		dialog.dismiss();

	    message(msg, true);
	}
    }

    class PlaxoUnregisterStatus implements PlaxoUnregister.PlaxoUnregisterListener {
	@Override
	public void onResult(Boolean result) {
	    // A successful sign-out performs the same reset and restart as a successful fetch. The
	    // menu is then rebuilt from whatever the new load returns.
	    if (result) {
		loadFinished = false;
		AddonContactLoader.clear(ConferenceParticipant.Addon.Plaxo);
		getLoaderManager().restartLoader(0, null, PlaxoFragment.this);
	    }
	}

	@Override
	public void handleError(String msg) {
	    // Sign-out has no progress dialog to dismiss, so an error only shows the message box.
	    message(msg, true);
	}
    }
}
