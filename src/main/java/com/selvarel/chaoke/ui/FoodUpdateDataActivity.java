/*
 * Edit screen for one food record. onCreate runs InitView to bind the views and build a popup for
 * choosing a picture source, then SetText. SetText loads the record by the intent's "id", and a
 * worker thread message with arg1 200 makes updateHandler fill the edit fields on the main thread.
 * Choosing a picture goes camera (request 2) or gallery (request 1), then crop through
 * startPhotoZoom (request 3). setPicToView then writes the cropped bitmap as a JPEG under
 * IMAGE_FILE_PATH and records its path in filePath. Save builds a new entity with the same id,
 * using filePath if it is set and the stored image URL otherwise, calls updateFoodData, and opens
 * the list screen.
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

public class FoodUpdateDataActivity extends Activity {

	private static final String TAG = "FoodUpdateDataActivity";
	private ImageView back_btn;
	private PopupWindow mPopupWindowDialog;
	public static final int CAMERA_WITH_DATA = 3023;

	private EditText foodName_edt;
	private EditText foodHeavy_edt;
	private EditText foodKal_edt;
	private EditText foodDetailed_edt;

	private ImageView addfood_btn;
	private ImageView foodHeadImage;

	private TextView mTextViewDialogTakePicture;
	private TextView mTextViewDialogAlbum;
	private TextView mTextViewDialogCancel;
	private FoodItemEntity food;
	private FoodDao foodDao;

	/**
	 * Stays null until a cropped picture has been written, and Save uses that to choose between
	 * the new picture and the stored one.
	 */
	private String filePath;
	/**
	 * Where the camera is told to write its photo; the camera branch of onActivityResult reads the
	 * file back from here.
	 */
	private String takePicturePath;
	/**
	 * Worked out when the activity is constructed, as a "head_pic" folder at the root of external
	 * storage.
	 */
	private String IMAGE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/head_pic";
	String footheadImgUrl;

	String food_name;
	String food_heavy;
	String food_kal;
	String food_headimg_url;
	String food_deatail;

	int id;

	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private TextView head_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodupdatedata);
		InitView();
		// InitView must run first, because the message that SetText posts fills the views that
		// InitView looks up.
		SetText();
	}

	private void SetText() {
		//拿到id
		Intent intent = getIntent();
		// Same "id" extra that FoodDetailActivity passes.
		id = intent.getExtras().getInt("id");

		//通过id查询到实体类
		foodDao = new FoodDao(getApplicationContext());
		food = foodDao.findFoodData(id + "");

		food_name = food.getFoodName();
		food_heavy = food.getFoodKg();
		food_kal = food.getFoodKal();
		food_headimg_url = food.getHeadImgUrl();
		food_deatail = food.getFoodDetail();

		//发送处理
		new Thread() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.arg1 = 200;// 成功
				// arg1 200 is the only case updateHandler acts on.
				updateHandler.sendMessage(msg);
			}
		}.start();
	}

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

		// Inflated without a parent; its three text views share the activity's ButtonListener.
		View menuView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.post_daily_picture_choose_dialog, null);

		mTextViewDialogTakePicture = (TextView) menuView.findViewById(R.id.textview_dialog_take_picture);
		mTextViewDialogAlbum = (TextView) menuView.findViewById(R.id.textview_dialog_album);
		mTextViewDialogCancel = (TextView) menuView.findViewById(R.id.textview_dialog_cancel);
		mPopupWindowDialog = new PopupWindow(menuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take the Back key and touches, and the empty background
		// together with outside-touchable lets a touch outside close it.
		mPopupWindowDialog.setFocusable(true);
		mPopupWindowDialog.update();
		mPopupWindowDialog.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		mPopupWindowDialog.setOutsideTouchable(true);

		mTextViewDialogTakePicture.setOnClickListener(listener);
		mTextViewDialogAlbum.setOnClickListener(listener);
		mTextViewDialogCancel.setOnClickListener(listener);

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setTypeface(tfutil.getmFaceKunlun());
	}

	private class ButtonListener implements View.OnClickListener {
		Intent intent;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back_btn:
					intent = new Intent(FoodUpdateDataActivity.this, FoodListActivity.class);
					startActivity(intent);
					break;
				case R.id.addfood_btn:
					String foodNameString = foodName_edt.getText().toString();
					String foodHeavyString = foodHeavy_edt.getText().toString();
					String foodKalString = foodKal_edt.getText().toString();
					// With no new cropped picture, the record keeps its stored image URL.
					if (filePath == null) {
						footheadImgUrl = food_headimg_url;
					} else {
						footheadImgUrl = filePath;
					}
					String foodDetailedString = foodDetailed_edt.getText().toString();

					// Any empty field shows a toast and saves nothing; the check is for the empty
					// string only, so a field holding just " " counts as filled.
					if (foodNameString.equals("") || foodHeavyString.equals("") || foodKalString.equals("") || footheadImgUrl.equals("") || foodDetailedString.equals("")) {
						Toast.makeText(getApplicationContext(), R.string.complete_info, Toast.LENGTH_SHORT).show();
					} else {
						// Reusing the loaded id makes updateFoodData target the existing record,
						// and every other field comes from the edit boxes.
						food = new FoodItemEntity(id, footheadImgUrl, foodNameString, foodKalString, foodHeavyString, foodDetailedString);
						foodDao.updateFoodData(food);
						// A new list screen reads the table again, so it shows the edited values.
						intent = new Intent(FoodUpdateDataActivity.this, FoodListActivity.class);
						startActivity(intent);
					}

					break;
				case R.id.foodHeadImage:
					// Hides the keyboard so it does not cover the popup, which is shown at the
					// bottom of the window.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					if (mPopupWindowDialog != null) {
						mPopupWindowDialog.showAtLocation((View) findViewById(R.id.foodHeadImage), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
					break;
				case R.id.textview_dialog_take_picture:
					// The photo file goes under external storage, so the camera is only launched
					// when that storage is mounted.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						Toast.makeText(FoodUpdateDataActivity.this, R.string.notcard, Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Example: at a millisecond count of 12345 the photo path becomes
						// IMAGE_FILE_PATH + "/IMG12345.jpg".
						takePicturePath = IMAGE_FILE_PATH + "/IMG" + System.currentTimeMillis() + ".jpg";
						// The camera can only write into a folder that exists.
						new File(IMAGE_FILE_PATH).mkdirs();
						// With EXTRA_OUTPUT set, the camera writes to this file, which is why the
						// request 2 branch reads takePicturePath and not the result intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePicturePath)));
						startActivityForResult(intent, 2);
						if (mPopupWindowDialog != null && mPopupWindowDialog.isShowing()) {
							mPopupWindowDialog.dismiss();
						}
					}
					break;
				case R.id.textview_dialog_album:
					Intent intent1 = new Intent(Intent.ACTION_PICK, null);
					intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					// The gallery result is read from data.getData() in onActivityResult, not from
					// this path.
					takePicturePath = getIntent().getStringExtra("data");
					startActivityForResult(intent1, 1);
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

		// Only RESULT_OK is handled, so cancelling the camera, the gallery or the crop leaves the
		// picture and filePath unchanged.
		switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
					case 1:
						// 相册选择的
						try {
							// The URI of the picked gallery image goes straight into the crop
							// step.
							Uri originalUri = data.getData();
							startPhotoZoom(originalUri);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 2:
						// 相机拍摄的
						try {
							// The camera branch rebuilds the URI from the path set before the
							// camera was launched.
							File tempFile = new File(takePicturePath);
							Uri uri1 = Uri.fromFile(tempFile);
							startPhotoZoom(uri1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case 3:
						// 剪切图片返回
						try {
							// The crop result carries the bitmap in its extras because
							// startPhotoZoom asked for return-data.
							if (data != null) {
								setPicToView(data);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
				}
				break;
		}

	}

	/**
	 * Starts the crop screen for the given image; its result comes back to onActivityResult as
	 * request 3.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		// A 1 to 1 ratio keeps the crop square.
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 150);
		// The cropped image is requested at 150 by 150 pixels.
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 3);

	}

	private void setPicToView(Intent picdata) {
		// With no extras nothing is written, and filePath keeps whatever it held before.
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {

			// The "data" key is where the crop result puts the bitmap requested with return-data.
			Bitmap photo = bundle.getParcelable("data");
			FileOutputStream outputStream = null;

			File file = new File(IMAGE_FILE_PATH);
			file.mkdirs();

			// The file name is made from the current milliseconds, so earlier crops are not
			// overwritten; 12345 gives IMAGE_FILE_PATH + "/12345.jpg".
			filePath = IMAGE_FILE_PATH + "/" + System.currentTimeMillis() + ".jpg";

			try {
				outputStream = new FileOutputStream(filePath);
				// JPEG at quality 100, the highest setting.
				photo.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			} catch (Exception e) {
				e.printStackTrace();
				// Not written, so Save keeps the record's picture.
				filePath = null;
			} finally {
				// Flushing and closing happen in finally so the stream is closed whether or not
				// the write threw; errors here are only printed.
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The preview shows the new bitmap whether or not the file write succeeded.
			foodHeadImage.setImageBitmap(photo);
		}
	}

	/**
	 * Created as a field initializer, so it runs on the main thread's looper and may set the edit
	 * fields.
	 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.arg1) {
				//成功
				case 200:
					foodName_edt.setText(food_name);
					foodHeavy_edt.setText(food_heavy);
					foodKal_edt.setText(food_kal);

					// The stored image URL is parsed back into a Uri for the preview.
					Uri uri = Uri.parse(food_headimg_url);
					foodHeadImage.setImageURI(uri);

					foodDetailed_edt.setText(food_deatail);
					break;
				default:
					break;
			}
		}

	};
}
