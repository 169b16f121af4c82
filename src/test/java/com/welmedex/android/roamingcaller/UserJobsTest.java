package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.welmedex.android.model.UserProxy;

import server.ConferenceServer;
import server.ConferenceServer.User;

/** The jobs of sign in, sign up, the home list, sign out, profile and settings, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	private ConferenceServer server;

	@Before
	public void start() throws Exception {
		java.lang.reflect.Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = ConferenceServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signInOpensHomeOrShowsTheError() {
		account("ann@example.com", "secret", "+15550001", "+15550002");
		PanatonActivity welcome = Robolectric.setupActivity(PanatonActivity.class);
		welcome.findViewById(R.id.wBtnSignin).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();

		type(signin, R.id.LoginEmail, "ann@example.com");
		type(signin, R.id.LoginPassword, "wrong");
		signin.findViewById(R.id.BtnSignIn).performClick();
		assertEquals("Wrong email or password.", awaitDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(signin, R.id.LoginPassword, "secret");
		signin.findViewById(R.id.BtnSignIn).performClick();
		assertTrue(awaitDialog().contains("The system will use +15550001,"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(HomeActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Ann", prefs().getString("Name", null));

		signin.findViewById(R.id.LinkForgot).performClick();
		Intent forgot = shadowOf(signin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertTrue(forgot.getDataString().endsWith("/forgotpass.jsp"));
	}

	// ------------------------------------------------------------------ helpers

	private User account(final String email, final String password, final String... phones) {
		User user = new User();
		user.email = email;
		user.password = password;
		user.name = email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@'));
		user.pin = server.newPin();
		user.dialIn = "18005550100";
		user.endTime = System.currentTimeMillis() + 86400000L;
		for (String phone : phones) {
			user.phones.add(phone);
		}
		server.users.add(user);
		return user;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
	}

	private static void type(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void press(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a new alert dialog and returns its message. */
	private static String awaitDialog() {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Runs the main looper until the condition holds (the app's work runs on other threads). */
	private static void await(final BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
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
}
