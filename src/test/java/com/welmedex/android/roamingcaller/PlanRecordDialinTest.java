/*
 * Covers the plan, purchase, name-recording and dial-in screens with an account that is created
 * and signed in on a ConferenceServer before each case. Server-side changes are made by editing
 * the server's User record or by routing a path to a fixed reply. A screen is then opened or
 * refreshed, and waitFor polls the main looper until its views show the result. Turns of a screen
 * happen inside synchronized (server), so the recreated instance is the one checked for the
 * replies. Expected texts are space-joined strings built by texts().
 */
package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welmedex.android.roamingcaller.Screens.await;
import static com.welmedex.android.roamingcaller.Screens.field;
import static com.welmedex.android.roamingcaller.Screens.idle;
import static com.welmedex.android.roamingcaller.Screens.message;
import static com.welmedex.android.roamingcaller.Screens.prefs;
import static com.welmedex.android.roamingcaller.Screens.press;
import static com.welmedex.android.roamingcaller.Screens.startSignedOut;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.paypal.android.MEP.PayPalActivity;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.GatewaysLoader;

import server.ConferenceServer;
import server.ConferenceServer.User;

@RunWith(RobolectricTestRunner.class)
public class PlanRecordDialinTest {

	/**
	 * Started for each case by signIn() and stopped by stop().
	 */
	private ConferenceServer server;
	private UserProxy user;

