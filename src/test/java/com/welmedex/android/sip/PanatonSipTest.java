/*
 * Drives one PanatonSip object through a whole call under Robolectric: constructing it registers a
 * SIP profile, dial places a call that sends the PIN as DTMF, turns on the speakerphone and shows
 * an ongoing notification, and closeSipProfile ends the call and removes that notification. The
 * SIP listener callbacks are posted to the main looper, so the test idles that looper after each
 * action before asserting. A second run closes the profile before idling, to cover a call ended
 * while it still rings.
 */
package com.welmedex.android.sip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import com.welmedex.android.roamingcaller.R;

@RunWith(RobolectricTestRunner.class)
public class PanatonSipTest {

	@Test
	public void callOverInternetRegistersSendsPinAndShowsNotificationUntilClosed() {
		Application app = RuntimeEnvironment.getApplication();
		// ShadowLog keeps its entries across tests, so it is cleared first and the list below
		// holds only what this construction logs.
		ShadowLog.clear();
		PanatonSip sip = new PanatonSip(app, "4711", "Weekly sync");
		assertTrue(sip.isSipAvailable());
		// SipManager.open posts onRegistering and onRegistrationDone to the main handler, so
		// idling here runs both before the log is read.
		shadowOf(getMainLooper()).idle();
		List<String> said = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
			said.add(item.msg);
		}
		assertEquals("[Registering with SIP Server..., Ready]", said.toString());

		sip.dial();
		shadowOf(getMainLooper()).idle();
		// makeAudioCall stores every new call in a static, so getLastCall returns the call dial
		// just made; sendDtmf drops codes until the posted runnable sets inCall, so the digits
		// show the PIN was sent after establishment.
		SipAudioCall call = SipAudioCall.getLastCall();
		assertTrue(call.isInCall());
		assertEquals("4711", call.getSentDtmf());
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification shown = notifications.getNotification(23);
		assertNotNull(shown);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The notification's RemoteViews are inflated into a throwaway FrameLayout only so the
		// title text can be read back.
		TextView title = (TextView) shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.sip_title);
		assertEquals("Weekly sync", title.getText().toString());
		assertEquals("com.welmedex.android.roamingcaller.CallControllActivity",
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		sip.closeSipProfile();
		// endCall clears inCall at once but posts onCallEnded, so idling delivers the end before
		// the notification is checked.
		shadowOf(getMainLooper()).idle();
		assertFalse(call.isInCall());
		assertNull(notifications.getNotification(23));
		assertFalse(sip.isSipAvailable());

		// Closed while the call still rings: the call ends before it is established.
		sip = new PanatonSip(app, "4711", "Weekly sync");
		sip.dial();
		sip.closeSipProfile();
		// Without idling between dial and close, endCall finds inCall false and sets cancelled, so
		// the posted makeCall runnable returns early and the call never becomes established.
		shadowOf(getMainLooper()).idle();
		assertFalse(SipAudioCall.getLastCall().isInCall());
		assertNull(notifications.getNotification(23));
	}
}
