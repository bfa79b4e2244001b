package com.selvarel.chaoke.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.chaoke.ui.RegisterActivity;
import com.selvarel.chaoke.ui.UserLoginActivity;
import com.selvarel.trainingbox.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountTestBase {

	private RegisterActivity openFromLogin() {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		login.findViewById(R.id.user_regest).performClick();
		return Robolectric.buildActivity(RegisterActivity.class, started(login, RegisterActivity.class)).setup().get();
	}

	private String submit(RegisterActivity reg, String email, String password, String again)
			throws InterruptedException {
		ShadowToast.reset();
		((EditText) reg.findViewById(R.id.user_name)).setText(email);
		((EditText) reg.findViewById(R.id.password)).setText(password);
		((EditText) reg.findViewById(R.id.re_password)).setText(again);
		reg.findViewById(R.id.user_regist).performClick();
		waitForToast();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signsUpAndTheNewAccountSignsIn() throws Exception {
		RegisterActivity reg = openFromLogin();
		assertEquals(reg.getString(R.string.userinfo_welcome_chaoke),
				submit(reg, "bob@chaoke.test", "secret7", "secret7"));
		assertTrue(reg.isFinishing());
		assertEquals("secret7", stub.users.get("bob@chaoke.test").password);

		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		assertEquals("bob@chaoke.test", text(login, R.id.user_name));
		((EditText) login.findViewById(R.id.password)).setText("secret7");
		login.findViewById(R.id.user_login).performClick();
		waitFor(() -> !prefs().getString("auth_token", "").isEmpty());
		assertEquals(stub.users.get("bob@chaoke.test").token, prefs().getString("auth_token", ""));
		started(login, MenuActivity.class);
	}

	@Test
	public void refusesEachBadInputAndATakenAddress() throws Exception {
		stub.addUser("amy@chaoke.test", "secret1");
		RegisterActivity reg = openFromLogin();
		assertEquals(reg.getString(R.string.login_name_cannot_null), submit(reg, " ", "secret7", "secret7"));
		assertEquals(reg.getString(R.string.password_cannot_null), submit(reg, "bob@chaoke.test", "", "secret7"));
		assertEquals(reg.getString(R.string.next_password_cannot_null), submit(reg, "bob@chaoke.test", "secret7", ""));
		assertEquals(reg.getString(R.string.is_not_mail), submit(reg, "bob@mail", "secret7", "secret7"));
		assertEquals(reg.getString(R.string.password_error_length), submit(reg, "bob@chaoke.test", "abc", "abc"));
		assertEquals(reg.getString(R.string.password_error), submit(reg, "bob@chaoke.test", "secret7", "secret8"));
		assertEquals(1, stub.users.size());
		assertEquals(reg.getString(R.string.email_has_regist), submit(reg, "amy@chaoke.test", "secret7", "secret7"));
		assertFalse(reg.isFinishing());
	}
}