	/** An account made on the stand-in, then the sign-in the app does. */
	@Before
	public void signIn() throws Exception {
		server = startSignedOut();
		user = UserProxy.instance(prefs());
		assertEquals("", user.createUser("+4915112345678", "ann@example.com", "pw1", "Ann Lee"));
		// Clearing the preferences drops what createUser stored, so logon starts from empty
		// preferences.
		user.getPrefs().edit().clear().commit();
		assertEquals("", user.logon("ann@example.com", "pw1"));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void myPlanShowsTheStoredPlanAndRefreshFetchesPlanAndTrial() throws Exception {
		PlanActivity activity = Robolectric.setupActivity(PlanActivity.class);
		assertEquals(View.GONE, activity.findViewById(R.id.plan_start_box).getVisibility());
		// Before any refresh, the default plan shows 4 users, 1 conference and "No" for both
		// feature flags.
		assertEquals("4 1 No No", texts(activity, R.id.plan_max_user, R.id.plan_max_conf,
				R.id.plan_callback, R.id.plan_plaxo));

		// Meanwhile the account gets a plan on the server.
		User account = server.userByEmail("ann@example.com");
		account.isDefault = false;
		account.maxUsers = 25;
		account.maxConferences = 5;
		account.callback = account.plaxo = true;
		account.startTime = 1767225600000L;
		account.endTime = 4102444800000L;
		// Zeroing the trial limit first lets the check below prove that refresh fetched the trial
		// again.
		user.setTrialMaxUsers(0);
		shadowOf(activity).clickMenuItem(PlanActivity.REFRESH_ID);
		waitFor(() -> texts(activity, R.id.plan_max_user).equals("25"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.plan_end_box).getVisibility());
		// Dates are expected in this pattern, formatted in the default zone from the same
		// millisecond values set on the account.
		SimpleDateFormat fmt = new SimpleDateFormat("E, MMM dd yyyy HH:mm");
		assertEquals(fmt.format(new Date(account.startTime)) + " " + fmt.format(new Date(account.endTime))
				+ " 5 Yes Yes No", texts(activity, R.id.plan_start_date, R.id.plan_end_date,
				R.id.plan_max_conf, R.id.plan_callback, R.id.plan_plaxo, R.id.plan_skype));
		assertTrue(user.getTrialMaxUsers() > 0);

		shadowOf(activity).clickMenuItem(PlanActivity.BUY_ID);
		assertEquals(PlanBuyActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyAPlanCancelledAtPayPalOrFreeByAFullDiscountCode() throws Exception {
		PlanBuyActivity activity = Robolectric.setupActivity(PlanBuyActivity.class);
		Spinner plans = (Spinner) activity.findViewById(R.id.pb_plan);
		Spinner periods = (Spinner) activity.findViewById(R.id.pb_period);
		waitFor(() -> plans.getAdapter() != null);
		// The first plan is selected, two plans are offered, and period 1 reads "12 months -
		// $99.90".
		assertEquals("Basic 2 12 months - $99.90", plans.getSelectedItem() + " " + plans.getCount()
				+ " " + periods.getItemAtPosition(1));
		plans.setSelection(1);
		waitFor(() -> periods.getCount() == 3);
		assertEquals("25 Yes", texts(activity, R.id.pb_max_user, R.id.pb_plaxo));
		periods.setSelection(2);
		((EditText) activity.findViewById(R.id.pb_discount_code)).setText("SPRING10");
		activity.findViewById(R.id.pb_next_btn).performClick();
		LinearLayout pay = (LinearLayout) activity.findViewById(R.id.layoutSimplePayment);
		waitFor(() -> pay.getChildCount() == 1);
		// The amounts add up: 299.90 − 44.98 − 25.49 = 229.43.
		assertEquals("Business 12 month(s) subscription :  $299.90 $44.98 $-25.49 $229.43",
				texts(activity, R.id.pb_plan_name, R.id.pb_period_title, R.id.pb_period_price,
						R.id.pb_discount_value, R.id.pb_discount_code_value, R.id.pb_total_price));
		pay.getChildAt(0).performClick();
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		// PayPalActivity is built from the checkout intent and then left alone, so the result it
		// hands back reads as a cancelled transaction and the plan stays the default one.
		PayPalActivity paypal = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
		shadowOf(activity).receiveResult(checkout, shadowOf(paypal).getResultCode(),
				shadowOf(paypal).getResultIntent());
		assertEquals("The transaction has been cancelled.", texts(activity, R.id.pb_paypal_info));
		assertTrue(user.isDefault());

		PlanBuyActivity free = Robolectric.setupActivity(PlanBuyActivity.class);
		waitFor(() -> ((Spinner) free.findViewById(R.id.pb_plan)).getAdapter() != null);
		((EditText) free.findViewById(R.id.pb_discount_code)).setText("FREEPLAN");
		free.findViewById(R.id.pb_next_btn).performClick();
		waitFor(() -> texts(free, R.id.pb_total_price).length() > 0);
		// A code worth the whole price brings the total to $0.00, and the plan is granted without
		// payment, with 8 users, in the app and on the server.
		assertEquals("$-9.99 $0.00 You have 100% discount , you don't have to pay!", texts(free,
				R.id.pb_discount_code_value, R.id.pb_total_price, R.id.pb_paypal_info));
		assertFalse(user.isDefault());
		assertEquals(8, user.getMaxUsers());
		assertFalse(server.userByEmail("ann@example.com").isDefault);

		// Turned while the plans load, then while the order loads, the screen shown gets them.
		ActivityController<PlanBuyActivity> turned = Robolectric.buildActivity(PlanBuyActivity.class);
		// Setup and recreate both run while the lock is held, so the plans reply is checked on
		// turned.get(), the recreated instance.
		synchronized (server) {
			turned.setup().recreate();
		}
		waitFor(() -> ((Spinner) turned.get().findViewById(R.id.pb_plan)).getAdapter() != null);
		((Spinner) turned.get().findViewById(R.id.pb_period)).setSelection(1);
		// Ordering and turning also happen under the lock; the order reply must show on the
		// recreated screen and leave no dialog showing.
		synchronized (server) {
			turned.get().findViewById(R.id.pb_next_btn).performClick();
			turned.recreate();
		}
		waitFor(() -> texts(turned.get(), R.id.pb_total_price).length() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("12 month(s) subscription :  $99.90", texts(turned.get(), R.id.pb_period_title, R.id.pb_period_price));

		// After the password changed on the server, the order and then the plans show its error as text.
		PlanBuyActivity refused = Robolectric.setupActivity(PlanBuyActivity.class);
		waitFor(() -> ((Spinner) refused.findViewById(R.id.pb_plan)).getAdapter() != null);
		// The password is changed after the plans have loaded, so the order request is the first
		// to meet the sign-in error.
		server.userByEmail("ann@example.com").password = "changed";
		refused.findViewById(R.id.pb_next_btn).performClick();
		waitFor(() -> "Wrong email or password.".equals(message()));
		// The order's error dialog is kept so the wait below can tell the new screen's own error
		// dialog apart from it.
		AlertDialog ordered = ShadowAlertDialog.getLatestAlertDialog();
		PlanBuyActivity unloaded = Robolectric.setupActivity(PlanBuyActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ordered && "Wrong email or password.".equals(message()));
		// Next with no plans loaded must keep the flipper on its first page.
		unloaded.findViewById(R.id.pb_next_btn).performClick(); // with no plans to order
		assertEquals(0, ((ViewFlipper) unloaded.findViewById(R.id.purchaseViewFlipper)).getDisplayedChild());

		// A server with no plan on sale: the plans end in a message.
		server.route("/service", 1, exchange -> exchange.body("{\"total\":0,\"entry\":[]}", "application/json"));
		Robolectric.setupActivity(PlanBuyActivity.class);
		waitFor(() -> "No plans are on sale.".equals(message()));
	}

	@Test
	public void recordUploadPlayBackAndDeleteTheName() throws Exception {
		// Every media source is reported as 2000 ms long, so playback can run on the files written
		// below.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		RecordNameActivity activity = Robolectric.setupActivity(RecordNameActivity.class);
		Button record = (Button) activity.findViewById(R.id.rn_record_btn);
		Button play = (Button) activity.findViewById(R.id.rn_play_btn);

		record.performClick();
		assertEquals("Stop", record.getText().toString());
		// What the microphone gives, where the recorder writes it.
		byte[] voice = "#!AMR\n name".getBytes("UTF-8");
		try (FileOutputStream out = new FileOutputStream(
				new File(Environment.getExternalStorageDirectory(), "SampleCoRecordName.amr"))) {
			out.write(voice);
		}
		record.performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		options.findViewById(R.id.rno_save_btn).performClick();
		// Waits for the options dialog to close and the save thread to end before playing.
		waitFor(() -> !options.isShowing() && !thread(activity, "saveThread").isAlive());

		play.performClick();
		waitFor(() -> !thread(activity, "playThread").isAlive());
		assertEquals("Stop", play.getText().toString());
		// The played copy in the cache directory must match the recorded bytes exactly.
		File[] played = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("sampleco_record_name"));
		assertArrayEquals(voice, Files.readAllBytes(played[0].toPath()));
		play.performClick();
		assertEquals("Play", play.getText().toString());

		activity.findViewById(R.id.rn_clear_btn).performClick();
		// Confirming the dialog deletes the stored name.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !thread(activity, "deleteThread").isAlive());
		activity.finish(); // and a second visit
		// On a new visit there is no name to play, so the read error is shown and the button stays
		// at "Play".
		RecordNameActivity again = Robolectric.setupActivity(RecordNameActivity.class);
		Button replay = (Button) again.findViewById(R.id.rn_play_btn);
		replay.performClick();
		waitFor(() -> !thread(again, "playThread").isAlive());
		assertEquals("Can not read recorded name!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Play", replay.getText().toString());
	}

	@Test
	public void dialinChoosesTheDefaultGatewayAndCallsTheChosenOne() throws Exception {
		DialinActivity plain = Robolectric.setupActivity(DialinActivity.class);
		Spinner numbers = (Spinner) plain.findViewById(R.id.qco_number_spinner);
		waitFor(() -> numbers.getAdapter() != null);
		// Five gateway numbers; with the account's +49 number the German gateway is selected
		// first.
		assertEquals(5, numbers.getCount());
		// The caller's number is German: the German gateway is the default.
		assertEquals("Germany (+49) +493055501430", numbers.getSelectedItem().toString());
		// Position 1 dials "tel:+13105550141" through ACTION_CALL, and the screen finishes.
		numbers.setSelection(1);
		plain.findViewById(R.id.qco_dial_btn).performClick();
		Intent call = shadowOf(plain).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+13105550141", call.getDataString());
		assertTrue(plain.isFinishing());

		// A CallDetails extra with a name gives the title "Dial into Weekly".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialinActivity.class)
				.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails",
						new CallDetails("7", null, "Weekly", null, null, false, null));
		DialinActivity named = Robolectric.buildActivity(DialinActivity.class, intent).setup().get();
		assertEquals("Dial into Weekly", named.getSupportActionBar().getTitle());

		// From gateways none of which is the default, the first is chosen.
		server.route("/clicktodial/roamingcaller.php", 42, e -> {
			e.raw("num-gateways", 1);
			e.raw("gateway-county1", "Spain");
			e.raw("gateway-prefix1", "34");
			e.raw("gateway-numbers1", "+34915550144,+34935550145");
		});
		// Both the gateways file and the loader's static cache are cleared, so the next screen
		// loads the new reply instead of the earlier list.
		named.deleteFile("PanatonGateways");
		Field cached = GatewaysLoader.class.getDeclaredField("gateways"); // as in a new process
		cached.setAccessible(true);
		cached.set(null, null);
		DialinActivity none = Robolectric.setupActivity(DialinActivity.class);
		Spinner spanish = (Spinner) none.findViewById(R.id.qco_number_spinner);
		waitFor(() -> spanish.getAdapter() != null);
		assertEquals("Spain (+34) +34915550144", spanish.getSelectedItem().toString());
	}

	private static String texts(final Activity activity, final int... ids) {
		// Joins the views' texts with single spaces, e.g. "4 1 No No" for the four ids of the
		// first plan check.
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(text.length() > 0 ? " " : "").append(((TextView) activity.findViewById(id)).getText());
		}
		return text.toString();
	}

	private static Thread thread(final RecordNameActivity activity, final String name) {
		// Reads the activity's private thread field by name through Screens.field.
		return (Thread) field(activity, name);
	}

	/** Waits as the other screen tests do, then idles once more for what the finished work posted. */
	private static void waitFor(final BooleanSupplier condition) {
		await(condition);
		idle();
	}
}
