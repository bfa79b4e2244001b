/*
 * Exercises the food notebook screens over FoodDao. Rows are seeded with a real PNG on disk,
 * screens are built with Robolectric, and results are read from laid-out views, started intents
 * and the database. Pictures are chosen through the popup picker: album and camera intents are
 * answered by hand with receiveResult, and each accepted image goes through a crop request before
 * the screen holds a picture. Detail and edit screens fill their fields only after the looper
 * runs, so tests wait on a field before reading. The nested MediaStore shadow replaces scanFile
 * for every test in the class.
 */
package com.selvarel.chaoke.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.chaoke.db.FoodDao;
import com.selvarel.chaoke.entity.FoodItemEntity;
import com.selvarel.chaoke.ui.FoodAddActivity;
import com.selvarel.chaoke.ui.FoodDetailActivity;
import com.selvarel.chaoke.ui.FoodListActivity;
import com.selvarel.chaoke.ui.FoodUpdateDataActivity;
import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.trainingbox.ui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The food notebook in food.db: list, add, detail, edit and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FoodNotebookTest.NoMediaScanner.class)
public class FoodNotebookTest {

	/**
	 * A camera's file address is handed to the media scanner, which the sandbox lacks; this one
	 * answers with the file's own address.
	 */
	@Implements(MediaStore.class)
	public static class NoMediaScanner {
		@Implementation
		protected static Uri scanFile(ContentResolver resolver, File file) {
			return Uri.fromFile(file);
		}
	}

