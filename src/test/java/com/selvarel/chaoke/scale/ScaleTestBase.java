/*
 * Gives the scale screen tests a shared setup and helpers. Each test starts signed in through the
 * chaoke preferences and seeds weighings into ScalesDataDB, keyed by their UTC seconds. It then
 * opens ElescalesActivity fully set up and reads back view texts and what the bar chart drew on a
 * Robolectric shadow canvas. record and label both go through day, so a seeded record and its
 * expected bar label always name the same local calendar day.
 */
package com.selvarel.chaoke.scale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.selvarel.chaoke.db.ScalesDataDB;
import com.selvarel.chaoke.ui.ElescalesActivity;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.UtcTime;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** A signed-in person 1.70 m tall aiming at 60 kg, and scale records seeded as the service stores them. */
abstract class ScaleTestBase {
	static final String EMAIL = "scale@user.example";
	Application app;

	@Before
	public void signIn() {
		app = RuntimeEnvironment.getApplication();
		// The screen reads email, user_height in cm and target_weight from these preferences.
		// commit writes them synchronously, so they are in place before any activity is built.
		app.getSharedPreferences("chaoke", Context.MODE_PRIVATE).edit().putString("email", EMAIL)
				.putString("user_height", "170").putString("target_weight", "60").commit();
		// Clearing here means getTextOfLatestToast only reports toasts raised during this test.
		ShadowToast.reset();
	}

	static Calendar day(int offset) {
		Calendar c = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over months and years, so -10 early in a month lands in the
		// previous month.
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c;
	}

	/** Stores a weighing made at 08:30 on the day offset days from today, the way BluetoothLeManyService does. */
	long record(int offset, float weight) {
		return record(offset, weight, EMAIL);
	}

	/** The same for the given user. */
	long record(int offset, float weight, String userid) {
		Calendar c = day(offset);
		// Calendar months start at 0, so UtcTime is given MONTH + 1. The seconds value is
		// returned, so tests can broadcast it as a dataid or turn it back into a date.
		long dataid = ConvertUTC.ConvertUTCSecs(new UtcTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), 8, 30, 0));
		new ScalesDataDB(app).insert(dataid, ConvertUTC.ConvertUTCTime(dataid).getStrDateyyyyMMddHms(), weight,
				"0A0B0C0D0E0F", "01", "C4:BE:84:00:00:07", userid);
		return dataid;
	}

	static ElescalesActivity open() {
		// setup() takes the activity through create, start, postCreate, resume and visible before
		// it is returned.
		return Robolectric.buildActivity(ElescalesActivity.class).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits (at most 10 s) until the needle has counted up to the weight shown. */
	static void waitForDial(Activity a, String weight) throws InterruptedException {
		// At most 200 rounds of 50 ms. Each idle runs the needle's posted steps. If the dial never
		// reaches the weight, the final assert reports the last value it showed.
		for (int i = 0; i < 200 && !weight.equals(text(a, R.id.weighttext)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(weight, text(a, R.id.weighttext));
	}

	/** Draws the bar chart and returns its canvas record. */
	static ShadowCanvas drawChart(Activity a) {
		android.view.View graph = a.findViewById(R.id.bargraph);
		// A fresh bitmap canvas, sized like the view, gets exactly one full draw. Each call
		// therefore records that draw alone.
		Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		return shadowOf(canvas);
	}

	/** The non-empty texts drawn on the chart, left to right. */
	static List<String> chartTexts(Activity a) {
		ShadowCanvas canvas = drawChart(a);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			String t = canvas.getDrawnTextEvent(i).text;
			// Empty texts are skipped, so only the labels and any tapped value are compared.
			if (!t.isEmpty()) {
				texts.add(t);
			}
		}
		return texts;
	}

	/** The bar label of the day offset days from today, "MM/dd". */
	static String label(int offset) {
		Calendar c = day(offset);
		// Zero-padded MM/dd: month 3, day 7 gives 03/07.
		return String.format("%02d/%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
}
