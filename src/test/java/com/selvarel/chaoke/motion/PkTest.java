/*
 * Walks the calorie PK flow across activities. The sport screen's PK button opens PkShowActivity,
 * whose photo button opens AddPkActivity for a result. AddPkActivity may open
 * DietRecordSelectActivity or the date dialog before opening PkShowActivity again. Each hop is
 * simulated by taking the shadow activity's next started intent and building the target activity
 * from it, or by handing a result back with receiveResult. Food data travels through static fields
 * on AddPkActivity and DietRecordSelectActivity and through the "data" preferences, so tests seed
 * these directly; the base class resets the statics before each test.
 */
package com.selvarel.chaoke.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvarel.chaoke.db.FoodDao;
import com.selvarel.chaoke.dialog.DialogSetDate1;
import com.selvarel.chaoke.entity.FoodItemEntity;
import com.selvarel.chaoke.ui.AddPkActivity;
import com.selvarel.chaoke.ui.DietRecordSelectActivity;
import com.selvarel.chaoke.ui.DumbbellActivity;
import com.selvarel.chaoke.ui.PkShowActivity;
import com.selvarel.chaoke.ui.RopeskipActivity;
import com.selvarel.chaoke.ui.wxapi.WXEntryActivity;
import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The calorie PK: the PK screen, adding a food to it and choosing one from the diet records. */
@RunWith(RobolectricTestRunner.class)
public class PkTest extends MotionTestBase {

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * A blank square bitmap whose size lets a test tell which picture a view is showing.
	 */
	private static Bitmap picture(int size) {
		return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The view's drawable is cast to BitmapDrawable, so this only works once a bitmap has been
	 * set.
	 */
	private static Bitmap shown(Activity a, int id) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The PK screen for a day with these calories burned, as the sport screens leave it. */
	private PkShowActivity openPk(String calorie) {
		// PkShowActivity reads the date, the burned calories and the screen to return to from the
		// "data" preferences. With "DumbbellActivity" stored, the return button goes back to the
		// dumbbell screen.
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("date", "2024年03月01日").putString("calorie", calorie)
				.putString("intent", "DumbbellActivity").commit();
		return Robolectric.buildActivity(PkShowActivity.class).setup().get();
	}

	@Test
	public void pkFromRopeShowsTheUserAgainstAFoodAndSharesTheResult() throws Exception {
		// The 40-pixel user picture saved here is what appears as the user image. Its width of 40
		// sets it apart from the 20-pixel food photo.
		BitmapUtil.save(picture(40), BitmapUtil.getSDPath() + "/Chaoke/xiaoma.jpg");
		rope(dataid(0), 300, 120, 49);
		RopeskipActivity rope = Robolectric.buildActivity(RopeskipActivity.class).setup().get();
		await(() -> "49".equals(tile(rope, R.id.mdb_heat)));
		click(rope, R.id.pkbtn);
		Intent pk = shadowOf(rope).getNextStartedActivity();
		assertEquals(PkShowActivity.class.getName(), pk.getComponent().getClassName());

		// the food that AddPkActivity hands over: 300 kcal with its photo
		AddPkActivity.AddPK_photo = picture(20);
		// These statics stand in for AddPkActivity's hand-over of the food to the PK screen.
		AddPkActivity.temp_kal = "300";
		PkShowActivity a = Robolectric.buildActivity(PkShowActivity.class, pk).setup().get();
		assertEquals("49", text(a, R.id.usercalorie));
		assertEquals("Mia", text(a, R.id.user_name));
		assertEquals("Lift daily", text(a, R.id.user_lable));
		await(() -> "300".equals(text(a, R.id.foot_calorie_show)));
		assertEquals("300", text(a, R.id.foot_calorie_show));
		await(() -> ((ImageView) a.findViewById(R.id.uersimage)).getDrawable() != null);
		assertEquals(40, shown(a, R.id.uersimage).getWidth());

		// 49 kcal burned against a 300 kcal food: the user gets the fail image and the food gets
		// the success image.
		click(a, R.id.pkview);
		assertEquals(R.drawable.fail_en, image(a, R.id.userpk));
		assertEquals(R.drawable.success_en, image(a, R.id.footpk));
		await(() -> a.findViewById(R.id.shareview).getVisibility() == View.VISIBLE);
		click(a, R.id.shareview);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), share.getComponent().getClassName());
		// Sharing starts WXEntryActivity with share type "2" and the rendered result as a bitmap
		// extra.
		assertEquals("2", share.getStringExtra("share_type"));
		assertTrue(share.getParcelableExtra("bitmap_share") instanceof Bitmap);
	}

	@Test
	public void addedFoodWithCroppedPhotoDateAndCaloriesGoesBackToThePk() throws Exception {
		PkShowActivity pk = openPk("120");
		click(pk, R.id.photo);
		ShadowActivity.IntentForResult add = shadowOf(pk).getNextStartedActivityForResult();
		// The photo button opens AddPkActivity for a result with request code 10.
		assertEquals(10, add.requestCode);
		AddPkActivity a = Robolectric.buildActivity(AddPkActivity.class, add.intent).setup().get();
		assertEquals("2024年03月01日", text(a, R.id.footdata));

		click(a, R.id.myImageView1);
		// Item 0 of the photo dialog is the album; item 1, the camera, is used in another test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, album.getAction());
		// The picked content URI is passed straight to a crop intent, and the crop's "data" bitmap
		// is shown as the same object.
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals("content://media/7", crop.getDataString());
		Bitmap cropped = picture(206);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertSame(cropped, shown(a, R.id.myImageView1));

		click(a, R.id.footdata);
		Intent ask = shadowOf(a).getNextStartedActivity();
		DialogSetDate1 d = Robolectric.buildActivity(DialogSetDate1.class, ask).setup().get();
		((android.widget.NumberPicker) d.findViewById(R.id.year)).setValue(2023);
		((android.widget.NumberPicker) d.findViewById(R.id.month)).setValue(2);
		((android.widget.NumberPicker) d.findViewById(R.id.day)).setValue(28);
		// After 2023, 2 and 28 are picked and confirmed, the dialog's result is handed back, and
		// the date shows without zero padding.
		click(d, R.id.ok);
		shadowOf(a).receiveResult(ask, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals("2023-2-28", text(a, R.id.footdata));

		((EditText) a.findViewById(R.id.pk_foot_calories)).setText("250");
		// With 250 kcal and the cropped photo, confirming opens the PK screen, which shows both.
		// Against 120 kcal burned, the food wins.
		click(a, R.id.ok_btn1);
		Intent back = shadowOf(a).getNextStartedActivity();
		PkShowActivity shown = Robolectric.buildActivity(PkShowActivity.class, back).setup().get();
		await(() -> "250".equals(text(shown, R.id.foot_calorie_show)));
		assertEquals("250", text(shown, R.id.foot_calorie_show));
		assertSame(cropped, shown(shown, R.id.photo));
		click(shown, R.id.pkview);
		assertEquals(R.drawable.success_en, image(shown, R.id.footpk));
	}

	@Test
	public void dietRecordSelectListsRecordedFoodsToChoose() throws Exception {
		FoodDao dao = new FoodDao(app);
		// Row 1 is the second food inserted. Its line shows calories and weight as
		// "116kal/0.15kg".
		dao.insertFoodData(new FoodItemEntity("/sdcard/pie.jpg", "Apple pie", "237", "100", "sweet"));
		dao.insertFoodData(new FoodItemEntity("/sdcard/rice.jpg", "Rice", "116", "0.15", "plain"));
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("date", "2024年03月01日").commit();
		AddPkActivity add = Robolectric.buildActivity(AddPkActivity.class).setup().get();
		click(add, R.id.history_record);
		Intent pick = shadowOf(add).getNextStartedActivity();
		DietRecordSelectActivity s = Robolectric.buildActivity(DietRecordSelectActivity.class, pick).setup().get();

		ListView list = (ListView) s.findViewById(R.id.food_listview);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals("Rice", text(list.getChildAt(1), R.id.food_name));
		assertEquals("116kal/0.15kg", text(list.getChildAt(1), R.id.kal_kg));
		shadowOf(list).performItemClick(1);
		// Tapping a row stores the food in the static foodtemp. The add button then opens
		// AddPkActivity, which fills its calorie field from that food.
		assertEquals("Rice", DietRecordSelectActivity.foodtemp.getFoodName());
		click(s, R.id.addfood_btn);
		AddPkActivity back = Robolectric.buildActivity(AddPkActivity.class, shadowOf(s).getNextStartedActivity())
				.setup().get();
		await(() -> "116".equals(text(back, R.id.pk_foot_calories)));
		assertEquals("116", text(back, R.id.pk_foot_calories));
	}

	@Test
	public void pkNeedsCaloriesBurnedAndAFoodATieGoesToTheUserAndReturnClearsTheFood() {
		// With no records, neither sport screen's PK button starts anything, and the dumbbell
		// screen toasts instead.
		DumbbellActivity dumbbell = Robolectric.buildActivity(DumbbellActivity.class).setup().get();
		click(dumbbell, R.id.pkbtn);
		assertNull(shadowOf(dumbbell).getNextStartedActivity());
		assertEquals(str(R.string.doing), ShadowToast.getTextOfLatestToast());
		RopeskipActivity rope = Robolectric.buildActivity(RopeskipActivity.class).setup().get();
		click(rope, R.id.pkbtn);
		assertNull(shadowOf(rope).getNextStartedActivity());

		// With no food, the PK click only toasts, and the result image stays invisible.
		PkShowActivity a = openPk("300");
		click(a, R.id.pkview);
		assertEquals(str(R.string.add_data), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.userpk).getVisibility());

		AddPkActivity.AddPK_photo = picture(10);
		AddPkActivity.temp_kal = "300";
		// A 300 against 300 tie gives the success image to the user.
		PkShowActivity tie = openPk("300");
		click(tie, R.id.pkview);
		assertEquals(R.drawable.success_en, image(tie, R.id.userpk));
		// Returning opens the screen named in the preferences and clears the food photo and
		// calories.
		click(tie, R.id.return_btn);
		assertEquals(DumbbellActivity.class.getName(), shadowOf(tie).getNextStartedActivity().getComponent().getClassName());
		assertNull(AddPkActivity.AddPK_photo);
		assertEquals("", AddPkActivity.temp_kal);
	}

	@Test
	public void addPkOkNeedsCaloriesCameraCancelKeepsThePhotoAndDatesAreNamed() {
		// Storage is marked as mounted so the camera option has a file to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("date", "2024年03月01日").commit();
		AddPkActivity a = Robolectric.buildActivity(AddPkActivity.class).setup().get();
		// Confirming without calories starts nothing.
		click(a, R.id.ok_btn1);
		assertNull(shadowOf(a).getNextStartedActivity());

		click(a, R.id.myImageView1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri file = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(file.getPath().endsWith("/Chaoke/foot.jpg"));
		// A cancelled camera result starts nothing. An OK result with no intent still crops the
		// camera file itself.
		shadowOf(a).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(shadowOf(a).getNextStartedActivity().getData().getPath().endsWith("/Chaoke/foot.jpg"));
		((EditText) a.findViewById(R.id.pk_foot_calories)).setText("90");
		click(a, R.id.ok_btn1);
		// Calories without a photo still start nothing, because the crop result never came back.
		assertNull("no photo yet", shadowOf(a).getNextStartedActivity());

		click(a, R.id.footdata);
		Intent ask = shadowOf(a).getNextStartedActivity();
		Calendar c = Calendar.getInstance();
		Intent today = new Intent().putExtra("year", "" + c.get(Calendar.YEAR))
				.putExtra("month", "" + (c.get(Calendar.MONTH) + 1)).putExtra("day", "" + c.get(Calendar.DAY_OF_MONTH));
		// A cancelled result is ignored even though it carries a date. Only RESULT_DATE applies,
		// and today's date is shown as a named day rather than digits.
		shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, today);
		assertEquals("2024年03月01日", text(a, R.id.footdata));
		shadowOf(a).receiveResult(ask, DialogSetDate1.RESULT_DATE, today);
		assertEquals("今天", text(a, R.id.footdata));
	}

	@Test
	public void dietRecordSelectNeedsAChoiceAndASecondTapDropsIt() {
		new FoodDao(app).insertFoodData(new FoodItemEntity("/sdcard/egg.jpg", "Egg", "144", "100", ""));
		AddPkActivity.temp_kal = "80";
		DietRecordSelectActivity s = Robolectric.buildActivity(DietRecordSelectActivity.class).setup().get();
		// Pressing add before choosing a food toasts and starts nothing.
		click(s, R.id.addfood_btn);
		assertEquals(str(R.string.choose_data), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());

		ListView list = (ListView) s.findViewById(R.id.food_listview);
		shadowOf(list).populateItems();
		// Choosing a food clears the calories left in temp_kal, and tapping the same row again
		// drops the choice.
		shadowOf(list).performItemClick(0);
		assertEquals("Egg", DietRecordSelectActivity.foodtemp.getFoodName());
		assertEquals("", AddPkActivity.temp_kal);
		shadowOf(list).performItemClick(0);
		assertNull(DietRecordSelectActivity.foodtemp);
	}
}
