/*
 * Lets the user pick conference participants from five action-bar tabs (phone book, starred phone
 * book, LinkedIn, Plaxo and Salesforce) and returns the picks to the caller. onCreate passes the
 * same selectedContacts list and Search object to every tab's fragment through its arguments. The
 * menu's search field writes into Search, which notifies the registered SearchListener. Done sends
 * selectedContacts back with RESULT_OK. The list and the selected tab index are saved in
 * onSaveInstanceState and restored in onCreate, and fragment-specific menu ids are routed to the
 * fragment found by its tab title.
 */
package com.welmedex.android.roamingcaller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SearchViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.roamingcaller.fragment.LinkedinFragment;
import com.welmedex.android.roamingcaller.fragment.PhoneBookFragment;
import com.welmedex.android.roamingcaller.fragment.PlaxoFragment;
import com.welmedex.android.roamingcaller.fragment.SForceFragment;
import com.welmedex.android.roamingcaller.fragment.TabListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is the Contact List Activity 
 */
public class ContactsActivity extends SherlockFragmentActivity {

	/**
	 * Bundle key for the selected tab position, written in onSaveInstanceState and read back at
	 * the end of onCreate.
	 */
	private static String SELECTED_TAB_IDX = "selectedTabIndex";
	private static final int DONE_ID = 1;
	/**
	 * Starts empty from the constructor and is replaced by the saved list on re-creation before
	 * any tab is built, so the tabs receive the restored list.
	 */
	private ArrayList<ConferenceParticipant> selectedContacts;
	/**
	 * A single instance shared by all tabs, so a query typed once reaches whichever fragment
	 * registered its listener last.
	 */
	private Search search = new Search();

	public ContactsActivity() {
		selectedContacts = new ArrayList<ConferenceParticipant>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created there.
		this.setTheme(R.style.Theme_Sherlock_ForceOverflow);
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) 
			selectedContacts = (ArrayList<ConferenceParticipant>)
				savedInstanceState.get("conf-participants");

