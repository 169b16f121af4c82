package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.android.internal.view.menu.MenuBuilder;
import com.welmedex.android.model.UserProxy;

import server.ConferenceServer;

/**
 * What the screen tests share: a fresh start, the main looper, alert dialogs, menus, QuickActions and pushes.
 * Where a helper takes a step, the main looper's clock moves on by it at each idle; elsewhere it stays.
 */
final class Screens {

	private Screens() {
	}

	/** Forgets the signed-in user, which UserProxy keeps statically. */
	static void signOut() throws Exception {
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Signs out and starts the conference server stand-in. */
	static ConferenceServer startSignedOut() throws Exception {
		signOut();
		return ConferenceServer.start();
	}

	/** The value of an object's own field, private or not. */
	static Object field(final Object owner, final String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
	}

	static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void idle() {
		idle(Duration.ZERO);
	}

	static void idle(final Duration step) {
		if (step.isZero()) {
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			shadowOf(Looper.getMainLooper()).idleFor(step);
		}
	}

	static void await(final BooleanSupplier condition) {
		await(Duration.ZERO, condition);
	}

	/** Idles the main looper until the condition holds, for up to 15 s (the app's work runs on other threads). */
	static void await(final Duration step, final BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle(step);
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static void press(final int button) {
		press(Duration.ZERO, button);
	}

	/** Presses a button of the latest alert dialog. */
	static void press(final Duration step, final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(step);
	}

	/** The message of the latest alert dialog. */
	static String message() {
		TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}

	static void menu(final Activity activity, final Object... keys) {
		menu(Duration.ZERO, activity, keys);
	}

	/** Picks the visible item of the activity's options menu whose id or title each key is. */
	static void menu(final Duration step, final Activity activity, final Object... keys) {
		idle(step);
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			boolean match = item.isVisible();
			for (Object key : keys) {
				match &= key.equals(item.getItemId()) || key.equals(String.valueOf(item.getTitle()));
			}
			if (match) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				idle(step);
				return;
			}
		}
		throw new AssertionError("no menu item " + Arrays.asList(keys));
	}

	static void quick(final ListView list, final int row, final String action) {
		quick(Duration.ZERO, list, row, action);
	}

	/** Taps a row of the list and the action of its QuickAction popup. */
	static void quick(final Duration step, final ListView list, final int row, final String action) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		choose(step, action);
	}

	/** Taps the action of the latest QuickAction popup; returns the titles it offered. */
	static List<String> choose(final Duration step, final String action) {
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.qa_tracks);
		List<String> titles = new ArrayList<String>();
		View chosen = null;
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView) items.getChildAt(i).findViewById(R.id.qa_title)).getText().toString());
			chosen = titles.get(i).equals(action) ? items.getChildAt(i) : chosen;
		}
		assertNotNull("no action " + action, chosen);
		chosen.performClick();
		idle(step);
		return titles;
	}

	/** Runs the GCM intents that the app's receiver handed to its GCMIntentService. */
	static void runPushService() {
		idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		}
		idle();
	}
}
