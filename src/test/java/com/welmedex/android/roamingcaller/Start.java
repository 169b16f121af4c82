/*
 * Starts the three local servers, builds the launcher activity through Robolectric, and prints the
 * conference server's URL, the screen's title and the text of every visible text view in its
 * window. It then stops the servers. The single test asserts nothing, so it passes as long as
 * nothing throws.
 */
package com.welmedex.android.roamingcaller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ConferenceServer;
import server.PlaxoServer;
import server.SalesforceServer;

/**
 * Starts the app: the stand-in servers on this machine, then the launcher, PanatonActivity,
 * created by Robolectric; prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ConferenceServer server = ConferenceServer.start();
		PlaxoServer plaxo = PlaxoServer.start();
		SalesforceServer salesforce = SalesforceServer.start();
		// The servers are already running here, so any request made while setupActivity runs the
		// activity through create and resume has somewhere to go.
		Activity activity = Robolectric.setupActivity(PanatonActivity.class);
		System.out.println("Conference server stand-in at " + server.url());
		System.out.println("Screen of " + activity.getClass().getSimpleName() + ", titled \""
				+ activity.getTitle() + "\":");
		print(activity.getWindow().getDecorView(), "  ");
		server.stop();
		plaxo.stop();
		salesforce.stop();
	}

	private static void print(final View view, final String indent) {
		// The return comes before the recursion, so an INVISIBLE or GONE group hides all its
		// children too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": "
					+ ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The same indent is passed down, so the output is a flat, depth-first list rather
				// than a tree.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