	private Application app;
	private FoodDao dao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test opens its own DAO on the application context, and the counts below assume each
		// test starts with an empty food table.
		dao = new FoodDao(app);
	}

	/**
	 * Writes a 20×20 PNG to the cache directory so the row's picture path points at a decodable
	 * file. It then inserts the food and returns the last row of queryFoodData, taken as the one
	 * just added, so its generated id is known.
	 */
	private FoodItemEntity seed(String name, String kal, String kg, String detail) throws Exception {
		File pic = new File(app.getCacheDir(), name + ".png");
		FileOutputStream out = new FileOutputStream(pic);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		dao.insertFoodData(new FoodItemEntity(pic.getPath(), name, kal, kg, detail));
		List<FoodItemEntity> all = dao.queryFoodData();
		return all.get(all.size() - 1);
	}

	/**
	 * Polls for up to five seconds, draining the main looper before each check and sleeping 10 ms
	 * between tries, so callbacks from other threads get to run; if the condition is not met in
	 * time, the test fails.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * A ListView has no child rows until it is measured and laid out; a 480×800 pass makes it
	 * create a view for each visible row, so getChildAt works.
	 */
	private static ListView laidOutList(Activity list) {
		ListView lv = (ListView) list.findViewById(R.id.food_listview);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the window's decor view so any view in the activity's window can be read.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void fill(Activity a, String name, String weight, String kal, String detail) {
		((EditText) a.findViewById(R.id.foodName_edt)).setText(name);
		((EditText) a.findViewById(R.id.foodHeavy_edt)).setText(weight);
		((EditText) a.findViewById(R.id.foodKal_edt)).setText(kal);
		((EditText) a.findViewById(R.id.foodDetailed_edt)).setText(detail);
	}

	private static String startedClass(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Tapping the picture shows the picker as a popup window, whose content view holds the album
	 * and camera choices.
	 */
	private View picker(Activity a) {
		a.findViewById(R.id.foodHeadImage).performClick();
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** Opens the picker from the picture, picks from the album and returns a 150x150 crop. */
	private void pickAlbumPicture(Activity a) {
		picker(a).findViewById(R.id.textview_dialog_album).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The album result carries a content URI, and the screen must pass that same URI to a crop
		// request for a 150×150 image.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("content://media/external/images/media/7", crop.getDataString());
		assertEquals(150, crop.getIntExtra("outputX", 0));
		assertEquals(150, crop.getIntExtra("outputY", 0));
		// The crop returns its bitmap in the "data" extra, which becomes the food's picture.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void listShowsEveryFoodAndOpensDetailAndMenu() throws Exception {
		seed("Apple", "52", "100", "Fresh");
		FoodItemEntity rice = seed("Rice", "116", "0.15", "Boiled");
		FoodListActivity list = Robolectric.buildActivity(FoodListActivity.class).setup().get();
		ListView lv = laidOutList(list);
		// Both seeded foods have rows in insertion order, so row 1 is the rice.
		assertEquals(2, lv.getChildCount());
		View row = lv.getChildAt(1);
		assertEquals("Rice", text(row, R.id.food_name));
		// The second line joins the stored calorie and weight strings as they are, in the form
		// <kal>kal/<kg>kg.
		assertEquals("116kal/0.15kg", text(row, R.id.kal_kg));
		assertNotNull(((ImageView) row.findViewById(R.id.food_head)).getDrawable());

		// Tapping a row opens the detail screen with that food's database id in "id".
		lv.performItemClick(row, 1, lv.getItemIdAtPosition(1));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(FoodDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(rice.getId(), detail.getIntExtra("id", -1));

		// Back starts the menu screen.
		list.findViewById(R.id.back_btn).performClick();
		assertEquals(MenuActivity.class.getName(), startedClass(list));
	}

	@Test
	public void addSavesFoodThatTheListShows() throws Exception {
		FoodAddActivity add = Robolectric.buildActivity(FoodAddActivity.class).setup().get();
		pickAlbumPicture(add);
		assertNotNull(((ImageView) add.findViewById(R.id.foodHeadImage)).getDrawable());
		// Calories are whole numbers, as the PK screen reads them.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) add.findViewById(R.id.foodKal_edt)).getInputType());
		fill(add, "Egg", "0.05", "72", "Hard boiled");
		add.findViewById(R.id.addfood_btn).performClick();
		// A successful save starts the list screen.
		assertEquals(FoodListActivity.class.getName(), startedClass(add));

		List<FoodItemEntity> all = dao.queryFoodData();
		assertEquals(1, all.size());
		FoodItemEntity egg = all.get(0);
		assertEquals("0.05", egg.getFoodKg());
		assertEquals("72", egg.getFoodKal());
		assertEquals("Hard boiled", egg.getFoodDetail());
		// The cropped bitmap was written to a non-empty file whose path is stored with the food.
		assertTrue(new File(egg.getHeadImgUrl()).length() > 0);

		FoodListActivity list = Robolectric.buildActivity(FoodListActivity.class).setup().get();
		View row = laidOutList(list).getChildAt(0);
		assertEquals("Egg", text(row, R.id.food_name));
		assertEquals("72kal/0.05kg", text(row, R.id.kal_kg));
	}

	@Test
	public void addRefusesEachEmptyField() throws Exception {
		String refused = app.getString(R.string.complete_info);
		// With all text filled but no picture, saving is refused.
		FoodAddActivity noPicture = Robolectric.buildActivity(FoodAddActivity.class).setup().get();
		fill(noPicture, "Egg", "0.05", "72", "Boiled");
		noPicture.findViewById(R.id.addfood_btn).performClick();
		assertEquals(refused, ShadowToast.getTextOfLatestToast());

		FoodAddActivity add = Robolectric.buildActivity(FoodAddActivity.class).setup().get();
		pickAlbumPicture(add);
		String[] full = { "Egg", "0.05", "72", "Boiled" };
		// Each pass blanks one field in turn; the toast count must rise by one every time, so an
		// earlier toast cannot pass the check.
		for (int empty = 0; empty < full.length; empty++) {
			String[] v = full.clone();
			v[empty] = "";
			fill(add, v[0], v[1], v[2], v[3]);
			int toasts = ShadowToast.shownToastCount();
			add.findViewById(R.id.addfood_btn).performClick();
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(refused, ShadowToast.getTextOfLatestToast());
		}
		// No refused save may write a row or leave the screen.
		assertEquals(0, dao.queryFoodData().size());
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void cameraNeedsCardAndItsShotIsCropped() {
		FoodAddActivity add = Robolectric.buildActivity(FoodAddActivity.class).setup().get();
		View take = picker(add).findViewById(R.id.textview_dialog_take_picture);

		// Without mounted external storage, the camera is not started, and the notcard toast is
		// shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		take.performClick();
		assertEquals(app.getString(R.string.notcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		take.performClick();
		Intent camera = shadowOf(add).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is told where to save its shot, and that file's folder must already exist.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(new File(shot.getPath()).getParentFile().isDirectory());
		// A cancelled shot starts nothing.
		shadowOf(add).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(add).getNextStartedActivity());

		// An accepted shot with no result data is still cropped square, from the output URI the
		// screen chose for the camera.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(add).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shot, crop.getData());
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		assertEquals(1, crop.getIntExtra("aspectY", 0));

		// A cancelled crop leaves the food without a picture, so saving is refused.
		shadowOf(add).receiveResult(crop, Activity.RESULT_CANCELED, null);
		fill(add, "Egg", "0.05", "72", "Boiled");
		add.findViewById(R.id.addfood_btn).performClick();
		assertEquals(app.getString(R.string.complete_info), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dao.queryFoodData().size());
	}

	@Test
	public void detailShowsFoodByIdAndPenOpensEdit() throws Exception {
		seed("Apple", "52", "100", "Fresh");
		FoodItemEntity rice = seed("Rice", "116", "0.15", "Boiled");
		Intent open = new Intent(app, FoodDetailActivity.class).putExtra("id", rice.getId());
		FoodDetailActivity detail = Robolectric.buildActivity(FoodDetailActivity.class, open).setup().get();
		// The fields are filled only after loading, so the test waits for the name.
		waitFor(() -> text(detail, R.id.food_name).length() > 0);
		assertEquals("Rice", text(detail, R.id.food_name));
		assertEquals("116kal/0.15kg", text(detail, R.id.kal_kg));
		assertEquals("Boiled", text(detail, R.id.food_detail));
		assertNotNull(((ImageView) detail.findViewById(R.id.food_head)).getDrawable());

		// The pen opens the edit screen for the same id.
		detail.findViewById(R.id.pen_update).performClick();
		Intent edit = shadowOf(detail).getNextStartedActivity();
		assertEquals(FoodUpdateDataActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(rice.getId(), edit.getIntExtra("id", -1));
	}

	private FoodUpdateDataActivity openEdit(int id) throws InterruptedException {
		Intent open = new Intent(app, FoodUpdateDataActivity.class).putExtra("id", id);
		FoodUpdateDataActivity edit = Robolectric.buildActivity(FoodUpdateDataActivity.class, open).setup().get();
		// Waits until the detail field is filled, which shows the food has loaded.
		waitFor(() -> text(edit, R.id.foodDetailed_edt).length() > 0);
		return edit;
	}

	@Test
	public void editRewritesTheSameFoodKeepingItsPicture() throws Exception {
		FoodItemEntity apple = seed("Apple", "52", "100", "Fresh");
		seed("Rice", "116", "0.15", "Boiled");
		FoodUpdateDataActivity edit = openEdit(apple.getId());
		assertEquals("Apple", text(edit, R.id.foodName_edt));
		assertEquals("100", text(edit, R.id.foodHeavy_edt));
		assertEquals("52", text(edit, R.id.foodKal_edt));

		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) edit.findViewById(R.id.foodKal_edt)).getInputType());
		((EditText) edit.findViewById(R.id.foodKal_edt)).setText("60");
		// Saving an edit updates the row in place: the count stays at two, and with no new picture
		// the picture path is unchanged.
		edit.findViewById(R.id.addfood_btn).performClick();
		assertEquals(FoodListActivity.class.getName(), startedClass(edit));
		assertEquals(2, dao.queryFoodData().size());
		FoodItemEntity saved = dao.findFoodData(apple.getId() + "");
		assertEquals("60", saved.getFoodKal());
		assertEquals("Apple", saved.getFoodName());
		assertEquals(apple.getHeadImgUrl(), saved.getHeadImgUrl());
	}

	@Test
	public void editRefusesEmptiedFieldAndStoresANewPicture() throws Exception {
		FoodItemEntity apple = seed("Apple", "52", "100", "Fresh");
		FoodUpdateDataActivity edit = openEdit(apple.getId());
		EditText name = (EditText) edit.findViewById(R.id.foodName_edt);
		// An emptied name is refused with the same toast, and the stored food keeps its name.
		name.setText("");
		edit.findViewById(R.id.addfood_btn).performClick();
		assertEquals(app.getString(R.string.complete_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
		assertEquals("Apple", dao.findFoodData(apple.getId() + "").getFoodName());

		name.setText("Green apple");
		// The camera is started only to check its output folder; its result is never delivered,
		// and the album picture is used instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		picker(edit).findViewById(R.id.textview_dialog_take_picture).performClick();
		Uri shot = shadowOf(edit).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(new File(shot.getPath()).getParentFile().isDirectory());
		pickAlbumPicture(edit);
		// The new crop is stored under a new, non-empty path that replaces the old one.
		edit.findViewById(R.id.addfood_btn).performClick();
		FoodItemEntity saved = dao.findFoodData(apple.getId() + "");
		assertEquals("Green apple", saved.getFoodName());
		assertNotEquals(apple.getHeadImgUrl(), saved.getHeadImgUrl());
		assertTrue(new File(saved.getHeadImgUrl()).length() > 0);
	}

	@Test
	public void longPressAsksAndOkDeletesFood() throws Exception {
		seed("Apple", "52", "100", "Fresh");
		FoodItemEntity rice = seed("Rice", "116", "0.15", "Boiled");
		FoodListActivity list = Robolectric.buildActivity(FoodListActivity.class).setup().get();
		ListView lv = laidOutList(list);

		// The long-click listener is called directly for row 0, the apple.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button only closes the dialog, so both foods remain.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, dao.queryFoodData().size());

		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.yes_or_not_delete), shadowOf(ask).getMessage().toString());
		// The positive button deletes the pressed food; the looper is drained so the list reload
		// runs.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<FoodItemEntity> left = dao.queryFoodData();
		assertEquals(1, left.size());
		assertEquals(rice.getId(), left.get(0).getId());
		// Laying the list out again shows that the adapter now holds the rice alone.
		lv = laidOutList(list);
		assertEquals(1, lv.getChildCount());
		assertEquals("Rice", text(lv.getChildAt(0), R.id.food_name));
	}
}
