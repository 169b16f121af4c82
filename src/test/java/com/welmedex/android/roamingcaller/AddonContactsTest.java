/*
 * Drives the phone book's LinkedIn, Plaxo and Salesforce tabs end to end. A signed-in user opens
 * ContactsActivity from CreateActivity, signs in to an add-on, imports, refreshes, checks rows and
 * presses done, and the test compares the names CreateActivity then lists. Several steps recreate
 * the phone book while a background task runs, to show that the result reaches the tab's new
 * fragment. The server user's plan flags decide whether a tab offers import or an upgrade to a
 * plan.
 */
package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welmedex.android.roamingcaller.Screens.await;
import static com.welmedex.android.roamingcaller.Screens.idle;
import static com.welmedex.android.roamingcaller.Screens.prefs;
import static com.welmedex.android.roamingcaller.Screens.press;
import static com.welmedex.android.roamingcaller.Screens.startSignedOut;

import java.io.DataOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.json.JSONArray;
import org.json.JSONObject;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ConferenceParticipant.Addon;
import com.welmedex.android.roamingcaller.fragment.LinkedinFragment;
import com.welmedex.android.roamingcaller.fragment.ParticipantsFragment;
import com.welmedex.android.roamingcaller.fragment.PlaxoFragment;
import com.welmedex.android.roamingcaller.fragment.SForceFragment;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.AddonContactLoader;

import server.ConferenceServer;
import server.PlaxoServer;
import server.SalesforceServer;

