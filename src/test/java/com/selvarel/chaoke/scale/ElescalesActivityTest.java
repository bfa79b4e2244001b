/*
 * Drives the scale screen under Robolectric against weighings seeded in the local scale database
 * through ScaleTestBase, then checks its views, the drawn bar chart, toasts, broadcasts and
 * started activities. Each test seeds records first, then opens the activity. Because the weight
 * text counts up over time on the main looper, each test calls waitForDial before asserting. The
 * helpers at the end click views, deliver broadcasts, count connection requests and tap chart
 * bars. Each helper idles the main looper, so the posted work has run before the next assertion.
 */
package com.selvarel.chaoke.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvarel.chaoke.bean.BindingDevice;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.db.ScalesDataDB;
import com.selvarel.chaoke.ui.ElescalesActivity;
import com.selvarel.chaoke.ui.SetUserData;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.UtcTime;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ElescalesActivityTest extends ScaleTestBase {

	@Test
	public void lastSevenDaysAreBarsAndTheNewestIsOnTheDialWithBmiAndVerdict() throws Exception {
		// A record ten days back lies outside the seven-day chart window. So only seven labels and
		// bars are expected, although eight records exist.
		record(-10, 70.5f);
		for (int d = -6; d <= 0; d++) {
			// 63.5f - d gives 69.5 at d = -6 and goes down to 63.5 today, so the newest record,
			// which the dial opens on, is 63.5.
			record(d, 63.5f - d);
		}
		ElescalesActivity a = open();
		waitForDial(a, "63.5");
		assertEquals(str(R.string.today), text(a, R.id.dataview));
		assertEquals("22.0", text(a, R.id.uBmi)); // 63.5 / 1.7^2
		assertEquals(str(R.string.weight_normal), text(a, R.id.zhunduan));
		// The goal text holds the distance to the 60 kg target that ScaleTestBase stores: 63.5 -
		// 60 = 3.5.
		assertEquals(str(R.string.goal_weight1) + "3.5" + str(R.string.goal_weight2), text(a, R.id.usertext));
		List<String> days = new ArrayList<String>();
		for (int d = -6; d <= 0; d++) {
			days.add(label(d));
		}
		assertEquals(days, chartTexts(a));
		assertEquals(7, drawChart(a).getRectPaintHistoryCount());
	}

	@Test
	public void tappingABarShowsItsValueAndHidesThePreviousOne() throws Exception {
		record(-1, 65.5f);
		record(0, 64.5f);
		ElescalesActivity a = open();
		waitForDial(a, "64.5");
		ShadowCanvas chart = drawChart(a);
		assertEquals(Color.parseColor("#57c8f4"), chart.getDrawnRect(0).paint.getColor());
		assertEquals(Color.parseColor("#a7e4fb"), chart.getDrawnRect(2).paint.getColor());
		assertEquals(Arrays.asList(label(-1), label(0)), chartTexts(a));

		// tapBar(a, 0) touches the middle of the first of seven slots, where the oldest shown day
		// sits. The chart then draws that bar's value with a kg suffix right after its label.
		tapBar(a, 0);
		assertEquals(Arrays.asList(label(-1), "65.5kg", label(0)), chartTexts(a));
		// Tapping the second bar draws its value and drops the first bar's value, so only one
		// value text is drawn at a time.
		tapBar(a, 1);
		assertEquals(Arrays.asList(label(-1), label(0), "64.5kg"), chartTexts(a));
	}

	@Test
	public void arrowsStepThroughRecordedDaysAndStopAtTheFirstDayAndToday() throws Exception {
		// Records four days back and yesterday leave a gap. The left arrow must jump straight to
		// the older recorded day instead of stepping one calendar day.
		record(-4, 90.5f);
		record(-1, 64.5f);
		ElescalesActivity a = open();
		waitForDial(a, "64.5");
		assertEquals(str(R.string.yesterday), text(a, R.id.dataview));

		click(a, R.id.leftbtn);
		waitForDial(a, "90.5");
		// Days other than today and yesterday are labelled with UtcTime's date-and-weekday string.
		// Here it is built from the same calendar date at midnight, with the 1-based month.
		Calendar c = day(-4);
		assertEquals(new UtcTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
				.getStrDateyMdHWeek(), text(a, R.id.dataview));
		assertEquals(str(R.string.weight_normal_fat), text(a, R.id.zhunduan)); // BMI 31.3
		// Above the normal range, the verdict text is also coloured red.
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.zhunduan)).getCurrentTextColor());

		// The oldest record counts as the first day, so a further left step only shows a toast.
		click(a, R.id.leftbtn);
		assertEquals(str(R.string.is_first_day), ShadowToast.getTextOfLatestToast());

		click(a, R.id.rightbtn);
		waitForDial(a, "64.5");
		assertEquals(str(R.string.yesterday), text(a, R.id.dataview));

		// Today has no record, yet stepping right from yesterday still lands on it. The dial then
		// shows 0 and the verdict reads unsurveyed.
		click(a, R.id.rightbtn);
		assertEquals(str(R.string.today), text(a, R.id.dataview));
		assertEquals("0", text(a, R.id.weighttext));
		assertEquals(str(R.string.unsurveyed), text(a, R.id.zhunduan));

		// Resetting makes the assertion below depend on the toast raised by this click alone.
		ShadowToast.reset();
		click(a, R.id.rightbtn);
		assertEquals(str(R.string.tomorrow_come), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dialChartAndDayStepsKeepToTheUserWhenAnotherWeighsTheSameDays() throws Exception {
		// The other user's heavier records on the same three days must not appear in the day
		// queries, in the chart or on the dial, which all keep to EMAIL.
		record(-2, 80.5f, "other@user.example");
		record(-1, 80.5f, "other@user.example");
		record(0, 80.5f, "other@user.example");
		long first = record(-2, 64.5f);
		long second = record(-1, 63.5f);
		ScalesDataDB sddb = new ScalesDataDB(app);
		// getWeightUpDay looks back from the given yyyyMMdd day and getWeightNextDay looks
		// forward, both for EMAIL only. From the second record's day the previous weight is 64.5.
		// From the first record's day the next weight is 63.5, not the other user's 80.5.
		assertEquals(64.5f, sddb.getWeightUpDay(ConvertUTC.ConvertUTCTime(second).getStrDateyyyyMMdd(), EMAIL).getWeight(), 0f);
		assertEquals(63.5f, sddb.getWeightNextDay(ConvertUTC.ConvertUTCTime(first).getStrDateyyyyMMdd(), EMAIL).getWeight(), 0f);
		ElescalesActivity a = open();
		waitForDial(a, "63.5");
		// Only two labels appear, because today's record belongs to the other user.
		assertEquals(Arrays.asList(label(-2), label(-1)), chartTexts(a));
	}

	@Test
	public void steppingWhileTheNeedleStillMovesEndsOnTheDayShown() throws Exception {
		record(-4, 64.5f);
		record(-1, 90.5f);
		ElescalesActivity a = open();
		click(a, R.id.leftbtn);
		waitForDial(a, "64.5");
		// Stepping left right after opening cuts into the count-up toward 90.5. The 2 s sleep and
		// the idle let any leftover needle steps run, and the dial must still read the day it
		// stepped to.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("64.5", text(a, R.id.weighttext));
	}

	@Test
	public void withNoRecordsTheScreenShowsTodayUnmeasured() {
		// With an empty database both arrows refuse: there is no earlier day, and today is already
		// the newest.
		ElescalesActivity a = open();
		assertEquals(str(R.string.today), text(a, R.id.dataview));
		assertEquals(str(R.string.unsurveyed), text(a, R.id.zhunduan));
		click(a, R.id.rightbtn);
		assertEquals(str(R.string.tomorrow_come), ShadowToast.getTextOfLatestToast());
		click(a, R.id.leftbtn);
		assertEquals(str(R.string.is_first_day), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveWeightFromTheServiceUpdatesChartAndDial() throws Exception {
		record(-1, 66.5f);
		ElescalesActivity a = open();
		waitForDial(a, "66.5");

		// The record is stored first and only its dataid is broadcast. The screen must therefore
		// load the weight from the database by that id, and the action string has to match the one
		// its receiver listens for.
		long dataid = record(0, 65.5f);
		app.sendBroadcast(new Intent("selvarel.chaoke.data.scales").putExtra("dataid", dataid));
		waitForDial(a, "65.5");
		assertEquals(str(R.string.today), text(a, R.id.dataview));
		assertEquals(Arrays.asList(label(-1), label(0)), chartTexts(a));
	}

	@Test
	public void linkButtonAndConnectionBroadcastsShowTheLinkState() {
		ElescalesActivity a = open();
		// With no binding stored, opening the screen already shows have_no_binding. The link
		// button repeats that toast without broadcasting a request.
		assertEquals(str(R.string.have_no_binding), ShadowToast.getTextOfLatestToast());
		click(a, R.id.link_btn);
		assertEquals(str(R.string.have_no_binding), ShadowToast.getTextOfLatestToast());
		assertEquals(0, connectionRequests());

		BindingDevice bd = new BindingDevice();
		bd.setDeviceName("scales");
		bd.setDeviceCode("7");
		bd.setMacAddress("C4:BE:84:00:00:07");
		bd.setDeviceId("0A0B0C0D0E0F");
		bd.setCompanyCode("01");
		bd.setUserid(EMAIL);
		// Once a binding for EMAIL with device code 7 exists, a click broadcasts one USERREQUEST.
		// connectionRequests checks that it carries 7.
		new BindingDeviceDao(app).addBindingDevice(bd);
		click(a, R.id.link_btn);
		assertEquals(str(R.string.is_binding), ShadowToast.getTextOfLatestToast());
		assertEquals(1, connectionRequests());

		ImageButton link = (ImageButton) a.findViewById(R.id.link_btn);
		// The connection broadcast switches the icon to link_icon. A click while connected only
		// shows a toast and sends no further request.
		deliver("selvarel.chaoke.connection.scales");
		assertEquals(R.drawable.link_icon, shadowOf(link.getDrawable()).getCreatedFromResId());
		assertEquals(str(R.string.binding_success), ShadowToast.getTextOfLatestToast());
		click(a, R.id.link_btn);
		assertEquals(str(R.string.binding_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, connectionRequests());

		// A disconnect broadcast switches the icon back and sends a second request by itself,
		// without any click.
		deliver("selvarel.chaoke.disconnect.scales");
		assertEquals(R.drawable.disconnect, shadowOf(link.getDrawable()).getCreatedFromResId());
		assertEquals(str(R.string.disconnection_to_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(2, connectionRequests());
	}

	@Test
	public void targetButtonOpensThePersonalData() {
		ElescalesActivity a = open();
		click(a, R.id.targetbtn);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SetUserData.class.getName(), next.getComponent().getClassName());
	}

	private static void click(ElescalesActivity a, int id) {
		// performClick returns true only when a click listener is set, so this assert also fails
		// on a view with no listener. The idle then runs whatever the listener posted.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void deliver(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scale connection requests sent to BluetoothLeManyService. */
	private int connectionRequests() {
		int n = 0;
		// Counts every USERREQUEST the application has broadcast during the test, not just new
		// ones. Callers therefore compare against running totals (0, 1, 1, 2). A request with
		// another device code in the extra fails the test.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("selvarel.chaoke.connection.USERREQUEST".equals(i.getAction())) {
				assertEquals(7, i.getIntExtra("derivceid", 0));
				n++;
			}
		}
		return n;
	}

	private static void tapBar(ElescalesActivity a, int index) {
		View graph = a.findViewById(R.id.bargraph);
		// The x position assumes seven equal slots across the chart's width. For a 700 px wide
		// chart, index 1 gives 700 / 7 * 1.5 = 150. A down and an up at the same point, 50 ms
		// apart, make one tap.
		float x = graph.getWidth() / 7f * (index + 0.5f);
		float y = graph.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
