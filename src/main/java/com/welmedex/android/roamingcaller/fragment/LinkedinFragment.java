/*
 * Lets the user pick LinkedIn contacts as conference participants. Grant starts a task that
 * fetches an OAuth URL and opens it, then swaps the info box for a confirm box. OK or Refresh
 * starts a task that fetches contacts; on success it clears the LinkedIn loader data and restarts
 * loader 0. Sign out asks for confirmation, unregisters, restores the info box and reloads. The
 * three tasks and the progress dialog live in static fields, so onActivityCreated can reattach
 * result listeners after the fragment is recreated. Checked rows are added to or removed from the
 * selected list passed in the arguments.
 */
package com.welmedex.android.roamingcaller.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.AddonContactLoader;
import com.welmedex.android.model.task.LinkedinGetContacts;
import com.welmedex.android.model.task.LinkedinGetOAuthUrl;
import com.welmedex.android.model.task.LinkedinUnregister;
import com.welmedex.android.roamingcaller.ContactsActivity;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.adapter.AddonAdapter;

import java.util.ArrayList;
import java.util.List;

public class LinkedinFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<ConferenceParticipant>> {
	/**
	 * Menu item ids used both in onCreateOptionsMenu and in onOptionsItemSelected.
	 */
	public static final int REFRESH = 340;
	public static final int SIGN_OUT = 341;
	private View view = null;
	/**
	 * Static so a running task outlives this fragment instance; onActivityCreated checks its
	 * status to reattach.
	 */
	public static LinkedinGetOAuthUrl getOAuthTask = null;
	public static LinkedinGetContacts getContactsTask = null;
	public static LinkedinUnregister unregisterTask = null;
	private String mCurFilter;
	private AddonAdapter mAdapter;
	/**
	 * One static dialog shared by all three result listeners; each new show replaces the
	 * reference.
	 */
	private static ProgressDialog dialog = null;
	private ArrayList<ConferenceParticipant> selected;
	private LinearLayout infoBox;
	private LinearLayout confirmBox;
	/**
	 * Reset to false before each reload, so the options menu is rebuilt once when the next result
	 * arrives.
	 */
	private boolean loadFinished = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_linkedin, container, false);
		final Button grantBtn = (Button) view.findViewById(R.id.link_grant_btn);
		grantBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = ProgressDialog.show(v.getContext(), "", "Loading. Please wait...", true);
				// All tasks and UserProxy read the same ROAMING_CALLER preferences file.
				getOAuthTask = new LinkedinGetOAuthUrl(new LinkedinGetOAuthUrlStatus(), getActivity().
						getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
				getOAuthTask.execute();
			}
		});
		final Button okBtn = (Button) view.findViewById(R.id.link_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContacts();
			}
		});
		infoBox = (LinearLayout) view.findViewById(R.id.link_info_box);
		confirmBox = (LinearLayout) view.findViewById(R.id.link_confirm_box);
		UserProxy userProxy = UserProxy.instance(getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE)); 
		// Users without LinkedIn access see only the upgrade box, which leads to PlanActivity.
		if(!userProxy.isLinkedIn()) {
			LinearLayout upgradeBox = (LinearLayout) view.findViewById(R.id.link_upgrade_box);
			infoBox.setVisibility(View.GONE);
			confirmBox.setVisibility(View.GONE);
			upgradeBox.setVisibility(View.VISIBLE);
			final Button upgradeBtn = (Button) view.findViewById(R.id.link_upgrade_btn);
			upgradeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
        // The same list object is read by the adapter to check rows and changed by the checkbox
        // listener below.
        selected = (ArrayList<ConferenceParticipant>) getArguments().get("com.welmedex.android.roamingcaller.Conference.Participants");
        ContactsActivity.Search search = (ContactsActivity.Search) getArguments().get("com.welmedex.android.roamingcaller.Search");
        // Each search change stores the text and restarts loader 0; onCreateLoader reads
        // mCurFilter, so it must be set before the restart.
        search.setOnChangeTxt(new ContactsActivity.SearchListener() {
			@Override
			public void onChange(String txt) {
				mCurFilter = txt;
				getLoaderManager().restartLoader(0, null, LinkedinFragment.this);
			}
		});
        // The initial filter must be set before initLoader creates the first loader.
        mCurFilter = search.getTxt();
                
        mAdapter = new AddonAdapter(getActivity(), selected);
        
        setListAdapter(mAdapter);
        
        mAdapter.setContactsCheckBoxListener(new AddonAdapter.ContactsCheckBoxListener() {
			@Override
			public void remove(String id) {
				// Removes the first entry with that id; the break leaves the for-each loop right
				// away, since continuing after removing from the ArrayList would throw
				// ConcurrentModificationException.
				for(ConferenceParticipant p : selected) {
					if(p.getId().equals(id)) {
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

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);
        
        // A task still running from an earlier instance gets its loading dialog back and reports
        // to this instance. Its listener dismisses that dialog through the static field.
        if(getContactsTask != null && !getContactsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
        	dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
        	getContactsTask.setListener(new LinkedinGetContactsStatus());
        }
        
        if(getOAuthTask != null && !getOAuthTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
        	dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
        	getOAuthTask.setListener(new LinkedinGetOAuthUrlStatus());
        }
        
        if(unregisterTask != null && !unregisterTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
        	// Reattached without a progress dialog, since the sign-out path never shows one.
        	unregisterTask.setListener(new LinkedinUnregisterStatus());
        }
        
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view,
        			int position, long id) {
        		// Tapping anywhere in a row toggles its checkbox, which fires the adapter's
        		// checkbox listener.
        		CheckBox chkBox =  (CheckBox) view.findViewById(R.id.contactCheckBox);
        		if(chkBox.isChecked()) 
        			chkBox.setChecked(false);
        		else chkBox.setChecked(true);
        	}
        });
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Refresh and Sign out appear only once the adapter has items; onLoadFinished invalidates
		// the menu so it is rebuilt after the first load.
		if(mAdapter != null && !mAdapter.isEmpty()) {
			menu.add(Menu.NONE, REFRESH, Menu.NONE, getResources().getString(R.string.refresh))
				.setIcon(R.drawable.ic_action_bar_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Order 1 places Sign out after Refresh.
			menu.add(Menu.NONE, SIGN_OUT, 1, getResources().getString(R.string.signout))
			.setIcon(R.drawable.ic_action_leave_conference).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH:
			getContacts();
			break;
		case SIGN_OUT:
			AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
			alert.setTitle(getResources().getString(R.string.deny_access));
			
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
					unregisterTask = new LinkedinUnregister(new LinkedinUnregisterStatus(), getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE), view.getContext());
					unregisterTask.execute();
	        	}
	        });
	        
	        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        	}
	        });

	        alert.create().show();
			break;
		}
		
		// Returns true for every item, including ids not handled here.
		return true;
	}

	@Override
	public Loader<List<ConferenceParticipant>> onCreateLoader(int id, Bundle args) {
		// Loads LinkedIn participants matching the current filter; the id and args are ignored.
		return new AddonContactLoader(getActivity(), mCurFilter, ConferenceParticipant.Addon.Linkedin);
	}

	@Override
	public void onLoadFinished(Loader<List<ConferenceParticipant>> loader,
			List<ConferenceParticipant> data) {
		mAdapter.setData(data);
		
		// Only the first result after a reset rebuilds the menu, so later restarts from typing in
		// the search do not.
		if(!loadFinished) {
			getSherlockActivity().invalidateOptionsMenu();
			loadFinished = true;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<ConferenceParticipant>> loader) {
		// Empties the adapter while the loader's data is released.
		mAdapter.setData(null);
	}
	
	private void getContacts() {
    	// Shown before the task starts; LinkedinGetContactsStatus dismisses it.
    	dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
		getContactsTask = new LinkedinGetContacts(
				new LinkedinGetContactsStatus(), getActivity().getSharedPreferences(
						"ROAMING_CALLER", Context.MODE_PRIVATE), getActivity());
		getContactsTask.execute();
	}
	
	private void startMyPlan() {
    	Intent planIntent = new Intent();
    	// Opens PlanActivity by explicit component name within this package.
    	planIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.PlanActivity");
    	startActivity(planIntent);
    }
	
	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}
	
	/**
	 * The title is Error or Info; with a null listener the Ok button only closes the dialog.
	 */
	private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(view.getContext()).setTitle(isError ? "Error" : "Info")
		.setMessage(msg).setNeutralButton("Ok", listener).create().show();
	}

	class LinkedinGetOAuthUrlStatus implements LinkedinGetOAuthUrl.LinkedinGetOAuthUrlListener {
		@Override
		public void onResult(String result) {
			// Dismissed only if a dialog was shown; a null result leaves the boxes unchanged.
			if(dialog != null) 
				dialog.dismiss();
			if(result != null) {
				// Opens the authorization URL outside the app; the confirm box's OK button then
				// fetches the contacts.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
				startActivity(i);
				infoBox.setVisibility(View.GONE);
				confirmBox.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void handleError(String msg) {
			if(dialog != null)
				dialog.dismiss();
			message(msg, true);
		}
	}
	
	class LinkedinGetContactsStatus implements LinkedinGetContacts.LinkedinGetContactsListener {
		@Override
		public void onResult(Boolean result) {
			if(dialog != null) 
				dialog.dismiss();
			// On success, clears the loader's LinkedIn data, resets loadFinished so the menu is
			// rebuilt, and restarts loader 0.
			if(result) {
				loadFinished = false;
				AddonContactLoader.clear(ConferenceParticipant.Addon.Linkedin);
				getLoaderManager().restartLoader(0, null, LinkedinFragment.this);
			} 
		}
		
		@Override
		public void handleError(String msg) {
			if(dialog != null)
				dialog.dismiss();
			message(msg, true);
		}
	}
	
	class LinkedinUnregisterStatus implements LinkedinUnregister.LinkedinUnregisterListener {

		@Override
		public void onResult(Boolean result) {
			if(dialog != null) 
				dialog.dismiss();
			if(result) {
				// After unregistering, the grant flow is shown again and the list reloads.
				infoBox.setVisibility(View.VISIBLE);
				confirmBox.setVisibility(View.GONE);
				loadFinished = false;
				AddonContactLoader.clear(ConferenceParticipant.Addon.Linkedin);
				getLoaderManager().restartLoader(0, null, LinkedinFragment.this);
			}
		}

		@Override
		public void handleError(String msg) {
			if(dialog != null)
				dialog.dismiss();
			message(msg, true);
		}
	}
}
