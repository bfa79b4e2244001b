/*
 * Follows sharing from the scale screen's share button into WXEntryActivity. The scale screen
 * writes its picture to a file and puts a thumbnail in the intent. The share screen hands the
 * saved picture to the system chooser and turns the chooser's result into a toast before it
 * finishes. Robolectric's content resolver gets output streams for the first three image entries,
 * so the picture copied into the media store can be inspected. shareFromScale captures the intent
 * once, and each test replays it into fresh share activities.
 */
package com.selvarel.chaoke.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.selvarel.chaoke.ui.ElescalesActivity;
import com.selvarel.chaoke.ui.wxapi.WXEntryActivity;
import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest extends ScaleTestBase {
	/** Robolectric has no media store: the pictures written to its first entries are kept here. */
	private final Map<Uri, ByteArrayOutputStream> gallery = new HashMap<Uri, ByteArrayOutputStream>();

	@Before
	public void mediaStore() {
		for (int id = 1; id <= 3; id++) {
			final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			// The supplier puts a new stream into gallery each time the uri is opened, so gallery
			// holds only the last write to each uri.
			shadowOf(app.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				gallery.put(uri, new ByteArrayOutputStream());
				return gallery.get(uri);
			});
		}
	}

	/** The share screen as the scale screen's share button opens it. */
	private Intent shareFromScale() {
		ElescalesActivity scale = open();
		scale.findViewById(R.id.sharebtn).performClick();
		Intent intent = shadowOf(scale).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
		shadowOf(scale).clearNextStartedActivities();
		return intent;
	}

	@Test
	public void theScaleScreenSharesItsPictureToFriendsThroughTheSystemShare() {
		Intent intent = shareFromScale();
		// The scale screen's intent must carry share_type "2" and a thumbnail no larger than 200
		// by 200.
		assertEquals("2", intent.getStringExtra("share_type"));
		Bitmap thumb = intent.getParcelableExtra("bitmap_share");
		assertTrue(thumb.getWidth() <= 200 && thumb.getHeight() <= 200);
		// The full picture is written under the Chaoke folder of BitmapUtil.getSDPath(). The last
		// case of the next test shows that the share screen needs this file.
		assertTrue(new File(BitmapUtil.getSDPath() + "/Chaoke/" + BitmapUtil.SHARE_FILE_NAME).exists());

		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		// The share screen shows the very Bitmap object taken from the intent.
		assertSame(thumb, ((BitmapDrawable) ((ImageView) wx.findViewById(R.id.wx_share_image)).getDrawable()).getBitmap());
		wx.findViewById(R.id.wx_share_porsen).performClick();
		Intent chooser = shadowOf(wx).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(str(R.string.weichat_friends), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// EXTRA_STREAM must be one of the registered media uris and must have received bytes. An
		// unregistered uri yields null here and fails the test.
		assertTrue(gallery.get(stream).size() > 0);

		// RESULT_OK maps to share_result_success, and the screen finishes itself.
		shadowOf(wx).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(str(R.string.share_result_success), ShadowToast.getTextOfLatestToast());
		assertTrue(wx.isFinishing());
	}

	@Test
	public void momentsCancelAndAMissingPictureEachEndAsTheyShould() {
		Intent intent = shareFromScale();
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		wx.findViewById(R.id.wx_share_friend).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(wx).getNextStartedActivityForResult();
		assertEquals(str(R.string.weichat_friends_circle), chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
		// A cancelled chooser gives share_result_back. The screen's own cancel button below gives
		// share_result_cancel. In both cases the screen finishes.
		shadowOf(wx).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertEquals(str(R.string.share_result_back), ShadowToast.getTextOfLatestToast());
		assertTrue(wx.isFinishing());

		wx = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
		wx.findViewById(R.id.share_cancel).performClick();
		assertEquals(str(R.string.share_result_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(wx.isFinishing());

		// Once the saved file is deleted, a share screen started with no extras refuses to open
		// the chooser and shows share_result_denied instead.
		new File(BitmapUtil.getSDPath() + "/Chaoke/" + BitmapUtil.SHARE_FILE_NAME).delete();
		wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		wx.findViewById(R.id.wx_share_porsen).performClick();
		assertNull(shadowOf(wx).getNextStartedActivityForResult());
		assertEquals(str(R.string.share_result_denied), ShadowToast.getTextOfLatestToast());
	}
}
