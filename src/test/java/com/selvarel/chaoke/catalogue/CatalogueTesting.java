/*
 * Shared base for the catalogue tests. Before each test it starts a StubServer with one user and
 * stores that user's token, email and uid in the app's "chaoke" preferences; after each test it
 * stops the server. The static helpers let tests wait on work that finishes off the main thread,
 * read the rows of a list, trigger the next page load and collect started activities in order.
 */
package com.selvarel.chaoke.catalogue;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** A stub server with one signed-in account, and waiting for what the screens load. */
public abstract class CatalogueTesting {
	/**
	 * The same token is given to the stub's user and stored as the app's sign-in, so requests
	 * carry one the stub accepts. DetailTest shows that other tokens are refused.
	 */
	static final String TOKEN = "token-of-cat";
	/**
	 * These are the URLs the tests expect on the intents the screens start: the first food group,
	 * the first cuisine, and the details of one food and one dish.
	 */
	static final String GROUP_STAPLES = "http://www.foodapp.example/api/foods/groups/1";
	static final String CUISINE_SICHUAN = "http://www.foodservice.example/api/foods/cuisines/groups/1";
	static final String RICE = "http://www.fitness-api.example/api/foods/1";
	static final String MAPO_TOFU = "http://www.fitness-api.example/api/foods/cuisines/101";
	StubServer stub;

	@Before
	public void startStub() throws Exception {
		stub = StubServer.start();
		StubServer.User user = stub.addUser("cat@mail.example", "secret1");
		user.token = TOKEN;
		// commit writes the preferences synchronously, so they are in place before any screen is
		// built in the test.
		RuntimeEnvironment.getApplication().getSharedPreferences("chaoke", Context.MODE_PRIVATE).edit()
				.putString("auth_token", TOKEN).putString("email", user.email)
				.putString("uid", user.uid + "").commit();
		// Clearing recorded toasts means toast() only sees toasts raised during this test.
		ShadowToast.reset();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	static void idle() {
		// Advances the main looper's clock by 20 ms and runs whatever falls due in that window,
		// including delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Lets the main thread run until the condition holds (at most about ten seconds). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 10 ms of real time so background threads can progress, then idles the
		// looper so their posted results run. The final assert fails the test if the condition
		// still does not hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static String toast() throws InterruptedException {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The text of view textId in each row of the list (footers have none). */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A fresh row is built for each position with a null convertView, so rows off screen
			// are read too. A null adapter yields an empty list.
			View row = adapter.getView(i, null, list);
			if (row.findViewById(textId) != null) {
				texts.add(((TextView) row.findViewById(textId)).getText().toString());
			}
		}
		return texts;
	}

	/** Scrolls the list to its last row and lets it come to rest, as a user's fling does. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		idle();
		((AbsListView.OnScrollListener) list.getContext()).onScrollStateChanged(list,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static Intent nextStarted() {
		// Removes and returns the oldest activity start the application has recorded, or null when
		// none is left, so repeated calls walk through the starts in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
