package com.selvarel.chaoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * The README's start command: starts the app from its launcher intent under Robolectric, against the
 * stub server, the way a phone would, and prints each screen it reaches with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer stub = StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		while (screen != null) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			StringBuilder texts = new StringBuilder();
			collect(screen.getWindow().getDecorView(), texts);
			System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		stub.stop();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  text: ").append(((TextView) view).getText());
		} else if (view.isClickable() && view.getId() != View.NO_ID) {
			texts.append("\n  button: ").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
