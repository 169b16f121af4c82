/*
 * Shows a profile screen with two action-bar tabs, Account and Phones, each hosting its own
 * fragment. The text given to each tab listener is the same string later used to look the fragment
 * up, so save menu items reach the fragment for that tab. The selected tab index is saved and
 * restored when the activity is recreated.
 */
package com.welmedex.android.roamingcaller;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.roamingcaller.fragment.ProfileAccountFragment;
import com.welmedex.android.roamingcaller.fragment.ProfilePhonesFragment;
import com.welmedex.android.roamingcaller.fragment.TabListener;

public class ProfileActivity extends SherlockFragmentActivity {
	public final static int SAVE_ACCOUNT_ID = 31;
	public final static int SAVE_PHONE_ID = 32;
	private static String SELECTED_TAB_IDX = "selectedTabIndex";

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The index is saved so that onCreate can select the same tab again after recreation.
		int idx = getSupportActionBar().getSelectedNavigationIndex();
		bundle.putInt(ProfileActivity.SELECTED_TAB_IDX, idx);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it takes effect for this activity.
		int theme = R.style.Theme_Sherlock_ForceOverflow;
		setTheme(theme);
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setTitle(getResources().getString(R.string.profile));
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		Bundle args = new Bundle();
		// Both tabs share the same empty args bundle.
		bar.addTab(bar.newTab()
			.setText(R.string.account)
			.setTabListener(
				new TabListener<ProfileAccountFragment>(this, getResources().getString(
					R.string.account), ProfileAccountFragment.class, args)));
		bar.addTab(bar.newTab()
			.setText(R.string.phones)
			.setTabListener(
				new TabListener<ProfilePhonesFragment>(this, getResources().getString(
					R.string.phones), ProfilePhonesFragment.class, args)));

		// With no saved state, the first tab added stays selected; a missing key also falls back
		// to index 0.
		if (savedInstanceState != null) {
			bar.setSelectedNavigationItem(savedInstanceState.getInt(
				ProfileActivity.SELECTED_TAB_IDX, 0));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ProfileActivity.SAVE_ACCOUNT_ID:
			ProfileAccountFragment accFrg = (ProfileAccountFragment) getSupportFragmentManager()
				.findFragmentByTag(getResources().getString(R.string.account));
			accFrg.save();
			break;
		case ProfileActivity.SAVE_PHONE_ID:
			ProfilePhonesFragment phoneFrg = (ProfilePhonesFragment) getSupportFragmentManager()
				.findFragmentByTag(getResources().getString(R.string.phones));
			phoneFrg.save();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ids not handled here, so each one counts as
		// consumed.
		return true;
	}
}
