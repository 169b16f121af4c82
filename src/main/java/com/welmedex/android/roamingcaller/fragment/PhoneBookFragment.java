package com.welmedex.android.roamingcaller.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.roamingcaller.ContactsActivity;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.adapter.ContactListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the phone book (or only its starred contacts) as a checkable contact list filtered by the
 * shared search text. Checking a contact adds it to the selected list from the arguments, and
 * unchecking removes it; the list is changed in place.
 */
public class PhoneBookFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /** Column 0 the contact id, column 1 the display name, as ContactListAdapter reads them. */
    static final String[] CONTACTS_PROJECTION = new String[] { Contacts._ID, Contacts.DISPLAY_NAME };

    /** Phone book adapter */
    private ContactListAdapter mAdapter;

    /** Filter to the list */
    private String mCurFilter;

    /** Show only the starred contacts */
    private boolean starred;

    /** Set of already selected contacts. */
    private ArrayList<ConferenceParticipant> selected;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	selected = (ArrayList<ConferenceParticipant>) getArguments().get("com.welmedex.android.roamingcaller.Conference.Participants");
	starred = getArguments().getBoolean("starred.contacts");
	ContactsActivity.Search search = (ContactsActivity.Search) getArguments().get("com.welmedex.android.roamingcaller.Search");
	search.setOnChangeTxt(new ContactsActivity.SearchListener() {
	    @Override
	    public void onChange(String txt) {
		mCurFilter = txt;
		getLoaderManager().restartLoader(0, null, PhoneBookFragment.this);
	    }
	});
	mCurFilter = search.getTxt();

	mAdapter = new ContactListAdapter(getActivity(), R.layout.quick_contact, null, selected);
	mAdapter.setContactsCheckBoxListener(new ContactListAdapter.ContactsCheckBoxListener() {

	    @Override
	    public void remove(String id) {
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
	setListAdapter(mAdapter);

	getLoaderManager().initLoader(0, null, this);

	ListView lv = getListView();
	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// A tap anywhere on the row toggles the row's checkbox.
		CheckBox chkBox = (CheckBox) view.findViewById(R.id.contactCheckBox);
		chkBox.setChecked(!chkBox.isChecked());
	    }
	});
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	// The filter is captured when the loader is created, so a new filter needs a restart.
	String selection = Contacts.DISPLAY_NAME + " NOTNULL";
	List<String> selectionArgs = new ArrayList<String>();
	if (starred) {
	    selection += " AND " + Contacts.STARRED + " = ?";
	    selectionArgs.add("1");
	}
	if (mCurFilter != null) {
	    selection += " AND " + Contacts.DISPLAY_NAME + " LIKE ?";
	    selectionArgs.add("%" + mCurFilter + "%");
	}
	return new CursorLoader(getActivity(), Contacts.CONTENT_URI, CONTACTS_PROJECTION, selection,
		selectionArgs.toArray(new String[selectionArgs.size()]), Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
	mAdapter.swapCursor(null);
    }
}
