/*
 * Checks the welcome screen, PanatonActivity, for a signed-out and a signed-in account. Its
 * buttons start sign-in and sign-up, the join button's PIN dialog refuses an empty PIN, and the
 * share action carries the share text. Stored credentials send it straight to Home.
 * Screens.signOut runs before each case so the welcome buttons are shown.
 */
package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welmedex.android.roamingcaller.Screens.field;
import static com.welmedex.android.roamingcaller.Screens.idle;
import static com.welmedex.android.roamingcaller.Screens.prefs;

import java.lang.reflect.Method;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.welmedex.android.model.UserProxy;

@RunWith(RobolectricTestRunner.class)
public class PanatonActivityTest {

	@Before
	public void signOut() throws Exception {
		// Clears the stored sign-in, so the screen shows its buttons instead of forwarding.
		Screens.signOut();
	}

	@Test
	public void signedOutShowsWelcomeAndStartsSigninAndSignup() {
		PanatonActivity activity = Robolectric.setupActivity(PanatonActivity.class);

		Button signin = (Button) activity.findViewById(R.id.wBtnSignin);
		assertNotNull(activity.findViewById(R.id.wBtnJoin));
		signin.performClick();
		// Each click is checked at once, because getNextStartedActivity removes the intent it
		// returns.
		assertEquals(SigninActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.wBtnSignup).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pinDialogRefusesAnEmptyPinAndShareCarriesText() throws Exception {
		PanatonActivity activity = Robolectric.setupActivity(PanatonActivity.class);

		activity.findViewById(R.id.wBtnJoin).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dep_text)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.err_no_pin), ShadowToast.getTextOfLatestToast());

		// A fresh MenuBuilder is filled by onCreateOptionsMenu to reach the share item's action
		// provider, whose mProvider field holds the ShareActionProvider.
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		Object provider = menu.findItem(R.id.menu_item_share_action_provider).getActionProvider();
		ShareActionProvider share = (ShareActionProvider) field(provider, "mProvider");
		// ActivityChooserModel's get and getIntent aren't public, so they are called by
		// reflection; get, keyed by the provider's history file name, returns the model holding
		// the share intent.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getDeclaredMethod("get", Context.class, String.class);
		Method getIntent = model.getDeclaredMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		Intent shared = (Intent) getIntent.invoke(
				get.invoke(null, activity, field(share, "mShareHistoryFileName")));
		assertEquals(activity.getString(R.string.share_text), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void signedInForwardsToHome() {
		UserProxy user = UserProxy.instance(prefs());
		// An own number and a password in the preferences are enough for the screen to forward to
		// Home and finish.
		user.setOwnNumber("15550001");
		user.setPassword("secret");
		PanatonActivity activity = Robolectric.setupActivity(PanatonActivity.class);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.welmedex.android.roamingcaller.HomeActivity", next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
