/*
 * Builds a new food entry from text fields plus a photo, stores it with FoodDao and returns to
 * FoodListActivity. Tapping the image opens a popup offering camera, album or cancel. Camera and
 * album results both go through a square crop, and the cropped bitmap is written as a JPEG under
 * IMAGE_FILE_PATH; that path becomes filePath. Request code 1 is the album pick, 2 the camera shot
 * and 3 the crop, so onActivityResult chains 1 or 2 into 3. Saving is refused until every text
 * field is filled and filePath holds a written image.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.db.FoodDao;
import com.selvarel.chaoke.entity.FoodItemEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.File;
import java.io.FileOutputStream;

public class FoodAddActivity extends Activity {

	private static final String TAG = "FoodAddActivity";

	/**
	 * Path of the cropped JPEG written by setPicToView. It stays null until a crop is saved and is
	 * reset to null when writing fails, and in both cases saving is blocked.
	 */
	private String filePath; // 选择文件路径

	/**
	 * Camera target file, chosen before the camera starts so that onActivityResult can find the
	 * shot for request code 2.
	 */
	private String takePicturePath; // 拍摄路径

	/**
	 * Folder on external storage that holds both camera shots and cropped images.
	 */
	private String IMAGE_FILE_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/head_pic"; // 文件存储路径

	private ImageView back_btn, addfood_btn;
	private ImageView foodHeadImage; // 上传图片按钮

	private TextView head_title;

	private PopupWindow mPopupWindowDialog; // 弹出popupWindow选择框

	// 三个需要处理的按钮
	private TextView mTextViewDialogTakePicture;
	private TextView mTextViewDialogAlbum;
	private TextView mTextViewDialogCancel;

	// 食物各种属性
	private EditText foodName_edt, foodHeavy_edt, foodKal_edt, foodDetailed_edt;

	private FoodDao foodDao;

	private FoodItemEntity food;

	// 字体设置
	private TypefaceUtil tfutil = new TypefaceUtil(this);

	public final static int CAMERA_WITH_DATA = 3023;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodadd);

		InitView();
	}

	/**
	 * 初始化控件
	 */
	private void InitView() {

		ButtonListener listener = new ButtonListener();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(listener);

		addfood_btn = (ImageView) findViewById(R.id.addfood_btn);
		addfood_btn.setOnClickListener(listener);

		foodHeadImage = (ImageView) findViewById(R.id.foodHeadImage);
		foodHeadImage.setOnClickListener(listener);

		foodName_edt = (EditText) findViewById(R.id.foodName_edt);
		foodHeavy_edt = (EditText) findViewById(R.id.foodHeavy_edt);
		foodKal_edt = (EditText) findViewById(R.id.foodKal_edt);
		foodDetailed_edt = (EditText) findViewById(R.id.foodDetailed_edt);

		foodDao = new FoodDao(getApplicationContext());

		// 弹出popupWindow选择框
		LayoutInflater layout_inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layout_inflater.inflate(
				R.layout.post_daily_picture_choose_dialog, null);

		// 绑定控件
		mTextViewDialogTakePicture = (TextView) view
				.findViewById(R.id.textview_dialog_take_picture);
		mTextViewDialogAlbum = (TextView) view
				.findViewById(R.id.textview_dialog_album);
		mTextViewDialogCancel = (TextView) view
				.findViewById(R.id.textview_dialog_cancel);

		// 初始化mPopupWindowDialog
		mPopupWindowDialog = new PopupWindow(view,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();

		// An empty background drawable together with setOutsideTouchable lets a touch outside the
		// popup dismiss it.
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(
				getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);

		// 三个按钮事件监听
		mTextViewDialogTakePicture.setOnClickListener(listener);
		mTextViewDialogAlbum.setOnClickListener(listener);
		mTextViewDialogCancel.setOnClickListener(listener);

		// 设置字体
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setTypeface(tfutil.getmFaceKunlun());

	}

	/***
	 * 
	 * 按钮监听事件
	 * 
	 */
	private class ButtonListener implements View.OnClickListener {

		Intent intent;

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// 返回
			case R.id.back_btn:
				intent = new Intent(FoodAddActivity.this, FoodListActivity.class);
				startActivity(intent);
				break;
			// 添加食物
			case R.id.addfood_btn:

				String foodNameString = foodName_edt.getText().toString();
				String foodHeavyString = foodHeavy_edt.getText().toString();
				String foodKalStrign = foodKal_edt.getText().toString();
				String footheadImgUrl = filePath;
				Log.i(TAG, "我是图片路径" + filePath);
				String foodDetailedString = foodDetailed_edt.getText()
						.toString();

				// All five values must be present; the image is tested with TextUtils.isEmpty
				// because filePath is null until a crop has been written.
				if (foodNameString.equals("") || foodHeavyString.equals("")
						|| foodKalStrign.equals("")
						|| TextUtils.isEmpty(footheadImgUrl)
						|| foodDetailedString.equals("")) {
					Toast.makeText(getApplicationContext(),
							R.string.complete_info, Toast.LENGTH_SHORT).show();
				} else {

					// The image path is passed first, then the name, calorie, weight and detail
					// text, all as the raw strings typed in.
					food = new FoodItemEntity(footheadImgUrl, foodNameString,
							foodKalStrign, foodHeavyString, foodDetailedString);
					foodDao.insertFoodData(food);

					intent = new Intent(FoodAddActivity.this, FoodListActivity.class);
					startActivity(intent);

				}

				break;
			// 添加食物图片
			case R.id.foodHeadImage:

				// The keyboard is hidden first so it does not cover the popup shown at the bottom
				// of the screen.
				InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imManager.isActive()) {
					imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// 弹出选择框
				if (mPopupWindowDialog != null) {
					mPopupWindowDialog.showAtLocation(
							(View) findViewById(R.id.foodHeadImage),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
							0, 0);
				}
				break;

			case R.id.textview_dialog_take_picture:
				// 拍照
				if (!Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					Toast.makeText(FoodAddActivity.this, R.string.notcard, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Intent cameraintent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The current time in milliseconds goes into the file name, so each shot gets a
				// new file.
				takePicturePath = IMAGE_FILE_PATH + "/IMG"
						+ System.currentTimeMillis() + ".jpg";
				new File(IMAGE_FILE_PATH).mkdirs();// 相机只能写入已有的文件夹
				File file = new File(takePicturePath);
				Uri u = Uri.fromFile(file);
				cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, u);
				// EXTRA_OUTPUT makes the camera write the picture to takePicturePath instead of
				// returning it in the result intent, which is why request code 2 rebuilds the Uri
				// from that path.
				startActivityForResult(cameraintent, 2);
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
				break;
			case R.id.textview_dialog_album:
				// 相册
				Intent albums = new Intent(Intent.ACTION_PICK, null);
				albums.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

				takePicturePath = getIntent().getStringExtra("data");
				startActivityForResult(albums, 1);
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
				break;
			case R.id.textview_dialog_cancel:
				if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
					mPopupWindowDialog.dismiss();
				}
				break;
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled album pick, camera shot or crop falls through and is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: {
				try {
					// For request 1 the picked image's content Uri comes back in the result
					// intent; any failure here, such as a null intent, is only logged.
					Uri uri = data.getData();
					startPhotoZoom(uri);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
				break;
			case 2: {
				try {
					File temp = new File(takePicturePath);
					Uri fileUri = Uri.fromFile(temp);
					startPhotoZoom(fileUri);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
				break;
			case 3: {
				try {
					// The crop result carries the bitmap in its extras because startPhotoZoom asks
					// for return-data.
					if (data != null) {
						setPicToView(data);

					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
				break;
			}
		}

	}

	public void startPhotoZoom(Uri uri) {

		// Asks a crop activity for a 1:1 selection scaled to 150 by 150 pixels, with the bitmap
		// returned under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap bitmap = extras.getParcelable("data");
			FileOutputStream outputStream = null;
			// The folder is created here too, because an album pick never passes through the
			// camera branch that creates it.
			File file = new File(IMAGE_FILE_PATH);
			file.mkdirs();// 创建文件夹
			// Each crop gets a new millisecond-stamped name, so an earlier image file is not
			// overwritten.
			filePath = IMAGE_FILE_PATH + "/" + System.currentTimeMillis()
					+ ".jpg";

			try {
				outputStream = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);// 把数据写入文件
			} catch (Exception e) {
				e.printStackTrace();
				filePath = null;// 图片没有写成，不能作为食物图片保存
			} finally {
				// If the stream never opened, flush throws here and is caught.
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The preview is updated whether or not the file was written, so only filePath
				// tells whether saving can go ahead.
				foodHeadImage.setImageBitmap(bitmap);
			}
		}
	}

}
