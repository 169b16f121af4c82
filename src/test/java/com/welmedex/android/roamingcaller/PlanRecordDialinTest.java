package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.UserProxy;

import server.ConferenceServer;

@RunWith(RobolectricTestRunner.class)
public class PlanRecordDialinTest {

	private ConferenceServer server;
	private UserProxy user;

	/** An account made on the stand-in, then the sign-in the app does. */
	@Before
	public void signIn() throws Exception {
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = ConferenceServer.start();
		user = UserProxy.instance(RuntimeEnvironment.getApplication()
				.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		assertEquals("", user.createUser("+4915112345678", "ann@example.com", "pw1", "Ann Lee"));
		user.getPrefs().edit().clear().commit();
		assertEquals("", user.logon("ann@example.com", "pw1"));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void recordUploadPlayBackAndDeleteTheName() throws Exception {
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
		waitFor(() -> !options.isShowing() && !thread(activity, "saveThread").isAlive());

		play.performClick();
		waitFor(() -> !thread(activity, "playThread").isAlive());
		assertEquals("Stop", play.getText().toString());
		File[] played = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("sampleco_record_name"));
		assertArrayEquals(voice, Files.readAllBytes(played[0].toPath()));
		play.performClick();
		assertEquals("Play", play.getText().toString());

		activity.findViewById(R.id.rn_clear_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !thread(activity, "deleteThread").isAlive());
		play.performClick();
		waitFor(() -> !thread(activity, "playThread").isAlive());
		assertEquals("Can not read recorded name!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Play", play.getText().toString());
	}

	@Test
	public void dialinChoosesTheDefaultGatewayAndCallsTheChosenOne() throws Exception {
		DialinActivity plain = Robolectric.setupActivity(DialinActivity.class);
		Spinner numbers = (Spinner) plain.findViewById(R.id.qco_number_spinner);
		waitFor(() -> numbers.getAdapter() != null);
		assertEquals(5, numbers.getCount());
		// The caller's number is German: the German gateway is the default.
		assertEquals("Germany (+49) +493055501430", numbers.getSelectedItem().toString());
		numbers.setSelection(1);
		plain.findViewById(R.id.qco_dial_btn).performClick();
		Intent call = shadowOf(plain).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+13105550141", call.getDataString());
		assertTrue(plain.isFinishing());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialinActivity.class)
				.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails",
						new CallDetails("7", null, "Weekly", null, null, false, null));
		DialinActivity named = Robolectric.buildActivity(DialinActivity.class, intent).setup().get();
		assertEquals("Dial into Weekly", named.getSupportActionBar().getTitle());
	}

	private static Thread thread(final Object activity, final String name) throws Exception {
		Field field = RecordNameActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Thread) field.get(activity);
	}

	/** Idles the main looper until the condition holds, for up to ten seconds. */
	static void waitFor(final Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean done = condition.call();
			shadowOf(Looper.getMainLooper()).idle();
			if (done) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