		/**
		 * Set up ActionBar and its 'Navigation Mode' to support the tabs
		 */
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.select_participants);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		/**
		 * Bind the SherlockFragment definitions to ActionBar tabs
		 */
		Bundle b;
		ActionBar.Tab tab;

		// The argument keys are the participant list, a starred flag (false here for the full
		// phone book, true for the next tab) and the shared Search.
		b = new Bundle();
		b.putSerializable("com.welmedex.android.roamingcaller.Conference.Participants", selectedContacts);
		b.putBoolean("starred.contacts", false);
		b.putSerializable("com.welmedex.android.roamingcaller.Search", search);

		tab = actionBar.newTab().setIcon(R.drawable.ic_action_bar_group)
				.setTabListener(new TabListener<PhoneBookFragment>(this,
						getResources().getString(R.string.contacts),
						PhoneBookFragment.class, b));

		actionBar.addTab(tab);

		b = new Bundle();
		b.putSerializable("com.welmedex.android.roamingcaller.Conference.Participants", selectedContacts);
		b.putBoolean("starred.contacts", true);
		b.putSerializable("com.welmedex.android.roamingcaller.Search", search);

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_action_bar_star)
				.setTabListener(
						new TabListener<PhoneBookFragment>(this, getResources()
								.getString(R.string.contacts),
								PhoneBookFragment.class, b));
		actionBar.addTab(tab);

		// One Bundle without the starred flag serves all three online-directory tabs.
		b = new Bundle();
		b.putSerializable("com.welmedex.android.roamingcaller.Conference.Participants", selectedContacts);
		b.putSerializable("com.welmedex.android.roamingcaller.Search", search);

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_action_tab_linkedin)
				.setTabListener(
						new TabListener<LinkedinFragment>(this, getResources()
								.getString(R.string.linkedin),
								LinkedinFragment.class, b));
		actionBar.addTab(tab);

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_action_tab_plaxo)
				.setTabListener(
						new TabListener<PlaxoFragment>(this, getResources()
								.getString(R.string.plaxo),
								PlaxoFragment.class, b));
		actionBar.addTab(tab);

		tab = actionBar.newTab()
				.setIcon(R.drawable.ic_action_tab_salesforce)
				.setTabListener(
						new TabListener<SForceFragment>(this, getResources()
								.getString(R.string.salesforce),
								SForceFragment.class, b));
		actionBar.addTab(tab);

		// The saved tab is restored only after all five tabs exist; selecting index 4 any earlier
		// would point past the tabs added so far.
		if (savedInstanceState != null) 
			actionBar.setSelectedNavigationItem(savedInstanceState.getInt(SELECTED_TAB_IDX, 0));

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("conf-participants", selectedContacts);
		outState.putInt(SELECTED_TAB_IDX, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only the Done item gets an explicit id; the search item uses the menu's default id, so
		// onOptionsItemSelected never matches it.
		menu.add(0, DONE_ID, 0, getResources().getString(R.string.done))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		
		final MenuItem m = menu.add("Search"); 

		m.setIcon(android.R.drawable.ic_menu_search); 
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS); 

		// Returns null on platforms without a native SearchView, and that is when the inflated
		// EditText fallback is used.
		View v = SearchViewCompat.newSearchView(this);

		if (v != null) {
			// Empty text becomes null, so listeners see a single value for "no filter".
			SearchViewCompat.setOnQueryTextListener(v, new SearchViewCompat.OnQueryTextListenerCompat() {@Override public boolean onQueryTextChange(String newText) { search.setTxt(TextUtils.isEmpty(newText) ? null : newText); return true;}});
			m.setActionView(v);
		} else {
			View searchViewX = getLayoutInflater().inflate(R.layout.search_editext, null);
			m.setActionView(searchViewX);
			EditText searchEditText = (EditText) searchViewX.findViewById(R.id.searchText);
			searchEditText.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				public void afterTextChanged(Editable s) {search.setTxt(TextUtils.isEmpty(s.toString()) ? null : s.toString());}
			});

			ImageButton closeButton = (ImageButton) searchViewX.findViewById(R.id.closeSearchBtn); 
			closeButton.setOnClickListener(new View.OnClickListener() {
				// Close collapses the action view and clears the query, so the list is unfiltered
				// again.
				@Override public void onClick(View v) {m.collapseActionView(); search.setTxt(null); }
			});			
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing CreateActivity by finishing the screens above it;
			// no result is set on this path.
			Intent intent = new Intent(this, CreateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case DONE_ID:
			Intent data = new Intent();
			data.putExtra("com.welmedex.android.roamingcaller.Conference.Participants", 
					selectedContacts);
			setResult(RESULT_OK, data);
			finish();
			break;

		// Each fragment's menu ids are forwarded to the fragment found by the same title string
		// given to its TabListener. The lookup is by tag, so changing that string means changing
		// both places.
		case LinkedinFragment.REFRESH:
		case LinkedinFragment.SIGN_OUT:
		{
			LinkedinFragment lf = (LinkedinFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.linkedin));
			lf.onOptionsItemSelected(item);
			break;
		}
		case PlaxoFragment.REFRESH:
		case PlaxoFragment.SIGN_OUT:
		{
			PlaxoFragment pf = (PlaxoFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.plaxo));
			pf.onOptionsItemSelected(item);
			break;
		}
		case SForceFragment.REFRESH:
		case SForceFragment.SIGN_OUT:
		case SForceFragment.CONTACTS:
		case SForceFragment.LEADS:
		{
			SForceFragment sf = (SForceFragment)getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.salesforce));
			sf.onOptionsItemSelected(item);
			break;
		}
		}

		return true;
		}
	
	/**
	 * Serializable so it can travel in fragment arguments. setTxt stores the text and then
	 * notifies the one registered listener, and each setOnChangeTxt call replaces the previous
	 * listener.
	 */
	public class Search implements Serializable {

		private static final long serialVersionUID = 1L;
		
		private String txt;
		private SearchListener listener;
		
		public String getTxt() { return txt; }
		public void setTxt(String txt) { this.txt = txt; 
			if (listener != null) listener.onChange(txt);}
		public void setOnChangeTxt(SearchListener listener) { this.listener = listener; }
	}
	
	public interface SearchListener {
		public void onChange(String s);
	}

}
