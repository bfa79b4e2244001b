/*
 * Checks where the splash screen leads, which depends on whether an auth_token is stored, and
 * where the welcome screen's two buttons go. splashEndsIn seeds the token and launches
 * LoadActivity with the package's launch intent. It then moves the main looper's clock forward by
 * 600 ms, so a delayed start has run before the next started activity is read.
 */
package com.selvarel.chaoke.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selvarel.chaoke.ui.LoadActivity;
import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.chaoke.ui.UserLoginActivity;
import com.selvarel.chaoke.ui.WelcomeActivity;
import com.selvarel.trainingbox.ui.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Intent splashEndsIn(String authToken) {
		Application app = RuntimeEnvironment.getApplication();
		// A null token leaves the preference unset, so the splash finds no stored token at all
		// rather than an empty one.
		if (authToken != null) {
			app.getSharedPreferences("chaoke", Context.MODE_PRIVATE).edit().putString("auth_token", authToken).commit();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LoadActivity load = Robolectric.buildActivity(LoadActivity.class, launch).setup().get();
		// idleFor moves the looper's clock forward and runs tasks posted with delays up to 600 ms.
		// If the splash waited longer, this would return null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return shadowOf(load).getNextStartedActivity();
	}

	@Test
	public void splashOpensWelcomeWithoutToken() {
		assertEquals(WelcomeActivity.class.getName(), splashEndsIn(null).getComponent().getClassName());
	}

	@Test
	public void splashOpensMenuWithToken() {
		assertEquals(MenuActivity.class.getName(), splashEndsIn("token-1").getComponent().getClassName());
	}

	@Test
	public void welcomeOpensLoginAndShop() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.wel_user_login).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// The second button starts an ACTION_VIEW intent for a web address, not an activity in
		// this app.
		welcome.findViewById(R.id.wel_user_regist).performClick();
		Intent shop = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example/", shop.getDataString());
	}
}
