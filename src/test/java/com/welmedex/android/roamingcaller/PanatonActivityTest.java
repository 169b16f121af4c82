package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.welmedex.android.model.UserProxy;

@RunWith(RobolectricTestRunner.class)
public class PanatonActivityTest {

	@Before
	public void signOut() throws Exception {
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void signedOutShowsWelcomeAndStartsSigninAndSignup() {
		PanatonActivity activity = Robolectric.setupActivity(PanatonActivity.class);

		Button signin = (Button) activity.findViewById(R.id.wBtnSignin);
		assertNotNull(activity.findViewById(R.id.wBtnJoin));
		signin.performClick();
		assertEquals(SigninClass.SIGNIN, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.wBtnSignup).performClick();
		assertEquals(SigninClass.SIGNUP, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInForwardsToHome() {
		UserProxy user = UserProxy.instance(RuntimeEnvironment.getApplication()
				.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		user.setOwnNumber("15550001");
		user.setPassword("secret");
		PanatonActivity activity = Robolectric.setupActivity(PanatonActivity.class);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.welmedex.android.roamingcaller.HomeActivity", next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private static final class SigninClass {
		static final String SIGNIN = "com.welmedex.android.roamingcaller.SigninActivity";
		static final String SIGNUP = "com.welmedex.android.roamingcaller.SignupActivity";
	}
}
