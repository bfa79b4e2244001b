package com.selvarel.chaoke.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import com.selvarel.chaoke.ui.AboutChaokeActivity;
import com.selvarel.chaoke.ui.FeedbackActivity;
import com.selvarel.chaoke.ui.MainActivity;
import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.trainingbox.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AccountTestBase {

	private Intent fromMenu(int item, Class<?> screen) {
		MenuActivity m = menu().get();
		m.findViewById(item).performClick();
		return started(m, screen);
	}

	private String send(FeedbackActivity f, String content) throws InterruptedException {
		ShadowToast.reset();
		((EditText) f.findViewById(R.id.name)).setText(content);
		f.findViewById(R.id.savebutton).performClick();
		waitForToast();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedbackIsSentKeptAndTheScreenCloses() throws Exception {
		StubServer.User amy = signIn("amy@chaoke.test");
		Intent intent = fromMenu(R.id.tv_feedback, FeedbackActivity.class);
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		assertEquals(f.getString(R.string.submiting_feedback_success), send(f, "Please add a step counter"));
		assertTrue(f.isFinishing());
		assertEquals(1, api.feedback.size());
		assertEquals("Please add a step counter", api.feedback.get(0).get("content"));
		assertEquals(String.valueOf(amy.uid), api.feedback.get(0).get("user_id"));
	}

	@Test
	public void feedbackRefusesEmptyTextAndShowsTheServersError() throws Exception {
		StubServer.User amy = signIn("amy@chaoke.test");
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(f.getString(R.string.feedback_cannot_null), send(f, "   "));
		amy.token = "expired";
		assertEquals("Please sign in first", send(f, "Hello"));
		assertFalse(f.isFinishing());
		assertTrue(api.feedback.isEmpty());
	}

	@Test
	public void aboutOpensAndReturns() {
		signIn("amy@chaoke.test");
		Intent intent = fromMenu(R.id.about_chaoke, AboutChaokeActivity.class);
		AboutChaokeActivity a = Robolectric.buildActivity(AboutChaokeActivity.class, intent).setup().get();
		assertEquals(a.getString(R.string.introduce), text(a, R.id.tv3));
		a.findViewById(R.id.return_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void fontSampleShowsItsThreeTextsInTheirFonts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("系统默认字体", text(a, R.id.tv_id));
		assertEquals("昆仑细圆_bak_999", text(a, R.id.textView1));
		assertEquals("张海山锐线体简", text(a, R.id.textView2));
		Typeface kunlun = ((TextView) a.findViewById(R.id.textView1)).getTypeface();
		Typeface zhs = ((TextView) a.findViewById(R.id.textView2)).getTypeface();
		assertNotNull(kunlun);
		assertNotEquals(kunlun, zhs);
		assertNotEquals(((TextView) a.findViewById(R.id.tv_id)).getTypeface(), kunlun);
	}
}
