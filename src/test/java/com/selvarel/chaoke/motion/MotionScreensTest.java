/*
 * Drives the dumbbell and rope-skip screens under Robolectric and checks what they show and send.
 * Records are stored and device broadcasts are faked through the base class helpers, then tiles,
 * text views, toasts, link images and sent broadcasts are read back. Each test seeds the database
 * before building its activity, because the screens load the day's records at setup. That loading
 * runs off the main thread, so values are waited for with await before the exact assertions.
 */
package com.selvarel.chaoke.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.selvarel.chaoke.ui.DumbbellActivity;
import com.selvarel.chaoke.ui.RopeskipActivity;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.trainingbox.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The dumbbell and skipping-rope screens: day totals, days, tiles, live device data, link and music. */
@RunWith(RobolectricTestRunner.class)
public class MotionScreensTest extends MotionTestBase {

	/**
	 * Idling the main looper after the click lets the toasts, text changes and started activities
	 * posted by the click handler show up before the next assertion.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** How far round the calorie ring is drawn, in degrees (100 steps of the 500 kcal goal make 360). */
	private static float ring(Activity a) {
		// The ring view is drawn into a 200 by 200 off-screen bitmap, where Robolectric's shadow
		// canvas records every arc drawn; the last recorded arc is the one measured, so the
		// progress arc has to be drawn last.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		a.findViewById(R.id.tasks_view).draw(canvas);
		return shadowOf(canvas).getDrawnArc(shadowOf(canvas).getArcPaintHistoryCount() - 1).sweepAngle;
	}

