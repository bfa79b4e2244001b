/*
 * Drives the diet diary and the add-record screen through Robolectric against DietRecordDB. Rows
 * are seeded straight into the database with a day offset from today; the diary is then opened,
 * and its list rows and per-meal totals are read back as text. The add-record flow starts from the
 * extras a food detail screen sends. It answers each dialog by building the dialog activity from
 * the intent the add screen asked for and handing that dialog's result back, then saves and checks
 * both the stored row and the diary. Shown calories are count × per-unit amount × calories per
 * 100, rounded to the nearest whole number.
 */
package com.selvarel.chaoke.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selvarel.chaoke.db.DietRecordDB;
import com.selvarel.chaoke.dialog.DialogSetNumber;
import com.selvarel.chaoke.dialog.DialogSetRecordDate;
import com.selvarel.chaoke.entity.DietRecordEntity;
import com.selvarel.chaoke.ui.AddDietRecordActivity;
import com.selvarel.chaoke.ui.DietFragmentActivity;
import com.selvarel.chaoke.ui.DietRecordActivity;
import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DietDiaryTest {

	private Context app;
	private String kcal;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The unit text the diary appends after each row's calorie number.
		kcal = app.getString(R.string.calorie_num);
	}

	/** Today plus n days in the shown form yyyy年MM月dd日. */
	private static String shown(int n) {
		// Offsets today's date in the picker form, which is how the diary labels days.
		return DateUtil.getDateStr(new DateUtil().StringDataNoWeek(), n);
	}

	/**
	 * Inserts one diary row dated today plus day, in yyyy-MM-dd form. The assertions show when_eat
	 * picks the meal list ("1" breakfast, "3" lunch, "5" evening). calories starts with the
	 * calories per 100 of the amount.
	 */
	private void seed(int day, String when_eat, String name, int num, String perUnit, String calories) {
		DietRecordDB db = new DietRecordDB(app);
		db.insert("1", "9", name, when_eat, num, "3", "g", perUnit, calories,
				DateUtil.getDateStrYHD(new DateUtil().StringDataNoWeek(), day));
		db.close();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Each row of a diary list as "name|amount and unit|calories". */
	private static List<String> rows(Activity a, int id) {
		// Builds each row from the adapter instead of reading laid-out children, so rows exist
		// even though the list was never measured; a missing adapter gives an empty list.
		ListView lv = (ListView) a.findViewById(id);
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			out.add(((TextView) row.findViewById(R.id.record_food_name)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.record_food_num_and_unit)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.record_food_calories)).getText());
		}
		return out;
	}

	@Test
	public void menuItemOpensDiaryWithTheDaysMealsTotalsAndAddPerMeal() throws Exception {
		Intent open;
		// The menu screen runs against the stub server, which is stopped once the diary intent is
		// captured; that intent then opens the diary.
		StubServer stub = StubServer.start();
		try {
			MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
			menu.findViewById(R.id.diet_record).performClick();
			open = shadowOf(menu).getNextStartedActivity();
			assertEquals(DietRecordActivity.class.getName(), open.getComponent().getClassName());
		} finally {
			stub.stop();
		}
		// Breakfast is 2 × 100 × 116 / 100 = 232 plus 1 × 50 × 144 / 100 = 72, a total of 304.
		seed(0, "1", "Rice", 2, "100", "116大卡/100g");
		seed(0, "1", "Egg", 1, "50", "144大卡");
		// Lunch is 3 × 40 × 250 / 100 = 300 plus 51 for the apples, a total of 351.
		seed(0, "3", "Noodles", 3, "40", "250大卡");
		// 3 × 33 × 0.52 = 51.48, listed and counted as 51.
		seed(0, "3", "Apple", 3, "33", "52大卡");
		// Evening is 1 × 250 × 54 / 100 = 135, so the day's total is 304 + 351 + 135 = 790.
		seed(0, "5", "Milk", 1, "250", "54大卡");
		// Dated yesterday, so it must not reach today's lists or totals.
		seed(-1, "5", "Cake", 1, "100", "300大卡");

		DietRecordActivity diary = Robolectric.buildActivity(DietRecordActivity.class, open).setup().get();
		// Today's label is the picker date with its weekday.
		assertEquals(new DateUtil().getWeek(shown(0)), text(diary, R.id.diet_record_date));
		assertEquals(Arrays.asList("Rice|2g|232" + kcal, "Egg|1g|72" + kcal), rows(diary, R.id.lv_record_am));
		assertEquals(Arrays.asList("Noodles|3g|300" + kcal, "Apple|3g|51" + kcal), rows(diary, R.id.lv_record_lun));
		assertEquals(Arrays.asList("Milk|1g|135" + kcal), rows(diary, R.id.lv_record_night));
		assertEquals("304", text(diary, R.id.record_caloies_am));
		assertEquals("351", text(diary, R.id.record_caloies_lun));
		assertEquals("135", text(diary, R.id.record_caloies_night));
		assertEquals("790", text(diary, R.id.record_caloies_all));

		// Each add button, including the general one, starts the food picker with the meal it adds
		// to in the "add" extra.
		int[] buttons = { R.id.add_record_am, R.id.add_record_lun, R.id.add_record_night, R.id.add_diet_record };
		String[] meals = { "am", "lun", "night", "all" };
		for (int i = 0; i < buttons.length; i++) {
			diary.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(diary).getNextStartedActivity();
			assertEquals(DietFragmentActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(meals[i], next.getStringExtra("add"));
		}
	}

	@Test
	public void arrowsStepBackSevenDaysAndForwardToTodayWithMessagesAtEachEnd() {
		// Rows for today, exactly seven days back and eight days back; the last lies past the
		// earliest day the arrows reach.
		seed(0, "1", "Rice", 1, "100", "100大卡");
		seed(-7, "3", "Soup", 2, "100", "50大卡");
		seed(-8, "5", "Pie", 1, "100", "400大卡");
		DietRecordActivity diary = Robolectric.buildActivity(DietRecordActivity.class).setup().get();
		View left = diary.findViewById(R.id.diet_record_date_left);
		View right = diary.findViewById(R.id.diet_record_date_right);

		// Today is the newest day: right only shows the is_first_day toast, and the totals stay on
		// today.
		right.performClick();
		assertEquals(app.getString(R.string.is_first_day), ShadowToast.getTextOfLatestToast());
		assertEquals("100", text(diary, R.id.record_caloies_all));

		// One step back is labelled with the yesterday string instead of a date, and its empty
		// meals total 0.
		left.performClick();
		assertEquals(app.getString(R.string.yesterday), text(diary, R.id.diet_record_date));
		assertEquals("0", text(diary, R.id.record_caloies_am));
		assertEquals("0", text(diary, R.id.record_caloies_all));
		// Six more steps reach seven days back, which shows the dated weekday label and the soup's
		// 2 × 100 × 50 / 100 = 100.
		for (int i = 0; i < 6; i++) {
			left.performClick();
		}
		assertEquals(new DateUtil().getWeek(shown(-7)), text(diary, R.id.diet_record_date));
		assertEquals(Arrays.asList("Soup|2g|100" + kcal), rows(diary, R.id.lv_record_lun));
		assertEquals("100", text(diary, R.id.record_caloies_all));

		// Clearing the toasts makes the next check see only what this click shows.
		ShadowToast.reset();
		// An eighth step is refused with the save_seven_day toast; the date stays, and the pie
		// from eight days back never shows.
		left.performClick();
		assertEquals(app.getString(R.string.save_seven_day), ShadowToast.getTextOfLatestToast());
		assertEquals(new DateUtil().getWeek(shown(-7)), text(diary, R.id.diet_record_date));
		assertEquals(0, rows(diary, R.id.lv_record_night).size());

		// Stepping forward mirrors the way back: six steps reach yesterday, and the seventh
		// reaches today with its label and rice row.
		for (int i = 0; i < 6; i++) {
			right.performClick();
		}
		assertEquals(app.getString(R.string.yesterday), text(diary, R.id.diet_record_date));
		right.performClick();
		assertEquals(app.getString(R.string.today), text(diary, R.id.diet_record_date));
		assertEquals(Arrays.asList("Rice|1g|100" + kcal), rows(diary, R.id.lv_record_am));
		assertEquals("100", text(diary, R.id.record_caloies_all));
	}

	/**
	 * One measurement unit offered by the add screen: the id stored with the record, a display
	 * name, and the amount one unit stands for.
	 */
	private static DietRecordEntity unit(String id, String name, String perUnit) {
		DietRecordEntity e = new DietRecordEntity();
		e.setUnit_id(id);
		e.setUnit_name(name);
		e.setQuantities_per_unit(perUnit);
		return e;
	}

	/** The extras DetailOfDietActivity's "add" sends. */
	private Intent fromDetail(String add, DietRecordEntity... units) {
		Intent in = new Intent(app, AddDietRecordActivity.class);
		in.putExtra("unit", new ArrayList<DietRecordEntity>(Arrays.asList(units)));
		in.putExtra("bitmap", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		in.putExtra("name", "Rice");
		in.putExtra("calories", "116大卡/100g");
		in.putExtra("food_id", "7");
		in.putExtra("add", add);
		return in;
	}

	/** Hands the answer of a dialog that the add screen started for a result back to it. */
	private static void answer(Activity add, Activity dialog, ShadowActivity.IntentForResult asked) {
		// The dialog activity's result code and data are delivered to the add screen as the result
		// for the intent it started, as the system would after the dialog finishes.
		shadowOf(add).receiveResult(asked.intent, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
	}

	@Test
	public void recordWithChosenUnitAmountMealAndDateIsSavedAndShownInDiary() {
		AddDietRecordActivity add = Robolectric
				.buildActivity(AddDietRecordActivity.class, fromDetail("lun", unit("1", "克", "1"), unit("2", "bowl", "200")))
				.setup().get();
		// The first unit in the list is preselected, and the date starts at today.
		assertEquals("Rice", text(add, R.id.diet_record_name));
		assertEquals(shown(0), text(add, R.id.diet_record_date));
		assertEquals("克", text(add, R.id.diet_record_unit));

		add.findViewById(R.id.diet_record_unit).performClick();
		// The unit dialog is posted, so the looper is drained before the latest alert dialog is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) units.findViewById(R.id.lv_unit);
		// Picking row 1 and confirming switches to "bowl"; a unit other than grams changes the
		// amount label from count to deal.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		units.findViewById(R.id.diet_record_ok).performClick();
		assertEquals("bowl", text(add, R.id.diet_record_unit));
		assertEquals(app.getString(R.string.deal) + ":", text(add, R.id.tv4));

		add.findViewById(R.id.diet_record_number).performClick();
		// For a non-gram unit, the number dialog is started without the "ke" extra, so the picker
		// shows plain counts.
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		assertNull(asked.intent.getStringExtra("ke"));
		DialogSetNumber number = Robolectric.buildActivity(DialogSetNumber.class, asked.intent).setup().get();
		((NumberPicker) number.findViewById(R.id.numberPicker)).setValue(2);
		number.findViewById(R.id.numberPickerok).performClick();
		answer(add, number, asked);
		assertEquals("2", text(add, R.id.diet_record_number));

		add.findViewById(R.id.diet_record_date).performClick();
		asked = shadowOf(add).getNextStartedActivityForResult();
		DialogSetRecordDate date = Robolectric.buildActivity(DialogSetRecordDate.class, asked.intent).setup().get();
		// Yesterday in yyyy-MM-dd form, split into year, month and day for the three pickers.
		String[] yesterday = DateUtil.getDateStrYHD(shown(0), -1).split("-");
		((NumberPicker) date.findViewById(R.id.year)).setValue(Integer.parseInt(yesterday[0]));
		((NumberPicker) date.findViewById(R.id.month_number)).setValue(Integer.parseInt(yesterday[1]));
		((NumberPicker) date.findViewById(R.id.day_number)).setValue(Integer.parseInt(yesterday[2]));
		date.findViewById(R.id.ok).performClick();
		answer(add, date, asked);
		assertEquals(shown(-1), text(add, R.id.diet_record_date));

		// A pick followed by cancel must leave the previous unit in place.
		add.findViewById(R.id.diet_record_unit).performClick();
		units = ShadowAlertDialog.getLatestAlertDialog();
		lv = (ListView) units.findViewById(R.id.lv_unit);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		units.findViewById(R.id.diet_record_cancel).performClick();
		assertEquals("bowl", text(add, R.id.diet_record_unit));

		// The evening meal replaces the "lun" meal the screen was opened with.
		add.findViewById(R.id.diet_record_night).performClick();
		add.findViewById(R.id.diet_record_save).performClick();
		assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// Opened from the diary, so saving closes the add screens and goes back to it.
		assertTrue(add.isFinishing());

		// The stored row keeps the food id from the extras and the id of the chosen unit, not its
		// name.
		DietRecordDB db = new DietRecordDB(app);
		Cursor c = db.select(new String[] { "food_id", "food_measurement_unit_id" }, null, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("7", c.getString(0));
		assertEquals("2", c.getString(1));
		c.close();

		// Opened with no extras, the diary shows yesterday, the day the record was saved for.
		DietRecordActivity diary = Robolectric.buildActivity(DietRecordActivity.class).setup().get();
		assertEquals(new DateUtil().getWeek(shown(-1)), text(diary, R.id.diet_record_date));
		// 2 bowls of 200 at 116 per 100: 464, not the 463 of truncating 463.99999….
		assertEquals(Arrays.asList("Rice|2bowl|464" + kcal), rows(diary, R.id.lv_record_night));
		assertEquals("464", text(diary, R.id.record_caloies_all));
	}

	@Test
	public void gramUnitIsCountedInTenGramStepsAndSavingOutsideTheDiaryOpensIt() {
		// With a null "add" extra, the screen was not opened from the diary, and grams are the
		// only unit.
		AddDietRecordActivity add = Robolectric
				.buildActivity(AddDietRecordActivity.class, fromDetail(null, unit("1", "克", "1"))).setup().get();
		// Grams use the count label instead of deal.
		assertEquals(app.getString(R.string.count) + ":", text(add, R.id.tv4));

		add.findViewById(R.id.diet_record_number).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		// The gram unit adds the "ke" extra, which makes the picker list amounts in steps of 10
		// starting at 10.
		assertEquals("ke", asked.intent.getStringExtra("ke"));
		DialogSetNumber number = Robolectric.buildActivity(DialogSetNumber.class, asked.intent).setup().get();
		NumberPicker picker = (NumberPicker) number.findViewById(R.id.numberPicker);
		assertEquals("10", picker.getDisplayedValues()[picker.getValue()]);
		// Index 24 shows 10 × (24 + 1) = 250, the amount the screen then displays.
		picker.setValue(24);
		number.findViewById(R.id.numberPickerok).performClick();
		answer(add, number, asked);
		assertEquals("250", text(add, R.id.diet_record_number));

		add.findViewById(R.id.diet_record_save).performClick();
		// Because the screen was not opened from the diary, saving starts the diary.
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(DietRecordActivity.class.getName(), next.getComponent().getClassName());
		DietRecordActivity diary = Robolectric.buildActivity(DietRecordActivity.class, next).setup().get();
		// No meal chosen: breakfast; 250 g at 116 per 100 g.
		assertEquals(Arrays.asList("Rice|250克|290" + kcal), rows(diary, R.id.lv_record_am));
		assertEquals("290", text(diary, R.id.record_caloies_all));
	}
}
