package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.ReadSchedules;
import com.welmedex.j2me.utils.time.TimeZones;

import server.ConferenceServer;

/** Creating and scheduling conferences (issue 7) against the conference server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateConferenceTest {

	private ConferenceServer server;
	private UserProxy user;

	@Before
	public void signIn() throws Exception {
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = ConferenceServer.start();
		ConferenceServer.User account = new ConferenceServer.User();
		account.email = "ann@example.com";
		account.password = "secret";
		account.name = "Ann";
		account.phones.add("+15550001");
		account.pin = "4242";
		account.dialIn = "+18005550100";
		account.recording = true;
		account.sms = true;
		server.users.add(account);
		user = UserProxy.instance(prefs());
		assertEquals("", "" + orEmpty(user.logon("ann@example.com", "secret")));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void oneOffConference() throws Exception {
		CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
		tab(create, 1);
		tap(create, 901);
		assertEquals(create.getString(R.string.err_no_conf_name), dialogMessage());
		text(create, R.id.ScheduledConfDescription, "Budget review");
		tap(create, 901);
		assertEquals(create.getString(R.string.no_participants), dialogMessage());
	}

	// ---- helpers

	private static String orEmpty(final String s) {
		return s == null ? "" : s;
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tab(final SherlockFragmentActivity activity, final int index) {
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
	}

	/** Taps an action bar item that the screen shows. */
	private static void tap(final Activity activity, final int id) {
		idle();
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item " + id, item);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static void text(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		return msg;
	}

	/** Waits for a background task to finish, running the main looper meanwhile. */
	private static void await(final Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
}
