package com.selvarel.chaoke.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.selvarel.chaoke.ui.MenuActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.AccountApi;
import stub.StubServer;

/** Starts the stub server for each test and signs a user in the way the login screen does. */
abstract class AccountTestBase {
	protected StubServer stub;
	protected AccountApi api;

	@Before
	public void startStub() throws Exception {
		stub = StubServer.start();
		api = AccountApi.of(stub);
		ShadowToast.reset();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("chaoke", Context.MODE_PRIVATE);
	}

	protected StubServer.User signIn(String email) {
		StubServer.User user = stub.addUser(email, "secret1");
		user.token = "token-" + user.uid;
		prefs().edit().putString("auth_token", user.token).putString("email", email)
				.putString("uid", String.valueOf(user.uid)).commit();
		return user;
	}

	/** Runs the main looper until the condition holds, for at most 5 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static void waitForToast() throws InterruptedException {
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	/** The home menu as the login screen opens it, with what it started on its own (Bluetooth) dropped. */
	protected static ActivityController<MenuActivity> menu() {
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class).setup();
		while (shadowOf(c.get()).getNextStartedActivity() != null) {
		}
		return c;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity that the given one started last, checked to be of the given class. */
	protected static Intent started(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
