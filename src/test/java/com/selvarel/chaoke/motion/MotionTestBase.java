/*
 * Shared fixture for the motion tests. It signs a user in through the "chaoke" shared preferences
 * and resets static fields that the PK activities keep between runs. It also stores dumbbell, rope
 * and binding rows in the app databases and sends the broadcasts the device service would send.
 * Record ids are device seconds from ConvertUTC, so a stored record and a live broadcast with the
 * same id describe the same session. Helpers that broadcast idle the main looper; await polls for
 * work posted from other threads.
 */
package com.selvarel.chaoke.motion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarel.chaoke.bean.BindingDevice;
import com.selvarel.chaoke.bean.DumbbellDateBean;
import com.selvarel.chaoke.bean.RopeskipDateBean;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.db.DumbbellDateDB;
import com.selvarel.chaoke.db.RopeskipDB;
import com.selvarel.chaoke.ui.AddPkActivity;
import com.selvarel.chaoke.ui.DietRecordSelectActivity;
import com.selvarel.chaoke.ui.PkShowActivity;
import com.selvarel.chaoke.ui.customview.MotionDataBut;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.UtcTime;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A signed-in user; sport records stored and live data broadcast as BluetoothLeManyService does. */
abstract class MotionTestBase {
	static final String EMAIL = "mia@mail.example";
	Application app;

	/**
	 * This runs before every test. Static food, photo and calorie fields on the PK activities
	 * outlive an activity and would carry over into the next test unless reset here.
	 */
	@Before
	public void signIn() {
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("chaoke", Context.MODE_PRIVATE).edit().putString("email", EMAIL).putString("user_name", "Mia")
				.putString("user_lable", "Lift daily").commit();
		ShadowToast.reset();
		DietRecordSelectActivity.foodtemp = null;
		AddPkActivity.AddPK_photo = null;
		AddPkActivity.temp_kal = "";
		PkShowActivity.temp_food_bitmap = null;
	}

	/** Device seconds of 10:00 on the day offset days from today. */
	static long dataid(int offset) {
		// Calendar months are zero-based, hence the + 1 for UtcTime. Anchoring at 10:00 keeps
		// minute offsets inside the same day: dataid(0) + 900 is 10:15 today, and dataid(0) −
		// 86400 × 3 is 10:00 three days back.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return ConvertUTC.ConvertUTCSecs(new UtcTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), 10, 0, 0));
	}

	void dumbbell(long dataid, String user, long count, long secs, long calorie) {
		DumbbellDateBean b = new DumbbellDateBean();
		b.setData_id(dataid);
		// The start time is derived from the same id, so the two fields always agree.
		b.setStart_time(ConvertUTC.ConvertUTCTime(dataid).getStrDateyyyyMMddHms());
		b.setSportcount(count);
		b.setSport_timelen(secs);
		b.setCalorie(calorie);
		b.setUserid(user);
		new DumbbellDateDB(app).save(b);
	}

	void rope(long dataid, long count, long secs, long calorie) {
		RopeskipDateBean b = new RopeskipDateBean();
		b.setData_id(dataid);
		b.setStart_time(ConvertUTC.ConvertUTCTime(dataid).getStrDateyyyyMMddHms());
		b.setSportcount(count);
		b.setSport_timelen(secs);
		b.setCalorie(calorie);
		// Rope records always belong to the signed-in user; only dumbbell records take a user, to
		// test filtering.
		b.setUserid(EMAIL);
		new RopeskipDB(app).save(b);
	}

	void bind(String name, String code) {
		BindingDevice bd = new BindingDevice();
		bd.setDeviceName(name);
		bd.setDeviceCode(code);
		// The MAC address ends in the device code, giving each code its own address.
		bd.setMacAddress("C8:FD:19:00:00:" + code);
		bd.setUserid(EMAIL);
		new BindingDeviceDao(app).addBindingDevice(bd);
	}

	/** The live-data broadcast of the service; the dumbbell sends its calories as an int. */
	void live(String kind, long dataid, long count, long secs, long calorie) {
		Intent i = new Intent("selvarel.chaoke.data." + kind).putExtra("dataid", dataid)
				.putExtra("realcount", count).putExtra("realtime", secs);
		// The calorie extra is an int for the dumbbell and a long for the rope. Intent getters
		// return the default value when the stored type differs from the one read, so the type
		// matters.
		if (kind.equals("dumbbell")) {
			i.putExtra("realcalorie", (int) calorie);
		} else {
			i.putExtra("realcalorie", calorie);
		}
		app.sendBroadcast(i);
		idle();
	}

	void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	/** The last broadcast with this action, or null. */
	Intent sent(String action) {
		// The scan runs from the end, so the newest matching broadcast wins.
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (action.equals(all.get(i).getAction())) {
				return all.get(i);
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (at most 5 s), for work posted by threads. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s. A timeout returns quietly, so callers assert
		// again afterwards to get a failure message.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	static String text(Activity a, int id) {
		// Looking up through the decor view finds views anywhere in the window.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits for the text of a view that threads count up, then checks it. */
	static void awaitText(Activity a, int id, String expected) throws InterruptedException {
		await(() -> expected.equals(text(a, id)));
		assertEquals(expected, text(a, id));
	}

	static String tile(Activity a, int id) {
		// Tiles are MotionDataBut views, whose getDateText gives the value they show.
		return ((MotionDataBut) a.findViewById(id)).getDateText();
	}

	static int image(Activity a, int id) {
		// This gives the resource id the drawable was created from, to compare with R.drawable
		// constants.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
