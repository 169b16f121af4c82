package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welmedex.android.model.ConferenceParticipant.Addon;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.AddonContactLoader;

import server.ConferenceServer;

/**
 * The Plaxo, Salesforce and LinkedIn tabs of the phone book, reached from CreateActivity, against
 * the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AddonContactsTest {

	private static final int LINKEDIN = 2, PLAXO = 3, SFORCE = 4;

	private ConferenceServer server;
	private ConferenceServer.User user;
	private CreateActivity create;
	private ContactsActivity contacts;

	@Before
	public void signIn() throws Exception {
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		for (Addon addon : Addon.values()) {
			AddonContactLoader.clear(addon);
		}
		server = ConferenceServer.start();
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
	public void withoutTheAddOnEachTabOffersMyPlan() {
		login();
		for (int tab : new int[] { LINKEDIN, PLAXO, SFORCE }) {
			View view = openTab(tab).getView();
			String prefix = tab == LINKEDIN ? "link" : tab == PLAXO ? "plaxo" : "sforce";
			assertEquals(View.GONE, find(view, prefix + "_info_box").getVisibility());
			assertEquals(View.VISIBLE, find(view, prefix + "_upgrade_box").getVisibility());
			find(view, prefix + "_upgrade_btn").performClick();
			assertEquals("com.welmedex.android.roamingcaller.PlanActivity",
					shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		}
	}

	private void login() {
		UserProxy proxy = UserProxy.instance(RuntimeEnvironment.getApplication()
				.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		assertEquals("", proxy.logon(user.email, user.password));
	}

	/** CreateActivity, its phone book menu item, then the tab; the tab's fragment. */
	private ListFragment openTab(final int tab) {
		if (contacts == null) {
			create = Robolectric.setupActivity(CreateActivity.class);
			shadowOf(create).clickMenuItem(11);
			Intent intent = shadowOf(create).getNextStartedActivityForResult().intent;
			contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		}
		contacts.getSupportActionBar().setSelectedNavigationItem(tab);
		idle();
		String tag = contacts.getString(tab == LINKEDIN ? R.string.linkedin : tab == PLAXO ? R.string.plaxo : R.string.salesforce);
		return (ListFragment) contacts.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static View find(final View view, final String id) {
		return view.findViewById(view.getResources().getIdentifier(id, "id", "com.welmedex.android.roamingcaller"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, while background tasks run. */
	private static void await(final BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
}
