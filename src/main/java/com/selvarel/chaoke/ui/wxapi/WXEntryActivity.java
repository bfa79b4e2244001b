/*
 * Share screen that receives a thumbnail in the "bitmap_share" extra and shows it. The two share
 * buttons differ only in the chooser title. share prefers the full picture saved by
 * BitmapUtil.saveBitmap and inserts it into the media store to get a content URL. It then starts
 * the system chooser for a result, and onActivityResult reports the outcome as a toast and closes
 * the screen. The cancel and return buttons close the screen directly.
 */
package com.selvarel.chaoke.ui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

/**
 * Share screen: shows the screenshot's thumbnail and hands the picture to the system share (ACTION_SEND),
 * titled for friends or for moments
 */
public class WXEntryActivity extends Activity implements OnClickListener {

	private static final int REQUEST_SHARE = 1;
	/**
	 * Only keeps the activity here; the font file is read later, when onCreate calls
	 * getmFaceKunlun on an attached activity.
	 */
	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private Bitmap bitmap_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wx_share);
		bitmap_share = getIntent().getParcelableExtra("bitmap_share");
		TextView titleview = (TextView) findViewById(R.id.titleview);
		titleview.setText(getResources().getString(R.string.share_to));
		titleview.setTypeface(tfutil.getmFaceKunlun());
		ImageView image = (ImageView) findViewById(R.id.wx_share_image);
		image.setImageBitmap(bitmap_share);
		findViewById(R.id.return_btn).setOnClickListener(this);
		findViewById(R.id.wx_share_porsen).setOnClickListener(this);
		findViewById(R.id.wx_share_friend).setOnClickListener(this);
		findViewById(R.id.share_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wx_share_porsen:
			share(R.string.weichat_friends);
			break;
		case R.id.wx_share_friend:
			share(R.string.weichat_friends_circle);
			break;
		case R.id.share_cancel:
			showToast(R.string.share_result_cancel);
			finish();
			break;
		case R.id.return_btn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shares the full saved screenshot, or the thumbnail passed in when there is none.
	 */
	private void share(int titleId) {
		Bitmap picture = BitmapUtil.getBitmap(BitmapUtil.SHARE_FILE_NAME);
		if (picture == null) {
			picture = bitmap_share;
		}
		String url = null;
		if (picture != null) {
			// insertImage copies the bitmap into the system gallery and returns its content URL as
			// text. It returns null when the insert fails, and that case is reported below as
			// denied.
			url = MediaStore.Images.Media.insertImage(getContentResolver(), picture,
					getResources().getString(R.string.app_name), null);
		}
		if (url == null) {
			showToast(R.string.share_result_denied);
			return;
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/jpeg");
		send.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		// Lets the chosen app read the gallery entry behind the URL.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Started for a result under REQUEST_SHARE so that onActivityResult can close this screen
		// once the chooser returns.
		startActivityForResult(Intent.createChooser(send, getResources().getString(titleId)), REQUEST_SHARE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SHARE) {
			// Most share targets return no result: only RESULT_OK counts as shared
			showToast(resultCode == RESULT_OK ? R.string.share_result_success : R.string.share_result_back);
			finish();
		}
	}

	private void showToast(int resId) {
		Toast toast = Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT);
		// Centres the toast and halves its default offsets.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}
}
