/*
 * Lets a CRM user sign in to SForce, fetch contacts or leads, and tick them into the
 * selected-participant list passed in the arguments. The grant button stores the username and
 * starts SForceGetSession. On success, getContacts builds a Session from preferences and runs
 * SForceGetContacs. When that succeeds, the AddonContactLoader caches are cleared and the loader
 * restarts, which refills the adapter. The three task references and the progress dialog are
 * static, so a recreated instance can reattach listeners to tasks still running. The search text
 * and the contacts/leads filter decide which loader onCreateLoader builds.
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
import com.actionbarsherlock.view.SubMenu;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.AddonContactLoader;
import com.welmedex.android.model.task.SForceGetContacs;
import com.welmedex.android.model.task.SForceGetSession;
import com.welmedex.android.model.task.SForceUnregister;
import com.welmedex.android.roamingcaller.ContactsActivity;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.adapter.AddonAdapter;
import com.welmedex.sforce.Session;

import java.util.ArrayList;
import java.util.List;

public class SForceFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<ConferenceParticipant>> {
	
	private AddonAdapter mAdapter;
	private String mCurFilter;
	/**
	 * The same list is handed to AddonAdapter, and the checkbox listener edits it in place.
	 */
	private ArrayList<ConferenceParticipant> selected;
	/**
	 * False until the first load finishes, and reset to false after a refresh or sign-out
	 * succeeds. That load invalidates the options menu so onCreateOptionsMenu runs again with a
	 * filled adapter.
	 */
	private boolean loadFinished = false;
	/**
	 * Static, so a dialog shown by one instance can be closed by listeners attached from a later
	 * instance.
	 */
	private static ProgressDialog dialog = null;
	private View view;
	/**
	 * Menu item ids. CONTACTS and LEADS also serve as values of filter.
	 */
	public final static int REFRESH = 114;
	public final static int SIGN_OUT = 115;
	public final static int CONTACTS = 116;
	public final static int LEADS = 117;
	private int filter = CONTACTS;
	/**
	 * These references outlive the fragment. onActivityCreated reattaches fresh listeners to any
	 * task that is not FINISHED.
	 */
	public static SForceGetSession getSessionTask = null;
	public static SForceGetContacs getContactsTask = null;
	public static SForceUnregister unregisterTask = null;

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_salesforce, container, false);
		
		UserProxy userProxy = UserProxy.instance(getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		LinearLayout sInfoBox = (LinearLayout) view.findViewById(R.id.sforce_info_box);
		LinearLayout sUpgradeBox = (LinearLayout) view.findViewById(R.id.sforce_upgrade_box);
		// Users without CRM see only the upgrade box, whose button opens PlanActivity.
		if (userProxy.isCRM()) {
			sInfoBox.setVisibility(View.VISIBLE);
			sUpgradeBox.setVisibility(View.GONE);
			
			Button grantBtn = (Button) view.findViewById(R.id.sforce_grant_btn);
			grantBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText usernameET = (EditText) view.findViewById(R.id.sforce_username);
					EditText passwordET = (EditText) view.findViewById(R.id.sforce_password);
					EditText tokenET = (EditText) view.findViewById(R.id.sforce_token);
					String user = usernameET.getText().toString();
					String pass = passwordET.getText().toString();
					// An empty username or password stops here with an error. The token may be
					// empty.
					if ("".equals(user)) {
						message(getResources().getString(R.string.sfroce_no_username), true);
					} else if ("".equals(pass)) {
						message(getResources().getString(R.string.sfroce_no_password), true);
					} else {
						SharedPreferences prefs = getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
						SharedPreferences.Editor edt = prefs.edit();
						// Only the username is written to preferences. The password and token go
						// straight to the task.
						edt.putString("SForceUsername", user);
						edt.commit();
						
						// The dialog stays up across the session fetch and the contacts fetch. On
						// success, getContacts reuses it rather than opening another.
						dialog = ProgressDialog.show(v.getContext(), "", "Loading. Please wait...", true);
						getSessionTask = new SForceGetSession(new SForceGetSessionStatus(), prefs, getActivity(), pass, tokenET.getText().toString());
						getSessionTask.execute();
					}
				}
			});
		} else {
			sInfoBox.setVisibility(View.GONE);
			sUpgradeBox.setVisibility(View.VISIBLE);
			
			Button upgradeBtn = (Button) view.findViewById(R.id.sforce_upgrade_btn);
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
        
        // Both arguments must be present. search is dereferenced right away, so a missing Search
        // argument throws a NullPointerException.
        selected = (ArrayList<ConferenceParticipant>) getArguments().get("com.welmedex.android.roamingcaller.Conference.Participants");
        ContactsActivity.Search search = (ContactsActivity.Search) getArguments().get("com.welmedex.android.roamingcaller.Search");
        search.setOnChangeTxt(new ContactsActivity.SearchListener() {
			@Override
			public void onChange(String txt) {
				mCurFilter = txt;
		        // Each text change restarts loader 0, and onCreateLoader reads the new mCurFilter.
		        getLoaderManager().restartLoader(0, null, SForceFragment.this);
			}
        });
        
        mCurFilter = search.getTxt();
        
        mAdapter = new AddonAdapter(getActivity(), selected);
        setListAdapter(mAdapter);
        
        mAdapter.setContactsCheckBoxListener(new AddonAdapter.ContactsCheckBoxListener() {
			@Override
			public void remove(String id) {
				// Removes the first participant with a matching id. The break also stops the loop
				// right after the list is modified.
				for (ConferenceParticipant p: selected) {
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
        
        // initLoader reuses an existing loader 0 across recreation. restartLoader, used elsewhere,
        // discards it and builds a new one.
        getLoaderManager().initLoader(0, null, this);
         
        // A task from an earlier instance that is still running gets a new dialog and callbacks
        // bound to this instance. If both the contacts and session tasks are running, the second
        // dialog replaces the static reference.
        if (getContactsTask != null && !getContactsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
			getContactsTask.setListener(new SForceGetContactsStatus());
		}
        
        if (getSessionTask != null && !getSessionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
			getSessionTask.setListener(new SForceGetSessionStatus());
		}
        
        // Sign-out shows no progress dialog, so only the listener is reattached.
        if (unregisterTask != null && !unregisterTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			unregisterTask.setListener(new SForceUnregisterStatus());
		}
        
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping anywhere on a row toggles that row's checkbox.
				CheckBox chkBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
				if (chkBox.isChecked()) 
					chkBox.setChecked(false);
				else
					chkBox.setChecked(true);
			}
        });
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Menu items appear only once the adapter has data. onLoadFinished invalidates the menu
    	// after the first load so this runs again.
    	if (mAdapter != null && !mAdapter.isEmpty()) {
    	    // The submenu has an empty title and is shown only as an icon that offers the
    	    // contacts/leads choice.
    	    SubMenu subMenu1 = menu.addSubMenu("");

    	    subMenu1.add(Menu.NONE, CONTACTS, Menu.NONE, getResources().getString(R.string.contacts));
    	   	subMenu1.add(Menu.NONE, LEADS, Menu.NONE, getResources().getString(R.string.leads));
    	   	MenuItem subMenu1Item = subMenu1.getItem();
    	   	subMenu1Item.setIcon(R.drawable.ic_action_bar_sort_by_size);
    	   	subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	
	    	menu.add(Menu.NONE, REFRESH, 1, getResources().getString(R.string.refresh)).setIcon(R.drawable.ic_action_bar_refresh)
		    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	menu.add(Menu.NONE, SIGN_OUT, 2, getResources().getString(R.string.signout)).setIcon(R.drawable.ic_action_leave_conference)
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
        		// Unregistering starts only after the user confirms. Cancel does nothing.
        		new AlertDialog.Builder(view.getContext())
	        	.setTitle(getResources().getString(R.string.deny_access))
	        	.setPositiveButton("OK", new DialogInterface.OnClickListener()
	        	{
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			unregisterTask = new SForceUnregister(new SForceUnregisterStatus(), getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE), view.getContext());
	        			unregisterTask.execute();
	        		}
	        	}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) { }
	        	}).create().show();
        		break;
        	case CONTACTS:
        		filter = CONTACTS;
        		getLoaderManager().restartLoader(0, null, this);
        		break;
        	case LEADS:
        		filter = LEADS;
        		getLoaderManager().restartLoader(0, null, this);
        		break;
        	default:
        		break;
        }
        
        // Every item, including unknown ids, is reported as handled.
        return true;
    }
    

	@Override
	public Loader<List<ConferenceParticipant>> onCreateLoader(int id, Bundle args) {
		// Any filter other than LEADS loads contacts.
		return filter == LEADS ? new AddonContactLoader(getActivity(), mCurFilter, ConferenceParticipant.Addon.SForceLead) :
								 new AddonContactLoader(getActivity(), mCurFilter, ConferenceParticipant.Addon.SForceContact);
	}

	@Override
	public void onLoadFinished(Loader<List<ConferenceParticipant>> loader, List<ConferenceParticipant> data) {
		mAdapter.setData(data);
		// The menu is rebuilt only on the first load after loadFinished was reset, not on every
		// search change.
		if (!loadFinished) {
			getSherlockActivity().invalidateOptionsMenu();
			loadFinished = true;
		}

	}

	@Override
	public void onLoaderReset(Loader<List<ConferenceParticipant>> loader) {
		// The loaded data is no longer valid, so the adapter must stop using it.
    	mAdapter.setData(null);

	}
	
	private void startMyPlan() {
    	Intent planIntent = new Intent();
		planIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.PlanActivity");
		startActivity(planIntent);
    }
	
	private void getContacts() {
		// Reuses a dialog that is already showing, such as the one opened by the grant button,
		// instead of stacking a second one.
		if (dialog == null || (dialog != null && !dialog.isShowing())) {
			dialog = ProgressDialog.show(view.getContext(), "", "Loading. Please wait...", true);
		}
		
		SharedPreferences pref = getActivity().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
	    Session session = new Session();
	    // Missing keys leave the corresponding Session fields null.
	    session.setSession(pref.getString("SForceSession", null));
	    session.setUserId(pref.getString("SForceUserId", null));
	    session.setServerUrl(pref.getString("SForceServerUrl", null));
	    
		getContactsTask = new SForceGetContacs(new SForceGetContactsStatus(), view.getContext());
		getContactsTask.execute(session);
	}
	
	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}
	
	private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(view.getContext())
	    .setTitle(isError ? "Error" : "Info")
	    .setMessage(msg)
		.setNeutralButton("Ok", listener)
	    .create()
	    .show();
	}
	
	class SForceGetContactsStatus implements SForceGetContacs.SForceGetContacsListener {
		public void onResult(Boolean result) {
			if(dialog != null)
				dialog.dismiss();
			
			if (result) {
				loadFinished = false;
				// Both caches are cleared so either filter reads fresh data once the loader
				// restarts.
				AddonContactLoader.clear(ConferenceParticipant.Addon.SForceContact);
				AddonContactLoader.clear(ConferenceParticipant.Addon.SForceLead);
				getLoaderManager().restartLoader(0, null, SForceFragment.this);
			}
		}
		public void handleError(String msg) {
			if(dialog != null)
				dialog.dismiss();
			
			message(msg, true);
		}
	}
	class SForceGetSessionStatus implements SForceGetSession.SForceGetSessionListener {
		public void onResult(Boolean result) {
			// A false result only closes the dialog, without any message.
			if (result) {
				getContacts();
			} else {
				if(dialog != null)
					dialog.dismiss();
			}
		}
		public void handleError(String msg) {
			if(dialog != null)
				dialog.dismiss();
			
			message(msg, true);
		}
	}
	
	class SForceUnregisterStatus implements SForceUnregister.SForceUnregisterListener {
		public void onResult(Boolean result) {
			// After a successful sign-out, both caches are cleared and the list reloaded. There is
			// no dialog to close on this path.
			if (result) {
				loadFinished = false;
				AddonContactLoader.clear(ConferenceParticipant.Addon.SForceContact);
				AddonContactLoader.clear(ConferenceParticipant.Addon.SForceLead);
				getLoaderManager().restartLoader(0, null, SForceFragment.this);
			} 
		}
		public void handleError(String msg) {
			message(msg, true);
		}
	}
}
