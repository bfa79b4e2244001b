package com.selvarel.chaoke.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvarel.chaoke.ui.AboutChaokeActivity;
import com.selvarel.chaoke.ui.DietRecordActivity;
import com.selvarel.chaoke.ui.DumbbellActivity;
import com.selvarel.chaoke.ui.ElescalesActivity;
import com.selvarel.chaoke.ui.FeedbackActivity;
import com.selvarel.chaoke.ui.FoodListActivity;
import com.selvarel.chaoke.ui.MenuActivity;
import com.selvarel.chaoke.ui.RopeskipActivity;
import com.selvarel.chaoke.ui.SetUserData;
import com.selvarel.chaoke.ui.SmartPartsActivity;
import com.selvarel.chaoke.ui.WelcomeActivity;
import com.selvarel.chaoke.ui.customview.SlideMenu;
import com.selvarel.chaoke.utils.ByteDataConvert;
import com.selvarel.trainingbox.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.AccountApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends AccountTestBase {

	@Test
	public void showsTheProfileAndKeepsTheAdvertisedFoods() throws Exception {
		AccountApi.Profile p = api.profileOf(signIn("amy@chaoke.test"));
		p.nickname = "Amy";
		p.bio = "Runs daily";
		MenuActivity m = menu().get();
		waitFor(() -> "Amy".equals(text(m, R.id.menu_user_name)));
		assertEquals("Runs daily", text(m, R.id.menu_user_lable));
		waitFor(() -> prefs().contains("advertisement_calories"));
		assertEquals("1 bowl of rice,1 apple,1 glass of milk", prefs().getString("advertisement_name", ""));
		assertEquals("232,95,130", prefs().getString("advertisement_calories", ""));
	}

	@Test
	public void menuButtonSlidesTheMenuAndEachItemOpensItsScreen() {
		signIn("amy@chaoke.test");
		MenuActivity m = menu().get();
		SlideMenu slide = (SlideMenu) m.findViewById(R.id.slide_menu);
		m.findViewById(R.id.title_bar_menu_btn).performClick();
		assertFalse(slide.isMainScreenShowing());
		m.findViewById(R.id.title_bar_menu_btn).performClick();
		assertTrue(slide.isMainScreenShowing());
		int[] items = { R.id.tv_smart_parts, R.id.person_info, R.id.diet_record, R.id.tv_feedback, R.id.about_chaoke };
		Class<?>[] screens = { SmartPartsActivity.class, SetUserData.class, DietRecordActivity.class,
				FeedbackActivity.class, AboutChaokeActivity.class };
		for (int i = 0; i < items.length; i++) {
			m.findViewById(items[i]).performClick();
			started(m, screens[i]);
		}
	}

	private static Intent tap(MenuActivity m, int x, int y) {
		View layer1 = m.findViewById(R.id.layer1);
		layer1.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		layer1.performClick();
		return shadowOf(m).getNextStartedActivity();
	}

	@Test
	public void eachFeaturePictureOpensItsScreen() {
		signIn("amy@chaoke.test");
		MenuActivity m = menu().get();
		assertEquals(FoodListActivity.class.getName(), tap(m, 75, 75).getComponent().getClassName());
		assertEquals(DumbbellActivity.class.getName(), tap(m, 225, 75).getComponent().getClassName());
		Intent shop = tap(m, 150, 150);
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals(Uri.parse(m.getString(R.string.sall_store)), shop.getData());
		assertEquals(RopeskipActivity.class.getName(), tap(m, 75, 225).getComponent().getClassName());
		assertEquals(ElescalesActivity.class.getName(), tap(m, 225, 225).getComponent().getClassName());
		assertNull(tap(m, 3, 3));
		m.findViewById(R.id.title_bar_menu_btn).performClick();
		assertNull(tap(m, 75, 75));
	}

	@Test
	public void logoutAsksThenClearsTheTokenAndReturnsToWelcome() {
		signIn("amy@chaoke.test");
		MenuActivity m = menu().get();
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			m.findViewById(R.id.cancel_login).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(m.getString(R.string.main_menu_want_logout), shadowOf(d).getMessage().toString());
			assertFalse(prefs().getString("auth_token", "").isEmpty());
			d.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(prefs().contains("auth_token"));
		started(m, WelcomeActivity.class);
		assertTrue(m.isFinishing());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		signIn("amy@chaoke.test");
		MenuActivity m = menu().get();
		// The exit restarts the package, which a phone allows only with this permission.
		assertTrue(Arrays.asList(m.getPackageManager().getPackageInfo(m.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions)
				.contains(Manifest.permission.KILL_BACKGROUND_PROCESSES));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		m.dispatchKeyEvent(back);
		assertEquals(m.getString(R.string.main_menu_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			m.dispatchKeyEvent(back);
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(m.isFinishing());
	}

	private static Intent tag(int id) {
		byte[] bytes = new byte[4];
		ByteDataConvert.LongToBin(id, bytes, 0, 4);
		Tag tag = Tag.createMockTag(bytes, new int[0], new Bundle[0], 0L);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	@Test
	public void nfcTagOpensTheScaleForItsIdAndTheRopeForAnyOther() {
		signIn("amy@chaoke.test");
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class, tag(1409504073)).setup();
		started(c.get(), ElescalesActivity.class);
		c.pause().resume();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		c.pause().newIntent(tag(1409504074)).resume();
		started(c.get(), RopeskipActivity.class);
	}

	private static AlertDialog offer(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void offersANewerVersionAndDownloadsItWithProgress() throws Exception {
		signIn("amy@chaoke.test");
		api.versionCode = 2;
		api.versionName = "2.0";
		api.description = "Faster sync";
		api.apk = new byte[100000];
		Arrays.fill(api.apk, (byte) 7);
		MenuActivity m = menu().get();
		waitFor(() -> offer("Faster sync") != null);
		offer("Faster sync").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		ProgressBar bar = (ProgressBar) download.findViewById(R.id.updateProgress);
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent install = shadowOf(m).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(Arrays.equals(api.apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		assertEquals(100, bar.getProgress());
		assertEquals("100%", ((TextView) download.findViewById(R.id.progress_text)).getText().toString());
		// The percentage takes the dialog's own text colour, readable on its panel.
		assertEquals(new TextView(download.getContext()).getCurrentTextColor(),
				((TextView) download.findViewById(R.id.progress_text)).getCurrentTextColor());
		assertFalse(download.isShowing());
	}

	@Test
	public void theSameVersionOffersNothing() throws Exception {
		signIn("amy@chaoke.test");
		api.description = "Same build";
		MenuActivity m = menu().get();
		waitFor(() -> api.versionChecks.get() == 1);
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(offer("Same build"));
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
