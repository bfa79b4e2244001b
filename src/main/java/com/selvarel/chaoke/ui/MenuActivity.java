/*
 * Main menu screen. It loads the user's profile and a food list from the server, draws a layered
 * picture whose opaque regions open feature screens, and starts the BLE service when Bluetooth
 * allows it. onCreate decodes the hit-test bitmaps, binds the views, starts the intro animation,
 * and launches the profile task, the food thread and the update check. Worker threads report back
 * to the main thread through `handler` using message codes 0, 1, 4, 300 and 400. Avatar changes go
 * through a chain of request codes: pick or capture, then crop, then display, upload and save.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.dialog.DialogSetULable;
import com.selvarel.chaoke.dialog.DialogSetUName;
import com.selvarel.chaoke.services.BluetoothLeManyService;
import com.selvarel.chaoke.ui.customview.SlideMenu;
import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.chaoke.utils.ByteDataConvert;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.chaoke.utils.Tools;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.chaoke.utils.UpdateVersionService;
import com.selvarel.trainingbox.ui.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品首页-1
 */
@SuppressLint("NewApi")
public class MenuActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "MenuActivity";

	/**
	 * Static, so it is shared by every instance of this screen. The first back press sets it and a
	 * timer clears it after 2000 ms.
	 */
	private static Boolean isExit = false;

	/**
	 * Five-layer drawable built in firstLay from the hit-test bitmaps, with every layer at zero
	 * inset.
	 */
	private LayerDrawable la;

	/**
	 * Kept decoded for the whole lifetime of the screen so the layer1 click handler can call
	 * getPixel on them. The order of the tests there decides which region wins.
	 */
	private Bitmap img_neun_diet;
	private Bitmap img_dumbbell;
	private Bitmap img_neun_talk;
	private Bitmap img_neun_jump;
	private Bitmap img_neun_weight;

	private TextView menu_user_name;
	private TextView menu_user_lable;
	private ImageView menu_user_image;

	private TextView tv_smart_parts;
	private TextView cancel_login;
	private TextView person_info;
	private TextView about_chaoke;

	private TextView diet_record;

	private ImageView layer1;
	private ImageView layer2;
	private ImageView layer3;
	private SlideMenu slideMenu;

	private TextView tv_feedback;
	/**
	 * Last touch position on layer1 in view pixels, written by the touch listener and read by the
	 * click listener that runs after it.
	 */
	private int x = 0;
	private int y = 0;

	/**
	 * Avatar shared by setDefaultData, the download thread in getBitmap and message 4. The handler
	 * only displays it when it is non-null.
	 */
	private Bitmap bitmap;

	private Handler handler;

	private UpdateVersionService updateVersionService;

	/**
	 * Request code for the system Bluetooth enable prompt. A non-cancelled result starts
	 * BluetoothLeManyService in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 10;
	/**
	 * 定义临时的sharedpreferences存储节点key名称
	 */
	private static final String FILENAME = "chaoke";

	/* 头像名称 */
	private static final String IMAGE_FILE_NAME = "/Chaoke/xiaoma.jpg";
	/**
	 * Avatar flow codes: 1 is a gallery pick and 2 a camera capture, and both lead to a crop
	 * request. 3 is the crop result, which carries the bitmap in its extras.
	 */
	private static final int IMAGE_REQUEST_CODE = 1;
	private static final int CAMERA_REQUEST_CODE = 2;
	private static final int RESULT_REQUEST_CODE = 3;

	/**
	 * Preferences file FILENAME, opened in onCreate. It holds auth_token, the cached profile
	 * fields and the food-list strings; `edit` is its single shared editor.
	 */
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;

	private String name;
	private String lable;

	/**
	 * Avatar dialog labels. Index 0 is the gallery and index 1 the camera, matching the `which`
	 * cases in showDialog.
	 */
	private String[] items = null;
	private String auth_token;

	/**
	 * Raw JSON from the food thread, plus the two comma-joined strings derived from it. Message
	 * 400 persists those two strings.
	 */
	private String advertisement;
	private String advertisement_name;
	private String advertisement_calories;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The call order below matters: firstLay must decode the bitmaps before the click handler
		// can test pixels, init and setView bind the views that setAni and setStype use, and
		// auth_token must be read before the network tasks start.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		edit = share.edit();
		auth_token = share.getString("auth_token", "");
		items = new String[] { getResources().getString(R.string.main_menu_select_image),
				getResources().getString(R.string.main_menu_photograph), };

		firstLay();
		init();

		setAni();
		setView();
		setStype();
		checkedVersion();
		// Worker threads post here. 0 shows a network error toast and 1 a timeout toast; 4 shows
		// the downloaded avatar; 300 reveals layer3 with an animation; 400 writes the food strings
		// to preferences on the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast toast = null;
				switch (msg.what) {
				case 0:
					toast = Toast.makeText(MenuActivity.this, getResources()
							.getString(R.string.main_menu_network_connection_exception), Toast.LENGTH_SHORT);
					break;
				case 1:
					toast = Toast.makeText(MenuActivity.this,
							getResources().getString(R.string.main_menu_network_connection_timeout), Toast.LENGTH_SHORT);
					break;
				case 4:
					System.out.println("" + bitmap);
					if (null != bitmap) {
						menu_user_image.setImageBitmap(bitmap);
					}
					break;
				case 300:
					Animation operatingAnim = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.animenu_on);
					layer3.setVisibility(View.VISIBLE);
					layer3.startAnimation(operatingAnim);
					break;
				case 400:
					edit.putString("advertisement_calories", advertisement_calories);
					edit.putString("advertisement_name", advertisement_name);
					edit.commit();
					break;

				default:
					break;
				}
				if (null != toast) {
					// Halving the default offsets keeps the toast close to the exact screen
					// centre. The same placement is used for every toast on this screen.
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}

			}
		};
		// The profile request and the food-list thread run in parallel, and each reads auth_token
		// independently. `thread` is a field, so it is started exactly once per instance; a second
		// start would throw IllegalThreadStateException.
		MyTask task = new MyTask();
		task.execute("http://www.sports-api.example/api/users/profile");
		thread.start();

		// BluetoothManager exists only from API 18. Older systems get a toast and never reach the
		// BLE service.
		if (Build.VERSION.SDK_INT < 18) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_system_below), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		} else {
			try {
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (null == mBluetoothAdapter) {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_notbluetooth), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_notblebluetooth), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				} else if (!mBluetoothAdapter.isEnabled()) {
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// The service is then started from onActivityResult, but only if the user
						// does not cancel the prompt.
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					}
				} else {
					Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeManyService.class);
					Log.i("start", startService(gattServiceIntent) + "");
				}
			} catch (NoClassDefFoundError e) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_notblebluetooth), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
			}
		}
	}

	private void checkedVersion() {
		// A zero delay still posts the update check to the main looper, so it runs after onCreate
		// and the rest of the current message have finished.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				updateVersionService = new UpdateVersionService(auth_token, MenuActivity.this);
				updateVersionService.checkUpdate();
			}
		}, 0);
	}

	private void setStype() {
		TypefaceUtil tu = new TypefaceUtil(this);
		tv_smart_parts.setTypeface(tu.getmFaceKunlun());
		cancel_login.setTypeface(tu.getmFaceKunlun());
		person_info.setTypeface(tu.getmFaceKunlun());
		about_chaoke.setTypeface(tu.getmFaceKunlun());
		diet_record.setTypeface(tu.getmFaceKunlun());
		menu_user_name.setTypeface(tu.getmFaceKunlun());
		menu_user_lable.setTypeface(tu.getmFaceKunlun());
		tv_feedback.setTypeface(tu.getmFaceKunlun());
	}

	private void setAni() {
		// layer2 spins with a linear interpolator. Two seconds later a timer thread sends message
		// 300 so that layer3 fades in on the main thread. The timer only touches `handler` when it
		// fires, which is after onCreate has assigned it.
		Animation operatingAnim = AnimationUtils.loadAnimation(MenuActivity.this, R.anim.animenu);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		layer2.startAnimation(operatingAnim);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(300);
			}
		}, 2000);
	}

	/**
	 * Runs on every onStart, filling the header from cached preferences and the avatar file saved
	 * on external storage. A successful profile response in MyTask later overwrites these values.
	 */
	protected void setDefaultData() {
		name = share.getString("user_name", "");
		lable = share.getString("user_lable", "");
		setPersonInfo();
		bitmap = BitmapUtil.getBitmap("xiaoma.jpg");
		if (null != bitmap) {
			menu_user_image.setImageBitmap(bitmap);
		}
	}

	private void setView() {
		menu_user_image = (ImageView) findViewById(R.id.menu_user_image);
		menu_user_name = (TextView) findViewById(R.id.menu_user_name);
		menu_user_lable = (TextView) findViewById(R.id.menu_user_lable);

		menu_user_image.setOnClickListener(this);
		menu_user_name.setOnClickListener(this);
		menu_user_lable.setOnClickListener(this);
	}

	/**
	 * Dialog results are matched by resultCode before requestCode is checked. The name and label
	 * dialogs, started with codes 100 and 80, are recognised only by the result codes they return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (DialogSetUName.RESULT_NAME == resultCode) {
			Bundle b = data.getExtras();
			name = b.getString("nickname");
			menu_user_name.setText(name);
		} else if (DialogSetULable.RESULT_LABLE == resultCode) {
			Bundle b = data.getExtras();
			lable = b.getString("bio");
			menu_user_lable.setText(lable);
		} else if (IMAGE_REQUEST_CODE == requestCode) {
			Log.i("head", "IMAGE_REQUEST_CODE");
			if (data != null) {
				// A gallery pick returns a content URI. It goes straight to the crop screen, which
				// returns with RESULT_REQUEST_CODE.
				startPhotoZoom(data.getData());
			}
		} else if (CAMERA_REQUEST_CODE == requestCode) {
			if (resultCode != Activity.RESULT_CANCELED) {
				if (Tools.hasSdcard()) {
					// The camera wrote its full-size image to this file, as set through
					// EXTRA_OUTPUT in showDialog. The file, not the returned intent, is handed to
					// the crop screen.
					File tempFile = new File(Environment.getExternalStorageDirectory() + IMAGE_FILE_NAME);
					Log.i("wen", Environment.getExternalStorageDirectory() + IMAGE_FILE_NAME);
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_notcard), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}
		} else if (RESULT_REQUEST_CODE == requestCode) {
			if (data == null)
				Log.i("wen", "data is null");
			if (data != null) {
				// The cropped bitmap arrives in the intent extras because startPhotoZoom asked for
				// return-data.
				getImageToView(data);
			}
		} else if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode != Activity.RESULT_CANCELED) {
				Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeManyService.class);
				Log.i("start", startService(gattServiceIntent) + "");
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any region highlighted by the last tap when the user comes back from the screen it
		// opened.
		layer1.setAlpha(0);
		String action = this.getIntent().getAction();
		Log.i("MenuActivity", "action:" + action);
		// 判断的是跳上脂秤还是智能跳绳的NFC
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tag = (Tag) getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
			getIntent().setAction(null); // handled once, not again on every resume
			// ByteDataConvert.BinToInt turns the tag id into an int, reading from offset 0 with
			// length 4. One specific value opens the scale screen, and any other tag opens the
			// rope-skip screen.
			int id = ByteDataConvert.BinToInt(tag.getId(), 0, 4);
			Log.i("MenuActivity", "TAG ---:" + ByteDataConvert.BinToInt(tag.getId(), 0, 4));
			if (1409504073 == id) {
				Intent intent = new Intent(MenuActivity.this, ElescalesActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(MenuActivity.this, RopeskipActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would keep returning the launch intent and a new NFC tag would
		// never reach onResume.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, separately from the check in onCreate. Its enable button uses
		// startActivity rather than startActivityForResult, so enabling Bluetooth from this dialog
		// does not pass through the REQUEST_ENABLE_BT branch.
		checkBluetooth();
		setDefaultData();
	}

	private void init() {
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		tv_feedback.setOnClickListener(this);
		layer2 = (ImageView) findViewById(R.id.layer2);
		layer3 = (ImageView) findViewById(R.id.layer3);
		diet_record = (TextView) findViewById(R.id.diet_record);
		about_chaoke = (TextView) findViewById(R.id.about_chaoke);
		slideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		ImageView menuImg = (ImageView) findViewById(R.id.title_bar_menu_btn);
		cancel_login = (TextView) findViewById(R.id.cancel_login);
		person_info = (TextView) findViewById(R.id.person_info);
		tv_smart_parts = (TextView) findViewById(R.id.tv_smart_parts);
		tv_smart_parts.setOnClickListener(this);
		person_info.setOnClickListener(this);
		cancel_login.setOnClickListener(this);
		menuImg.setOnClickListener(this);

		about_chaoke.setOnClickListener(this);
		diet_record.setOnClickListener(this);

		layer1 = (ImageView) findViewById(R.id.layer1);
		// The resource set on the next line replaces this drawable. layer1 then acts as a
		// highlight overlay whose alpha is 0 until a region is tapped.
		layer1.setImageDrawable(la);
		layer1.setImageResource(R.drawable.main_neun_diet);
		layer1.setAlpha(0);
		layer1.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 根据触点落在哪张图片的非透明像素上决定跳转
				if (slideMenu.isMainScreenShowing()) {
					// Regions are tested in a fixed order: diet, dumbbell, talk, jump, weight. The
					// first bitmap with a non-zero ARGB pixel at the touch point wins. For
					// example, a point opaque in both the diet and dumbbell images opens
					// FoodListActivity. A point transparent in all five does nothing.
					if ((x >= 0) && (y >= 0)) {
						System.out.println(x + ":" + y + "onclick");
						if (img_neun_diet.getPixel(x, y) != 0) {
							layer1.setImageResource(R.drawable.main_neun_diet);
							// The tapped region's image is shown at full alpha as a highlight.
							// onResume resets the alpha when the user returns.
							layer1.setAlpha(255);
							Intent intent = new Intent(MenuActivity.this, FoodListActivity.class);
							startActivity(intent);
						} else if (img_dumbbell.getPixel(x, y) != 0) {
							layer1.setImageResource(R.drawable.main_neun_dumbbell);
							layer1.setAlpha(255);
							Intent intent = new Intent(MenuActivity.this, DumbbellActivity.class);
							startActivity(intent);
						} else if (img_neun_talk.getPixel(x, y) != 0) {
							layer1.setImageResource(R.drawable.main_neun_talk);
							layer1.setAlpha(255);
							// The talk region opens a browser on a store address taken from a
							// string resource, not on an activity of this app.
							Uri uri = Uri.parse(getResources().getString(R.string.sall_store));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else if (img_neun_jump.getPixel(x, y) != 0) {
							layer1.setImageResource(R.drawable.main_neun_jump);
							layer1.setAlpha(255);
							Intent intent = new Intent(MenuActivity.this, RopeskipActivity.class);
							startActivity(intent);
						} else if (img_neun_weight.getPixel(x, y) != 0) {
							layer1.setImageResource(R.drawable.main_neun_weight);
							layer1.setAlpha(255);
							Intent intent = new Intent(MenuActivity.this, ElescalesActivity.class);
							startActivity(intent);
						}
					}
				}

			}
		});

		// Records the touch position for the click listener. It returns false so the event is not
		// consumed and the click listener still fires after ACTION_UP.
		layer1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = (int) event.getX();
					y = (int) event.getY();
					System.out.println(x + ":" + y + "ondown");
					break;
				case MotionEvent.ACTION_UP:
					x = (int) event.getX();
					y = (int) event.getY();
					System.out.println(x + ":" + y + "up");
					break;
				case MotionEvent.ACTION_MOVE:
					System.out.println();
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	private void firstLay() {
		img_neun_diet = BitmapFactory.decodeResource(getResources(), R.drawable.main_neun_diet);
		img_dumbbell = BitmapFactory.decodeResource(getResources(), R.drawable.main_neun_dumbbell);
		img_neun_talk = BitmapFactory.decodeResource(getResources(), R.drawable.main_neun_talk);
		img_neun_jump = BitmapFactory.decodeResource(getResources(), R.drawable.main_neun_jump);
		img_neun_weight = BitmapFactory.decodeResource(getResources(), R.drawable.main_neun_weight);

		// All five layers share the same bounds because every inset below is zero, so the images
		// are stacked exactly on top of each other.
		Drawable[] array = new Drawable[5];
		array[0] = new BitmapDrawable(img_neun_diet);
		array[1] = new BitmapDrawable(img_dumbbell);
		array[2] = new BitmapDrawable(img_neun_talk);
		array[3] = new BitmapDrawable(img_neun_jump);
		array[4] = new BitmapDrawable(img_neun_weight);

		la = new LayerDrawable(array);// 得到一个LayerDrawable对象
		/**
		 * 每层图片的偏移量，单位是像素。
		 * setLayerInset(int index, int l, int t, int r, int b)：
		 * index表示第几层drawable，下标从0开始；l、t、r、b分别为左、上、右、下的偏移量。
		 */
		la.setLayerInset(0, 0, 0, 0, 0);
		la.setLayerInset(1, 0, 0, 0, 0);
		la.setLayerInset(2, 0, 0, 0, 0);
		la.setLayerInset(3, 0, 0, 0, 0);
		la.setLayerInset(4, 0, 0, 0, 0);
	}

	@Override
	public void onClick(View v) {
		System.out.println("onclick");
		Intent intent = null;
		// Cases that only build an intent fall through to the single startActivity at the end.
		// Cases that open dialogs or toggle the menu leave `intent` null.
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			// The menu button toggles the slide menu: it opens when the main screen is showing and
			// closes otherwise.
			if (slideMenu.isMainScreenShowing()) {
				slideMenu.openMenu();
			} else {
				slideMenu.closeMenu();
			}
			break;
		case R.id.menu_user_lable:
			Intent labelIntent = new Intent(this, DialogSetULable.class);
			labelIntent.putExtra("lable", menu_user_lable.getText().toString().trim() + "");
			// Request code 80 is not checked in onActivityResult. The label comes back through
			// DialogSetULable.RESULT_LABLE instead.
			startActivityForResult(labelIntent, 80);
			break;
		case R.id.menu_user_image:
			showDialog();
			break;
		case R.id.menu_user_name:
			Intent nameIntent = new Intent(this, DialogSetUName.class);
			nameIntent.putExtra("name", menu_user_name.getText().toString().trim() + "");
			startActivityForResult(nameIntent, 100);
			break;
		case R.id.person_info:
			intent = new Intent(this, SetUserData.class);
			break;
		case R.id.diet_record:
			intent = new Intent(this, DietRecordActivity.class);
			break;
		case R.id.tv_smart_parts:
			intent = new Intent(this, SmartPartsActivity.class);
			break;
		case R.id.tv_feedback:
			intent = new Intent(this, FeedbackActivity.class);
			break;
		case R.id.about_chaoke:
			intent = new Intent(this, AboutChaokeActivity.class);
			break;
		case R.id.cancel_login:
			new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.main_menu_want_logout))
					.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Logging out only removes the token. The cached name, label and
							// avatar stay in preferences.
							edit.remove("auth_token");
							edit.commit();
							Intent intent = new Intent(MenuActivity.this, WelcomeActivity.class);
							startActivity(intent);
							finish();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), null).create().show();
			break;

		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * 显示选择对话框
	 */
	private void showDialog() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.main_menu_set_head))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:

							dialog.dismiss();
							Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
							intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*"); // 设置文件类型
							Log.i("head", "IMAGE_REQUEST_CODE1");
							startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);

							break;
						case 1:
							// 用户点击了从照相机获取
							if (Tools.hasSdcard()) {
								Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME)));

								startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
							}
							break;
						}
					}
				}).show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press is routed to the two-press exit. The method returns false for all keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}

	public void checkBluetooth() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getResources().getString(R.string.main_menu_notbluetooth), Toast.LENGTH_LONG).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.open_buletooth_message))
						.setTitle(getResources().getString(R.string.caution))
						.setPositiveButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivity(intent);
								dialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
			}
		}
	}

	private void exitBy2Click() {
		// Two presses within 2000 ms exit. The first press shows a hint and arms the flag, and a
		// timer clears it. A second press before that finishes the screen and ends the process
		// with System.exit.
		if (!isExit) {
			isExit = true; // 准备退出
			Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_exit), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			Timer texit = new Timer();
			texit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
			System.exit(0);
		}
	}

	public void setPersonInfo() {
		// Appending "" turns a null name or label into the text "null" instead of passing null to
		// setText.
		menu_user_name.setText(name + "");
		menu_user_lable.setText(lable + "");
	}

	/**
	 * 下载头像并保存到本地
	 * 
	 * @param avatar_url
	 */
	public void getBitmap(final String avatar_url) {
		// Download runs off the main thread. Message 4 is sent only after the stream was opened
		// and closed, and the bitmap is then written to external storage for setDefaultData to
		// reuse. Network failures are ignored, so the cached avatar stays on screen.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream in = null;
				try {
					// Skips the download when the profile has no avatar URL, whether it is empty
					// or null.
					if (!("".equals(avatar_url)) && null != avatar_url) {
						System.out.println("avatar" + avatar_url);

						in = HttpService.getStream(HttpService.getEntity(avatar_url, null, HttpService.GET));

						bitmap = BitmapFactory.decodeStream(in);
						if (null != in) {
							in.close();
							handler.sendEmptyMessage(4);
							BitmapUtil.save(bitmap, BitmapUtil.getSDPath() + IMAGE_FILE_NAME);
						}
					}
				} catch (ConnectTimeoutException e) {

				} catch (IOException e) {

				}
			}
		});
		thread.start();
	}

	/**
	 * 获取食物广告数据
	 */
	Thread thread = new Thread(new Runnable() {

		// Fetches the food list with the stored token. On success it joins unit plus name, and
		// calories, into two comma-separated strings and trims the trailing comma. For example,
		// {"1 cup","rice",200} and {"2","eggs",150} give "1 cuprice,2eggs" and "200,150".
		@Override
		public void run() {
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("auth_token", auth_token));
			try {
				advertisement = HttpService.toString(HttpService.getEntity("http://www.sports-api.example/api/sports/foods",
						lists, HttpService.GET));
				System.out.println(advertisement);
			} catch (ConnectTimeoutException e) {
				System.out.println("获取广告连接超时");
			} catch (IOException e) {
				System.out.println("获取广告失败");
			}
			// A network failure leaves `advertisement` null, and then nothing is parsed or stored.
			if (null != advertisement) {
				try {
					JSONObject jsons = new JSONObject(advertisement);
					String code = jsons.getString("success");
					if ("1".equals(code)) {
						JSONArray array = jsons.getJSONArray("data");
						StringBuilder sb = new StringBuilder();
						StringBuilder sb2 = new StringBuilder();
						for (int i = 0; i < array.length(); i++) {
							JSONObject jsonn = (JSONObject) array.opt(i);
							sb.append(jsonn.getString("unit")).append(jsonn.getString("name")).append(",");
							sb2.append(jsonn.getString("calories")).append(",");
						}
						Log.i(TAG, "我是读出来的所有字符串数据sb  " + sb.toString());
						// An empty data array leaves both strings unset. Message 400 then stores
						// whatever the fields already hold.
						if (sb.length() > 0) {
							sb.deleteCharAt(sb.length() - 1);
							advertisement_name = sb.toString();
						}
						if (sb2.length() > 0) {
							sb2.deleteCharAt(sb2.length() - 1);
							advertisement_calories = sb2.toString();
						}
						Log.i(TAG, "我是读出来的所有字符串数据sb2  " + sb2.toString());
						handler.sendEmptyMessage(400);
					}

				} catch (JSONException e) {
					Log.i("info", "json解析异常" + advertisement);
				}
			}

		}
	});

	/** 调用系统裁剪界面 */
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square 1:1 crop scaled to 206 by 206 pixels. Because
		// of return-data, the result comes back inside the intent, which onActivityResult routes
		// through RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 206);
		intent.putExtra("outputY", 206);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/** 选择后，将图片显示到用户界面上 */
	private void getImageToView(Intent data) {
		// Shows the cropped bitmap at once, then uploads it and saves it locally. The upload
		// result does not affect what is displayed.
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap bitmap = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(bitmap);
			menu_user_image.setImageDrawable(drawable);
			pushImage(bitmap);
			BitmapUtil.save(bitmap, BitmapUtil.getSDPath() + IMAGE_FILE_NAME);
		}
	}

	/**
	 * 上传头像到服务器
	 * 
	 * @param bitmap
	 */
	private void pushImage(Bitmap bitmap) {
		System.out.println("" + bitmap);
		ByteArrayOutputStream out = null;

		try {
			out = new ByteArrayOutputStream();
			// Encoded as JPEG at quality 100, then as Base64 with DEFAULT flags, which wrap lines.
			// The text is sent as the "avatar" form field together with the token.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			String imagedata = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("auth_token", auth_token));
			list.add(new BasicNameValuePair("avatar", imagedata));
			// 连接并保存信息
			MyTaskSave tasks = new MyTaskSave(list);
			tasks.execute("http://www.sports-api.example/api/users/avatar");
		} catch (Exception e) {
		} finally {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 获取Json数据-初始化信息
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("auth_token", auth_token));
			String result = null;
			try {
				result = HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.GET));
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (null != result) {
				System.out.println(result);
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("success");
					// "success" equal to "1" refreshes the header and starts the avatar download,
					// then caches nickname, bio and avatar URL. Any other value restores the
					// cached values and the saved avatar, and shows the server's error message.
					if ("1".equals(code)) {

						JSONObject jsonn = new JSONObject(json.getString("data"));
						name = jsonn.getString("nickname");
						lable = jsonn.getString("bio");
						setPersonInfo();
						String avatar_url = jsonn.getString("avatar");
						getBitmap(avatar_url);
						edit.putString("user_name", jsonn.getString("nickname"));
						edit.putString("user_lable", jsonn.getString("bio"));
						edit.putString("avatar_url", jsonn.getString("avatar"));
						edit.commit();
					} else {
						name = share.getString("user_name", "");
						lable = share.getString("user_lable", "");
						setPersonInfo();
						Bitmap bitmap = BitmapUtil.getBitmap("xiaoma.jpg");
						if (null != bitmap) {
							menu_user_image.setImageBitmap(bitmap);
						}
						JSONObject jsons = new JSONObject(json.getString("error"));
						Toast toast = Toast.makeText(MenuActivity.this, jsons.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
						toast.show();
					}

				} catch (JSONException e) {
					Toast toast = Toast.makeText(MenuActivity.this, "json解析异常", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * 后台保存修改-头像
	 */
	private class MyTaskSave extends AsyncTask<String, Integer, String> {

		private ArrayList<BasicNameValuePair> lists;

		/**
		 * Holds the form fields, including the token and the Base64 avatar, that doInBackground
		 * posts to the URL given to execute.
		 */
		public MyTaskSave(ArrayList<BasicNameValuePair> lists) {
			if (null != lists) {
				this.lists = lists;
			} else {
				lists = new ArrayList<BasicNameValuePair>();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			String result = null;
			try {
				// POST, unlike MyTask's GET. Network failures are reported through the same
				// handler codes, 1 and 0.
				result = HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.POST));
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.println(result + "");
			if (null != result) {
				System.out.println(result);
				try {
					JSONObject json = new JSONObject(result);
					String code = json.getString("success");
					// On success the current name is stored under the "nickname" key, not under
					// "user_name", which the profile task writes.
					if ("1".equals(code)) {
						edit.putString("nickname", name);
						edit.commit();
					} else {
						JSONObject jsons = new JSONObject(json.getString("error"));
						Toast toast = Toast.makeText(MenuActivity.this, jsons.getString("message"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
						toast.show();
					}

				} catch (JSONException e) {
					Toast toast = Toast.makeText(MenuActivity.this, "json解析异常", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

}