	@Test
	public void dumbbellShowsTodaysRecordsFollowsTheDeviceAndOpensMusic() throws Exception {
		// Binding code "32" is what the screen sends as the derivceid extra of its request
		// broadcast, checked a few lines down.
		bind("dumbbell", "32");
		long id = dataid(0);
		// The stored set is 40 lifts over 600 s for 29 kcal; the time tile then reads 10, so
		// seconds appear as whole minutes (600 / 60).
		dumbbell(id, EMAIL, 40, 600, 29);
		DumbbellActivity a = Robolectric.buildActivity(DumbbellActivity.class).setup().get();
		// Today's records load on another thread, so the heat tile is polled until it fills before
		// anything else is read.
		await(() -> "29".equals(tile(a, R.id.mdb_heat)));
		assertEquals("29", tile(a, R.id.mdb_heat));
		assertEquals("40", tile(a, R.id.mdb_count));
		assertEquals("10", tile(a, R.id.mdb_time));
		// Integer division keeps the ring in whole 5 kcal steps: 29 / 5 = 5 steps, and 360 × 5 /
		// 100 = 18 degrees.
		assertEquals(360f * (29 / 5) / 100, ring(a), 0.01f); // steps of 5 kcal
		assertEquals(str(R.string.today), text(a, R.id.daytext));
		assertEquals(32, sent("selvarel.chaoke.connection.USERREQUEST").getIntExtra("derivceid", 0));

		// The connection broadcast for this device kind is what turns the link button to the
		// linked icon.
		broadcast("selvarel.chaoke.connection.dumbbell");
		assertEquals(R.drawable.link_icon, image(a, R.id.link_btn));
		// the service stores a set of 6 lifts, then announces it
		dumbbell(id + 900, EMAIL, 6, 60, 4);
		// The set is saved and also announced. The big number shows only the live count of 6,
		// while the tiles add the stored set to the day: 40 + 6 = 46 lifts and 29 + 4 = 33 kcal.
		live("dumbbell", id + 900, 6, 60, 4);
		awaitText(a, R.id.tv_num, "6");
		assertEquals("46", tile(a, R.id.mdb_count));
		assertEquals("33", tile(a, R.id.mdb_heat));

		click(a, R.id.music_btn);
		// The music button starts an intent whose selector carries the app-music category rather
		// than a fixed player.
		assertTrue(shadowOf(a).getNextStartedActivity().getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
	}

	@Test
	public void ropeShowsTodaysRecordsAndLiveJumps() throws Exception {
		long id = dataid(0);
		// 300 jumps over 120 s for 49 kcal give a time tile of 2 (120 / 60) and a ring of 9 steps,
		// 360 × 9 / 100 = 32.4 degrees.
		rope(id, 300, 120, 49);
		RopeskipActivity a = Robolectric.buildActivity(RopeskipActivity.class).setup().get();
		await(() -> "49".equals(tile(a, R.id.mdb_heat)));
		assertEquals("300", tile(a, R.id.mdb_count));
		assertEquals("2", tile(a, R.id.mdb_time));
		assertEquals(360f * (49 / 5) / 100, ring(a), 0.01f); // steps of 5 kcal
		assertEquals(str(R.string.skipping), text(a, R.id.titleview));

		rope(id + 600, 8, 5, 1);
		live("ropeskip", id + 600, 8, 5, 1);
		awaitText(a, R.id.tv_num, "8");
		// The live session's 8 jumps are added to the stored 300.
		assertEquals("308", tile(a, R.id.mdb_count));
	}

	@Test
	public void arrowsStepBackThroughDaysStopAtTodayAndTilesSwitchTheNumber() throws Exception {
		// Yesterday holds two records, but only the signed-in user's counts, so the other user's
		// 99s must never appear. A third record sits three days back, and nothing is stored for
		// two days ago.
		dumbbell(dataid(-1), EMAIL, 30, 300, 20);
		dumbbell(dataid(-1) + 60, "someone@mail.example", 99, 999, 99);
		dumbbell(dataid(0) - 86400 * 3, EMAIL, 5, 5, 5);
		DumbbellActivity a = Robolectric.buildActivity(DumbbellActivity.class).setup().get();
		// Today has no record, so the screen toasts at setup.
		assertTrue(ShadowToast.showedToast(str(R.string.have_no_today_data)));

		// Going forward from today is refused with a toast, and the day stays on today.
		click(a, R.id.right_btn);
		assertEquals(str(R.string.is_first_day), ShadowToast.getTextOfLatestToast());
		assertEquals(str(R.string.today), text(a, R.id.daytext));

		click(a, R.id.left_btn);
		assertEquals(str(R.string.yesterday), text(a, R.id.daytext));
		await(() -> "20".equals(tile(a, R.id.mdb_heat)));
		assertEquals("30", tile(a, R.id.mdb_count));
		// The count tile is selected when a day loads, so the big number starts as the count.
		assertEquals("30", text(a, R.id.tv_num));
		click(a, R.id.mdb_heat);
		assertEquals("20", text(a, R.id.tv_num));
		assertEquals(str(R.string.calorie), text(a, R.id.tv_c_unit));
		click(a, R.id.mdb_time);
		// 300 s on the time tile is shown as 00:05:00 in the big number.
		assertEquals("00:05:00", text(a, R.id.tv_num));
		click(a, R.id.mdb_count);
		assertEquals("30", text(a, R.id.tv_num));

		// The reset makes sure the toast checked below comes from the next click and not from an
		// earlier one.
		ShadowToast.reset();
		click(a, R.id.left_btn);
		// Two days ago is not named; its label starts with the date string. With no record there,
		// every tile is zero and the no-data toast appears.
		String twoDaysAgo = DateUtil.getDateStr(new DateUtil().StringDataNoWeek(), -2);
		assertTrue(text(a, R.id.daytext).startsWith(twoDaysAgo));
		assertEquals("0", tile(a, R.id.mdb_count));
		assertEquals("0", tile(a, R.id.mdb_heat));
		assertEquals(str(R.string.have_no_today_data), ShadowToast.getTextOfLatestToast());

		// Two steps forward lead back to today.
		click(a, R.id.right_btn);
		click(a, R.id.right_btn);
		assertEquals(str(R.string.today), text(a, R.id.daytext));
	}

	@Test
	public void ropeLiveDataCountsOnlyRisesRestartsPerSessionAndSkipsPastDays() throws Exception {
		// Nothing is stored yet, so the no-data toast shows at setup.
		RopeskipActivity a = Robolectric.buildActivity(RopeskipActivity.class).setup().get();
		assertTrue(ShadowToast.showedToast(str(R.string.have_no_today_data)));
		long first = dataid(0);
		rope(first, 3, 2, 0);
		live("ropeskip", first, 3, 2, 0);
		awaitText(a, R.id.tv_num, "3");
		// A lower count under the same id and a packet with id 0 are both ignored, so the number
		// stays at 3. The sleep and idle give any thread work time to land before the check.
		live("ropeskip", first, 2, 2, 0);
		live("ropeskip", 0, 9, 9, 9);
		Thread.sleep(300);
		idle();
		assertEquals("3", text(a, R.id.tv_num));

		// A new id starts a new session. The big number restarts at 2, while the count tile totals
		// both stored sessions: 3 + 2 = 5.
		long second = first + 300;
		rope(second, 2, 1, 0);
		live("ropeskip", second, 2, 1, 0);
		awaitText(a, R.id.tv_num, "2");
		assertEquals("5", tile(a, R.id.mdb_count));

		click(a, R.id.mdb_heat);
		// With the calorie tile selected, a live packet's calorie shows at once, without any
		// polling.
		live("ropeskip", second, 2, 1, 7);
		assertEquals("7", text(a, R.id.tv_num));

		// Stepping back a day zeroes the tiles and the big number, and live packets for today are
		// then not shown at all.
		click(a, R.id.left_btn);
		assertEquals("0", tile(a, R.id.mdb_heat));
		assertEquals("0", text(a, R.id.tv_num));
		live("ropeskip", second, 40, 30, 12);
		assertEquals("0", text(a, R.id.tv_num));
	}

	@Test
	public void linkButtonNeedsABindingAndADroppedLinkIsRequestedAgain() throws Exception {
		// With no bound device, the screen toasts at setup and sends no request.
		RopeskipActivity a = Robolectric.buildActivity(RopeskipActivity.class).setup().get();
		assertTrue(ShadowToast.showedToast(str(R.string.have_no_binding)));
		assertNull(sent("selvarel.chaoke.connection.USERREQUEST"));
		click(a, R.id.link_btn);
		assertEquals(str(R.string.have_no_binding), ShadowToast.getTextOfLatestToast());
		assertNull(sent("selvarel.chaoke.connection.USERREQUEST"));

		// After binding code "01", the link click sends derivceid 1.
		bind("ropeskip", "01");
		click(a, R.id.link_btn);
		assertEquals(str(R.string.is_binding), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent("selvarel.chaoke.connection.USERREQUEST").getIntExtra("derivceid", 0));
		broadcast("selvarel.chaoke.connection.ropeskip");
		assertEquals(R.drawable.link_icon, image(a, R.id.link_btn));
		((ImageView) a.findViewById(R.id.link_btn)).setImageResource(R.drawable.disconnect);
		click(a, R.id.link_btn);
		assertEquals(str(R.string.binding_success), ShadowToast.getTextOfLatestToast());
		await(() -> image(a, R.id.link_btn) == R.drawable.link_icon);
		assertEquals(R.drawable.link_icon, image(a, R.id.link_btn));

		// Clearing recorded broadcasts means the request found afterwards can only come from the
		// disconnect handling.
		shadowOf(a.getApplication()).clearBroadcastIntents();
		broadcast("selvarel.chaoke.disconnect.ropeskip");
		assertEquals(R.drawable.disconnect, image(a, R.id.link_btn));
		assertEquals(str(R.string.disconnection_to_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(1, sent("selvarel.chaoke.connection.USERREQUEST").getIntExtra("derivceid", 0));
	}
}
