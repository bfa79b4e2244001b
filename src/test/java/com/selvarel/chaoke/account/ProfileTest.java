package com.selvarel.chaoke.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.selvarel.chaoke.dialog.DialogSetULable;
import com.selvarel.chaoke.dialog.DialogSetUName;
import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.chaoke.ui.SetUserData;
import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.File;
import java.time.LocalDate;
import java.time.Period;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AccountTestBase {

	/** Clicks the menu's view, edits the dialog it opens, saves, and hands the result back to the menu. */
	private void edit(MenuActivity m, int view, Class<? extends Activity> dialog, int field, String value)
			throws InterruptedException {
		String shown = text(m, view);
		m.findViewById(view).performClick();
		IntentForResult request = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(dialog.getName(), request.intent.getComponent().getClassName());
		Activity d = Robolectric.buildActivity(dialog, request.intent).setup().get();
		assertEquals(shown, text(d, field));
		((EditText) d.findViewById(field)).setText(value);
		d.findViewById(R.id.ok).performClick();
		waitFor(d::isFinishing);
		shadowOf(m).receiveResult(request.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(value, text(m, view));
	}

	@Test
	public void nicknameAndSignatureAreSavedAndShownOnTheMenu() throws Exception {
		StubServer.User amy = signIn("amy@chaoke.test");
		MenuActivity m = menu().get();
		waitFor(() -> "amy".equals(text(m, R.id.menu_user_name)));
		edit(m, R.id.menu_user_name, DialogSetUName.class, R.id.username, "Amy B");
		edit(m, R.id.menu_user_lable, DialogSetULable.class, R.id.userlable, "Runs daily");
		assertEquals("Amy B", api.profileOf(amy).nickname);
		assertEquals("Runs daily", api.profileOf(amy).bio);
	}

	private String okRefused(Activity d, int field, String value) throws InterruptedException {
		ShadowToast.reset();
		((EditText) d.findViewById(field)).setText(value);
		d.findViewById(R.id.ok).performClick();
		waitForToast();
		assertFalse(d.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void dialogsRefuseEmptyValuesAndShowTheServersError() throws Exception {
		StubServer.User amy = signIn("amy@chaoke.test");
		Activity name = Robolectric.buildActivity(DialogSetUName.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogSetUName.class).putExtra("name", "amy")).setup().get();
		assertEquals(name.getString(R.string.nickname_cannot_null), okRefused(name, R.id.username, "  "));
		Activity lable = Robolectric.buildActivity(DialogSetULable.class).setup().get();
		assertEquals(lable.getString(R.string.userinfo_fill_info), okRefused(lable, R.id.userlable, ""));
		amy.token = "expired";
		assertEquals("Please sign in first", okRefused(name, R.id.username, "Zed"));
		assertEquals("amy", api.profileOf(amy).nickname);
	}

	@Test
	public void avatarIsCroppedShownUploadedAndLoadedBackFromTheStub() throws Exception {
		StubServer.User amy = signIn("amy@chaoke.test");
		MenuActivity m = menu().get();
		m.findViewById(R.id.menu_user_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(chosen));
		IntentForResult crop = shadowOf(m).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(chosen, crop.intent.getData());
		Bitmap cropped = Bitmap.createBitmap(206, 206, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(m).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(isRed(((ImageView) m.findViewById(R.id.menu_user_image)).getDrawable()));
		waitFor(() -> api.profileOf(amy).avatar != null);

		new File(BitmapUtil.getSDPath() + "/Chaoke/xiaoma.jpg").delete();
		MenuActivity next = menu().get();
		ImageView image = (ImageView) next.findViewById(R.id.menu_user_image);
		waitFor(() -> isRed(image.getDrawable()));
	}

	private static boolean isRed(Drawable d) {
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(c) > 230 && Color.green(c) < 30 && Color.blue(c) < 30;
	}

	/** Types the values into the personal data screen opened with the given intent. */
	private SetUserData fill(Intent intent, String weight, String height, String target, LocalDate birthday) {
		SetUserData s = Robolectric.buildActivity(SetUserData.class, intent).setup().get();
		((EditText) s.findViewById(R.id.weight)).setText(weight);
		((EditText) s.findViewById(R.id.height)).setText(height);
		((EditText) s.findViewById(R.id.targetweight)).setText(target);
		if (birthday != null) {
			s.findViewById(R.id.year).performClick();
			DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
			d.updateDate(birthday.getYear(), birthday.getMonthValue() - 1, birthday.getDayOfMonth());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowToast.reset();
		return s;
	}

	@Test
	public void personalDataIsKeptWhereTheOtherScreensReadIt() {
		signIn("amy@chaoke.test");
		LocalDate birthday = LocalDate.of(1990, 5, 20);
		MenuActivity m = menu().get();
		m.findViewById(R.id.person_info).performClick();
		SetUserData s = fill(started(m, SetUserData.class), "70.5", "175", "65", birthday);
		assertEquals("1990-05-20", text(s, R.id.year));
		s.findViewById(R.id.woman).performClick();
		s.findViewById(R.id.savebutton).performClick();
		assertTrue(s.isFinishing());
		assertEquals("70.5", prefs().getString("user_weight", ""));
		assertEquals("175", prefs().getString("user_height", ""));
		assertEquals("65", prefs().getString("target_weight", ""));
		assertEquals(Period.between(birthday, LocalDate.now()).getYears(), prefs().getInt("age", -1));
		assertEquals("false", prefs().getString("gender", ""));

		SetUserData again = Robolectric.buildActivity(SetUserData.class).setup().get();
		assertEquals("70.5", text(again, R.id.weight));
		assertEquals("1990-05-20", text(again, R.id.year));
		assertTrue(((RadioButton) again.findViewById(R.id.woman)).isChecked());
	}

	@Test
	public void personalDataRefusesMissingValuesAndCountsAgeInFullYears() {
		signIn("amy@chaoke.test");
		LocalDate today = LocalDate.now();
		String[][] bad = { { "", "175", "65" }, { "70", "0", "65" }, { "70", "175", "x" } };
		for (String[] v : bad) {
			SetUserData s = fill(null, v[0], v[1], v[2], today.minusYears(30));
			s.findViewById(R.id.savebutton).performClick();
			assertEquals(s.getString(R.string.complete_info), ShadowToast.getTextOfLatestToast());
			assertFalse(s.isFinishing());
		}
		for (LocalDate birthday : new LocalDate[] { null, today.plusDays(1) }) {
			SetUserData s = fill(null, "70", "175", "65", birthday);
			s.findViewById(R.id.savebutton).performClick();
			assertEquals(s.getString(R.string.complete_info), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(prefs().contains("user_weight"));
		SetUserData s = fill(null, "70", "175", "65", today.minusYears(30).plusDays(1));
		s.findViewById(R.id.savebutton).performClick();
		assertEquals(29, prefs().getInt("age", -1));
		assertEquals("true", prefs().getString("gender", ""));
	}
}