/**
 * The Plaxo, Salesforce and LinkedIn tabs of the phone book, reached from CreateActivity, against
 * the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonContactsTest {

	/**
	 * Action bar navigation indexes of the tabs. openTab selects a tab by index and finds its
	 * fragment by the tab's title string.
	 */
	private static final int LINKEDIN = 2, PLAXO = 3, SFORCE = 4;

	private ConferenceServer server;
	private ConferenceServer.User user;
	private CreateActivity create;
	private ActivityController<ContactsActivity> book;
	private ContactsActivity contacts;
	private Intent phoneBook;

	@Before
	public void signIn() throws Exception {
		// Clears each add-on's loader so no import from an earlier test shows up in this one.
		for (Addon addon : Addon.values()) {
			AddonContactLoader.clear(addon);
		}
		server = startSignedOut();
		user = new ConferenceServer.User();
		user.email = "kim@example.com";
		user.password = "pw1";
		user.name = "Kim Park";
		user.pin = "41001";
		user.dialIn = "18005550100";
		user.phones.add("15550001");
		server.users.add(user);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void withoutTheAddOnEachTabOffersMyPlanAndDropsWhatWasImported() throws Exception {
		user.plaxo = true; // a Plaxo user imports, then the plan loses Plaxo
		login();
		PlaxoServer plaxo = PlaxoServer.start();
		ListFragment imported = openTab(PLAXO);
		((EditText) find(imported.getView(), "plaxo_username")).setText(plaxo.username);
		((EditText) find(imported.getView(), "plaxo_password")).setText(plaxo.password);
		find(imported.getView(), "plaxo_grant_btn").performClick();
		// The first import lists three contacts, before any are added to the Plaxo server.
		await(() -> imported.getListAdapter().getCount() == 3);
		plaxo.stop();
		user.plaxo = false;
		// Logging in again picks up the changed plan. Resetting contacts makes openTab build a new
		// CreateActivity and phone book.
		login();
		contacts = null;
		for (int tab : new int[] { LINKEDIN, PLAXO, SFORCE }) {
			View view = openTab(tab).getView();
			String prefix = tab == LINKEDIN ? "link" : tab == PLAXO ? "plaxo" : "sforce";
			assertEquals(View.GONE, find(view, prefix + "_info_box").getVisibility());
			assertEquals(View.VISIBLE, find(view, prefix + "_upgrade_box").getVisibility());
			find(view, prefix + "_upgrade_btn").performClick();
			assertEquals("com.welmedex.android.roamingcaller.PlanActivity",
					shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		}
		// The stored Plaxo user and password end as empty strings rather than being removed, and
		// await polls until that holds.
		await(() -> "".equals(prefs().getString("PlaxoUser", null)) && "".equals(prefs().getString("PlaxoPassword", null)));
	}

	@Test
	public void plaxoChecksTheFormImportsRefreshesSignsOutAndHandsBackTheChecked() throws Exception {
		user.plaxo = true;
		login();
		PlaxoServer plaxo = PlaxoServer.start();
		ListFragment tab = openTab(PLAXO);
		View view = tab.getView();
		find(view, "plaxo_grant_btn").performClick();
		// An empty username is refused with a resource message, then an empty password. A wrong
		// password reaches the server, and its message is shown as the server sent it.
		assertEquals(contacts.getString(R.string.plaxo_no_username), message());
		((EditText) find(view, "plaxo_username")).setText(plaxo.username);
		find(view, "plaxo_grant_btn").performClick();
		assertEquals(contacts.getString(R.string.plaxo_no_password), message());
		((EditText) find(view, "plaxo_password")).setText("wrong");
		find(view, "plaxo_grant_btn").performClick();
		assertEquals("Wrong plaxo credentials", message());

		// Six first names times five surnames give 30 distinct names. The case-insensitive set
		// gives the expected order, matching compareTo when the accounts are equal.
		TreeSet<String> greek = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER); // an answer of several reads
		for (int i = 0; i < 30; i++) {
			String name = new String[] {"Άννα", "Γιώργος", "Δήμητρα", "Ελένη", "Κώστας", "Νίκος"}[i % 6] + " "
					+ new String[] {"Αντωνίου", "Βασιλείου", "Γεωργίου", "Δημητρίου", "Ιωάννου"}[i / 6];
			greek.add(name);
			plaxo.contacts.add(new JSONObject().put("id", "g" + i).put("displayName", name).put("phoneNumbers",
					new JSONArray().put(new JSONObject().put("type", "mobile").put("value", "+30 210 555 " + (1000 + i)))));
		}
		((EditText) find(view, "plaxo_password")).setText(plaxo.password);
		find(view, "plaxo_grant_btn").performClick();
		// 33 rows: the three earlier contacts plus the 30 added.
		await(() -> tab.getListAdapter().getCount() == 33);
		assertEquals("Bea Olsen, Carl Weber, Dan Ito, " + String.join(", ", greek), names(tab));
		plaxo.contacts.get(3).put("phoneNumbers", new JSONArray().put(new JSONObject().put("type", "work").put("value", "+445550105")));
		assertTrue(menu().findItem(PlaxoFragment.REFRESH).isVisible());
		plaxo.chunked = false; // the answer with its length, in two parts
		shadowOf(contacts).clickMenuItem(PlaxoFragment.REFRESH);
		// Recreating the phone book while the refresh runs checks that the refreshed list lands in
		// the new fragment.
		ListFragment turned = turn(PLAXO);
		await(() -> turned.getListAdapter().getCount() == 34);
		// Row 1 is checked and then unchecked, so only row 2 stays selected, and done hands back
		// that one participant.
		check(turned, 1);
		check(turned, 1); // drawn again, then unchecked
		check(turned, 2);

		ListFragment signedOut = signOutTurned(PLAXO, PlaxoFragment.SIGN_OUT);
		await(() -> signedOut.getListAdapter().getCount() == 0);
		// The checked participant survives the sign-out, which empties the tab but not the
		// selection.
		assertEquals("Dan Ito", done());
		plaxo.stop();
	}

	@Test
	public void salesforceNeedsUsernameAndPasswordImportsContactsThenLeadsRefreshesAndSignsOut() throws Exception {
		user.crm = true;
		login();
		SalesforceServer sforce = SalesforceServer.start();
		sforce.batchSize = 1; // pages of one record: queryMore all along
		sforce.objects.get("Contact").get(1).put("MobilePhone", null); // Liam and Tom have no phone left
		sforce.objects.get("Lead").get(1).put("MobilePhone", null);
		ListFragment tab = openTab(SFORCE);
		View view = tab.getView();
		find(view, "sforce_grant_btn").performClick();
		assertEquals(contacts.getString(R.string.sfroce_no_username), message());
		((EditText) find(view, "sforce_username")).setText(sforce.username);
		find(view, "sforce_grant_btn").performClick();
		assertEquals(contacts.getString(R.string.sfroce_no_password), message());
		((EditText) find(view, "sforce_password")).setText(sforce.password);
		find(view, "sforce_grant_btn").performClick();
		// With username and password but no token, the server's fault text is shown as sent.
		assertEquals("INVALID_LOGIN: Invalid username, password, security token; or user locked out.", message());

		((EditText) find(view, "sforce_token")).setText(sforce.token);
		final ListFragment signedIn;
		synchronized (sforce) { // Salesforce answers once the tab has turned
			find(view, "sforce_grant_btn").performClick();
			signedIn = turn(SFORCE);
		}
		await(() -> signedIn.getListAdapter().getCount() > 0);
		// Only contacts that still have a phone are listed, ordered by account and then by name,
		// with the empty account first.
		assertEquals("Mia Berg, Noah Diaz, Olga Fox, Paul Gray, Rita Hale", names(signedIn));
		StringBuilder headers = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			View row = signedIn.getListAdapter().getView(i, null, signedIn.getListView());
			// A header shows only on the first row of each account, and empty accounts show none.
			// A dash marks a row without a header.
			headers.append(find(row, "qc_account_container").getVisibility() == View.VISIBLE
					? ((TextView) find(row, "qc_account_name")).getText() : "-").append(i < 4 ? "," : "");
		}
		assertEquals("-,-,Acme Corp,-,Globex", headers.toString());
		// Password and token are not in the preferences after the sign-in.
		assertFalse(prefs().contains("SForcePassword") || prefs().contains("SForceToken"));
		sforce.objects.get("Contact").get(1).put("MobilePhone", "+14155550112"); // Liam has a phone again
		shadowOf(contacts).clickMenuItem(SForceFragment.REFRESH);
		ListFragment turned = turn(SFORCE);
		// With the phone restored, the refresh lists six contacts.
		await(() -> turned.getListAdapter().getCount() == 6);
		assertTrue(menu().findItem(SForceFragment.LEADS) != null);
		shadowOf(contacts).clickMenuItem(SForceFragment.LEADS);
		// The leads menu switches the same fragment to leads, and one lead is listed.
		await(() -> "Sara Ives".equals(names(turned)));

		// After lead 2's IsDeleted is set to false, the next refresh lists it as a second lead.
		sforce.objects.get("Lead").get(2).put("IsDeleted", "false");
		shadowOf(contacts).clickMenuItem(SForceFragment.REFRESH);
		await(() -> "Sara Ives, Una Kerr".equals(names(turned)));
		check(turned, 0);
		// Row 0 is toggled on and off, so only row 1 is handed back by done.
		check(turned, 0);
		check(turned, 1);
		ListFragment signedOut = signOutTurned(SFORCE, SForceFragment.SIGN_OUT);
		await(() -> signedOut.getListAdapter().getCount() == 0);
		// Switching back to contacts after the sign-out loads nothing.
		shadowOf(contacts).clickMenuItem(SForceFragment.CONTACTS);
		idle();
		await(() -> signedOut.getListAdapter().getCount() == 0);
		assertEquals("Una Kerr", done());
		sforce.stop();
	}

	@Test
	public void linkedinGrantOpensOAuthThenOkImportsConnectionsWithPhonesRefreshesAndDenies() throws Exception {
		user.linkedin = true;
		login();
		find(openTab(LINKEDIN).getView(), "link_grant_btn").performClick();
		ListFragment tab = turn(LINKEDIN);
		View view = tab.getView();
		// The browser intent is started after the tab has turned, so the test polls for it.
		await(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent browser = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(View.GONE, find(view, "link_info_box").getVisibility());
		assertEquals(View.VISIBLE, find(view, "link_confirm_box").getVisibility());
		find(view, "link_ok_btn").performClick();
		// Pressing OK before access is allowed in the browser shows the not-granted message.
		assertEquals("LinkedIn access has not been granted.", message());

		new URL(browser.getDataString()).openStream().close(); // the user allows access in the browser
		find(view, "link_ok_btn").performClick();
		await(() -> tab.getListAdapter().getCount() > 0);
		assertEquals("Vera Lind, Ahmed Saleh", names(tab));
		// Connections added after the import appear only after a refresh.
		user.linkedinConnections.add(new String[] { "li-Kx4", "Ines", "Roth", "CTO at Fabrikam", "work", "+41445550134" });
		user.linkedinConnections.add(new String[] { "li-Pz7", "Omar", "Aziz", "", "mobile", "+41445550178" }); // no headline
		// The search stays applied across the refresh, so only a new connection that matches it
		// joins. Clearing the search shows all four.
		CreateConferenceTest.searchFor(contacts, "a");
		await(() -> "Ahmed Saleh".equals(names(tab)));
		shadowOf(contacts).clickMenuItem(LinkedinFragment.REFRESH);
		await(() -> "Ahmed Saleh, Omar Aziz".equals(names(tab)));
		CreateConferenceTest.searchFor(contacts, "");
		await(() -> tab.getListAdapter().getCount() == 4);
		check(tab, 0);
		check(tab, 0);
		// Row 0 is toggled on and off, and row 2 is the only one handed back.
		check(tab, 2);

		ListFragment signedOut = signOutTurned(LINKEDIN, LinkedinFragment.SIGN_OUT);
		await(() -> signedOut.getListAdapter().getCount() == 0);
		// After the sign-out the info box is back, and OK again reports that access is not
		// granted.
		assertEquals(View.VISIBLE, find(signedOut.getView(), "link_info_box").getVisibility());
		find(signedOut.getView(), "link_ok_btn").performClick();
		assertEquals("LinkedIn access has not been granted.", message());
		assertEquals("Ines Roth", done());
	}

	@Test
	public void storedContactsWithoutAccountOrNameAreListedAndSearched() throws Exception {
		user.linkedin = true;
		login();
		// Writes the file the LinkedIn tab reads, field by field as the loop comment lists. The
		// first record's name is "<NULL>", like the email and account of both records.
		DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("LinkedinContacts", 0));
		for (String name : new String[] { "<NULL>", "Nina Holm" }) { // id, name, email, account, phones, organizations
			// Ids and phones take the name's length, so the two records differ.
			out.writeUTF("li-" + name.length());
			out.writeUTF(name);
			out.writeUTF("<NULL>");
			out.writeUTF("<NULL>");
			out.writeInt(1);
			out.writeUTF("+4144555016" + name.length());
			out.writeUTF("work");
			out.writeInt(0);
		}
		out.close();
		ListFragment tab = openTab(LINKEDIN);
		// Both stored records are listed, including the one whose name is "<NULL>".
		await(() -> tab.getListAdapter().getCount() == 2);
		CreateConferenceTest.searchFor(contacts, "ni");
		// The search for "ni" leaves only the named contact, and the other record does not stop
		// the filter.
		await(() -> "Nina Holm".equals(names(tab)));
	}

	/** Checks the row at position as a tap on it does. */
	private static void check(final ListFragment tab, final int position) {
		ListView list = tab.getListView();
		// A row view is built for the position and handed to the click, so the list's item
		// listener gets a view for that row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Done on the phone book: the participants the conference then lists. */
	private String done() {
		// Menu item 1 is done. Its result is passed to CreateActivity by hand through
		// receiveResult, with the intent that opened the phone book.
		shadowOf(contacts).clickMenuItem(1);
		shadowOf(create).receiveResult(phoneBook,
				shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		idle();
		// The participants fragment is tagged with its title string.
		return names((ListFragment) create.getSupportFragmentManager().findFragmentByTag(create.getString(R.string.participants)));
	}

	private static String names(final ListFragment tab) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tab.getListAdapter().getCount(); i++) {
			names.append(i == 0 ? "" : ", ").append(((ConferenceParticipant) tab.getListAdapter().getItem(i)).getName());
		}
		return names.toString();
	}

	/** The phone book's options menu as its tab builds it. */
	private Menu menu() {
		Menu menu = new MenuBuilder(contacts);
		// onCreatePanelMenu lets the current tab add its items, so checks see the tab's own menu.
		contacts.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** The message of the next error or info box, which it closes. */
	private static String message() {
		// Progress dialogs are alert dialogs too and show while a task runs, so they are skipped.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dismissing the dialog makes the next call wait for a new one that is showing.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	private void login() {
		UserProxy proxy = UserProxy.instance(prefs());
		// An empty string is logon's success answer.
		assertEquals("", proxy.logon(user.email, user.password));
	}

	/** CreateActivity, its phone book menu item, then the tab; the tab's fragment. */
	private ListFragment openTab(final int tab) {
		if (contacts == null) {
			create = Robolectric.setupActivity(CreateActivity.class);
			shadowOf(create).clickMenuItem(ParticipantsFragment.CONTACTS_ID);
			phoneBook = shadowOf(create).getNextStartedActivityForResult().intent;
			shadowOf(create).getNextStartedActivity();
			// The phone book is built from the captured intent, and book is kept so turn can
			// recreate it.
			book = Robolectric.buildActivity(ContactsActivity.class, phoneBook).setup();
			contacts = book.get();
		}
		contacts.getSupportActionBar().setSelectedNavigationItem(tab);
		idle();
		// Each tab's fragment is tagged with the tab's title string.
		String tag = contacts.getString(tab == LINKEDIN ? R.string.linkedin : tab == PLAXO ? R.string.plaxo : R.string.salesforce);
		return (ListFragment) contacts.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The phone book turned while a task of the tab runs; the tab's new fragment. */
	private ListFragment turn(final int tab) {
		// Recreating the controller's activity simulates a turn of the device. contacts then
		// points at the new phone book.
		contacts = book.recreate().get();
		return openTab(tab);
	}

	/** Signs out of the tab, the phone book turned before the sign-out runs; the tab's new fragment. */
	private ListFragment signOutTurned(final int tab, final int signOut) {
		List<Runnable> held = new ArrayList<Runnable>();
		// The sign-out's task is held instead of run, so it runs only after the recreate, against
		// the new fragment.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		shadowOf(contacts).clickMenuItem(signOut);
		// Confirms the sign-out dialog.
		press(AlertDialog.BUTTON_POSITIVE);
		ListFragment turned = turn(tab);
		// The executor is reset before the held tasks run, so any tasks they start run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		return turned;
	}

	private static View find(final View view, final String id) {
		// Ids are looked up by name, so the tests can read layout ids as strings.
		return view.findViewById(view.getResources().getIdentifier(id, "id", "com.welmedex.android.roamingcaller"));
	}
}
