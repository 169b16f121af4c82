/*
 * Robolectric tests of three pieces: the time zone id a ScheduledConference derives from a UTC
 * offset at a start instant, a QuickAction popup's path from a tap to its listener, and the date
 * and time picker fragments that each change only their half of a Calendar. The zone checks show
 * that the lookup weighs the offset against daylight saving at the given instant, so one offset
 * maps to different zones across the year. The dialog test drives the real pickers through their
 * positive buttons, idling the main looper so fragment transactions and clicks complete.
 */
package com.welmedex.android.quickaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Instant;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.fragment.DateDialogFragment;
import com.welmedex.android.roamingcaller.fragment.TimeDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class QuickActionAndZonesTest {

	/** The zone ScheduledConference derives from a UTC offset at a start time, through TimeZones. */
	private static String zoneFor(int utcOffs, String instant) {
		// The constructor's other arguments are fixed. Only the offset in milliseconds and the
		// start's epoch milliseconds vary, and only getTimeZoneID is read.
		return new ScheduledConference(1, "c", Instant.parse(instant).toEpochMilli(), null, 0, utcOffs,
				false, false, false, false, 30).getTimeZoneID();
	}

	@Test
	public void zoneLookupFollowsDaylightSaving() {
		// +1 h: Dublin in summer time, Amsterdam in winter.
		assertEquals("Europe/Dublin", zoneFor(3600000, "2023-07-01T12:00:00Z"));
		assertEquals("Europe/Amsterdam", zoneFor(3600000, "2023-01-15T12:00:00Z"));
		// The spring-forward day: after 01:00 UTC Dublin is already on summer time.
		assertEquals("Europe/Dublin", zoneFor(3600000, "2023-03-26T12:00:00Z"));
		// At 00:30 UTC the one o'clock switch has not happened yet, so the +1 h offset still
		// matches a zone on standard time.
		assertEquals("Europe/Amsterdam", zoneFor(3600000, "2023-03-26T00:30:00Z"));
		// +11 h: Sydney's summer in January; in July the table's own rule puts Vladivostok on summer time.
		assertEquals("Australia/Sydney", zoneFor(39600000, "2023-01-15T12:00:00Z"));
		assertEquals("Asia/Vladivostok", zoneFor(39600000, "2023-07-01T12:00:00Z"));
		// -5 h, west of UTC: New York in winter.
		assertEquals("America/New_York", zoneFor(-18000000, "2023-01-15T12:00:00Z"));
	}

	@Test
	public void tapOnItemCallsListenerWithItsIdAndCloses() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Button anchor = new Button(activity);
		activity.setContentView(anchor);
		// Runs pending main-looper work so the anchor is attached before the popup is shown from
		// it.
		shadowOf(Looper.getMainLooper()).idle();

		QuickAction qa = new QuickAction(activity);
		qa.addActionItem(new ActionItem(11, "Edit", new ColorDrawable(0xff0000ff)));
		qa.addActionItem(new ActionItem(22, "Delete", new ColorDrawable(0xffff0000)));
		// Sentinels of -1 show whether the listener ran at all.
		final int[] got = { -1, -1 };
		final AtomicInteger dismissed = new AtomicInteger();
		qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				got[0] = pos;
				got[1] = actionId;
			}
		});
		qa.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				dismissed.incrementAndGet();
			}
		});
		qa.show(anchor);

		// QuickAction keeps its window private, so the test reaches it as the application's latest
		// popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.qa_tracks);
		// Items go into tracks in the order addActionItem is called, so child 1 is the second
		// item, with action id 22 and position 1.
		assertEquals("Delete", ((TextView) tracks.getChildAt(1).findViewById(R.id.qa_title)).getText().toString());
		tracks.getChildAt(1).performClick();

		assertEquals(1, got[0]);
		assertEquals(22, got[1]);
		// The click handler calls the listener and then dismisses the window, and that dismissal
		// fires the dismiss listener exactly once.
		assertFalse(popup.isShowing());
		assertEquals(1, dismissed.get());
	}

	@Test
	public void dateDialogSetsOnlyTheDateAndTimeDialogOnlyTheTime() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		final Calendar[] got = new Calendar[2];
		// The dialogs leave the seconds and milliseconds of this calendar as Calendar.getInstance
		// set them. Only fields that the assertions read matter.
		Calendar cal = Calendar.getInstance();
		cal.set(2024, Calendar.MAY, 10, 9, 45, 0);

		DateDialogFragment dfr = DateDialogFragment.newInstance(activity, R.string.ok, cal);
		dfr.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
			public void dateDialogFragmentDateSet(Calendar date) {
				got[0] = date;
			}
		});
		dfr.show(activity.getSupportFragmentManager(), DateDialogFragment.TAG);
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate moves the picker, and the positive button then fires onDateSet, which sets
		// only year, month and day.
		dd.updateDate(2025, Calendar.FEBRUARY, 3);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, got[0].get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.FEBRUARY, got[0].get(Calendar.MONTH));
		// Hour and minute stay 9 and 45 from the starting calendar, because DateDialogFragment
		// leaves the time of day untouched.
		assertEquals(9, got[0].get(Calendar.HOUR_OF_DAY));
		assertEquals(45, got[0].get(Calendar.MINUTE));

		TimeDialogFragment tfr = TimeDialogFragment.newInstance(activity, R.string.ok, cal);
		tfr.setTimeDialogFragmentListener(new TimeDialogFragment.TimeDialogFragmentListener() {
			public void dateDialogFragmentDateSet(Calendar date) {
				got[1] = date;
			}
		});
		tfr.show(activity.getSupportFragmentManager(), TimeDialogFragment.TAG);
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// onTimeSet also clears seconds and milliseconds, though only hour and minute are checked
		// here.
		td.updateTime(17, 5);
		td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(17, got[1].get(Calendar.HOUR_OF_DAY));
		assertEquals(5, got[1].get(Calendar.MINUTE));
		// The day and year chosen in the date dialog are still there, so the time dialog changed
		// only the time of day.
		assertEquals(3, got[1].get(Calendar.DAY_OF_MONTH));
		assertEquals(2025, got[1].get(Calendar.YEAR));
	}
}
