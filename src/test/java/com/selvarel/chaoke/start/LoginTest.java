/*
 * Exercises the sign-in screen against StubServer, an in-process server started with one account
 * before each test and stopped after it. signIn fills both fields, clicks, and polls until a toast
 * appears or the activity finishes. It returns the toast text, or null when no toast appeared. A
 * null result is expected on success, together with the stored session and the start of the menu.
 */
package com.selvarel.chaoke.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.chaoke.ui.UserLoginActivity;
import com.selvarel.trainingbox.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private StubServer stub;
	private UserLoginActivity login;

	@Before
	public void setUp() throws Exception {
		stub = StubServer.start();
		stub.addUser("amy@chaoke.test", "secret1");
		login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/** Types the name and password, presses sign-in and waits for the answer to be shown. */
	private String signIn(String name, String password) throws InterruptedException {
		// Resetting first makes each call report only its own toast, so one test can sign in
		// several times in a row.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.user_name)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.user_login).performClick();
		// Up to 500 rounds of 10 ms, about 5 s. The loop both sleeps and idles, because the answer
		// may only arrive after real time passes. It ends early on the first toast, or when the
		// screen finishes after a successful sign-in.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null && !login.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private String str(int id) {
		return login.getString(id);
	}

	@Test
	public void refusesBadInputBeforeAskingTheServer() throws Exception {
		// The cases are an empty name, an empty password, a name without @, and then a
		// three-character password with a valid e-mail. Each gives its own message.
		assertEquals(str(R.string.login_name), signIn("", "secret1"));
		assertEquals(str(R.string.login_password), signIn("amy@chaoke.test", ""));
		assertEquals(str(R.string.is_not_mail), signIn("amy", "secret1"));
		assertEquals(str(R.string.password_of_mail_error), signIn("amy@chaoke.test", "abc"));
	}

	@Test
	public void signsInStoresTheSessionAndOpensTheMenu() throws Exception {
		assertNull(signIn("amy@chaoke.test", "secret1"));
		SharedPreferences share = login.getSharedPreferences("chaoke", Context.MODE_PRIVATE);
		StubServer.User amy = stub.users.get("amy@chaoke.test");
		// The stored token and uid must equal the stub's account record, and the session must also
		// keep the e-mail and the shown name.
		assertEquals(amy.token, share.getString("auth_token", ""));
		assertEquals("amy@chaoke.test", share.getString("email", ""));
		assertEquals(String.valueOf(amy.uid), share.getString("uid", ""));
		assertEquals("amy", share.getString("showname", ""));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void showsTheServersErrorAndTheNetworkError() throws Exception {
		// For a wrong password the server's own message text is shown as it is. Once the stub has
		// stopped, the request fails and the screen shows its network error string instead.
		assertEquals("Wrong e-mail or password", signIn("amy@chaoke.test", "secret2"));
		stub.stop();
		assertEquals(str(R.string.main_menu_network_connection_exception),
				signIn("amy@chaoke.test", "secret1"));
	}
}
