/*
 * Lets the user fill in one meal entry: a meal slot from a drop-down popup, a food photo taken
 * from the gallery or camera and then cropped, a calorie figure and a date from a date dialog. The
 * photo goes from gallery or camera into a crop request, and onActivityResult stores the cropped
 * bitmap in fphoto and shows it. OK and the return arrow copy the calories and photo into the
 * public static temp_kal and AddPK_photo before or after starting PkShowActivity. onCreate reads
 * those static fields back when the screen is opened again, or else preloads values from
 * DietRecordSelectActivity.foodtemp.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selvarel.chaoke.db.DietRecordDB;
import com.selvarel.chaoke.dialog.DialogSetDate1;
import com.selvarel.chaoke.ui.customview.myImageView;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.chaoke.utils.Tools;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.File;
import java.util.Calendar;

public class AddPkActivity extends Activity {
	private static final String TAG = "AddPkActivity";
	private TextView foot,history_record, titleview, textView1, textView2, textView3,
			textView4;
	private LayoutInflater inflater1;
	private PopupWindow menu;
	private View popView;
	private Button breakfast, lunch, dinner, okbtn;

	private ImageView returnbtn;
	private TextView footdate;
	private String[] footitem = null;
	/**
	 * Static, so it is shared by every instance; getCalories passes it to DateUtil.getSelectDate
	 * to form the record_date filter.
	 */
	private static String tempDate = "";//标识日期
	private myImageView photo;
	private ImageLoader mImageLoader ;
	/* 照片文件名 */
	private static final String FOOT_FILE_NAME = "/foot.jpg";
	/** 请求码 */
	private static final int IMAGE_REQUEST_CODE = 1;
	private static final int CAMERA_REQUEST_CODE = 2;
	private static final int RESULT_REQUEST_CODE = 3;
	private String date;
	private Bitmap fphoto;
	/**
	 * Kept static together with AddPK_photo so the entered calories and photo outlive this
	 * activity instance and can be restored in onCreate.
	 */
	public static String temp_kal = "";
	public static Bitmap AddPK_photo;// 拍照
	private TypefaceUtil util = new TypefaceUtil(this);
	private EditText tv_calories;
	private int calories;
	private int am_calories;//早餐总卡路里
	private int lun_calories;//午餐总卡路里
	private int night_calories;//晚餐总卡路里
	String food_head_str;
	String food_kal_str;
	private String[] items = null;
	private String add = "am";

	/**
	 * Runs on the main thread, so the view updates for a food picked from DietRecordSelectActivity
	 * are made here rather than in the posting thread; only arg1 100 is handled.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 100:
				Uri uri = Uri.parse(food_head_str);
				photo.setImageURI(uri);
				// Calories typed earlier (temp_kal) win over the food's stored value; food_kal_str
				// is used only when temp_kal is empty.
				if(!temp_kal.equals("")){
					tv_calories.setText(temp_kal);
				}else{
					tv_calories.setText(food_kal_str);
				
				}
				break;
				}
			};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addpk);
		footitem = new String[] {getResources().getString(R.string.breakfast),
				getResources().getString(R.string.lunch), getResources().getString(R.string.supper) };
		
		items = new String[]{getResources().getString(R.string.main_menu_select_image),
				getResources().getString(R.string.main_menu_photograph)};
		Log.i(TAG, "我是早中晚餐  "+ getResources().getString(R.string.breakfast)+"    "+getResources().getString(R.string.lunch)+"  "+getResources().getString(R.string.supper));
		initView();
		
		// initView must run first, because setType and the restore below touch views that are only
		// assigned there.
		setType();
		// 获取图片,选择显示的图片
		if (this.AddPK_photo	!= null && !temp_kal.equals("")) {
		 	// Restores a previous entry only when both a photo and a non-empty calorie text were
		 	// saved; otherwise a selected food, if any, fills the fields.
		 	photo.setImageBitmap(AddPK_photo);
		 	tv_calories.setText(temp_kal);
		 	Log.i(TAG, "heiheiheihiehie");
		}else if(DietRecordSelectActivity.foodtemp != null){
			food_kal_str = DietRecordSelectActivity.foodtemp.getFoodKal();
			food_head_str = DietRecordSelectActivity.foodtemp.getHeadImgUrl();
			// The background thread does nothing but post message 100, so the actual image and
			// text updates happen in handler on the main thread.
			new Thread(){
				@Override
				public void run() {
					Message msg = Message.obtain();
					msg.arg1 = 100;
					handler.sendMessage(msg);
				}
			}.start();
			
		}
		
		footdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends today's date to DialogSetDate1 as "year-month-day" without zero padding.
				Intent intent = new Intent(AddPkActivity.this,
						DialogSetDate1.class);
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				// Calendar.MONTH counts from 0, so 1 is added to get the usual month number.
				int month = c.get(Calendar.MONTH) + 1;
				int day = c.get(Calendar.DAY_OF_MONTH);
				String date = year + "-" + month + "-" + day;
				Log.i(TAG, "UUUUUUUUUUUUUU" + date);
				intent.putExtra("date", date);				
				// Request code 200 matches none of the photo codes, so the reply ends up in the
				// default branch of onActivityResult.
				startActivityForResult(intent, 200);
			}
		});
		
	}
	
	/**
	 * Applies the same font from TypefaceUtil to all labelled views; each one must already be
	 * bound by initView or this throws a NullPointerException.
	 */
	private void setType() {
		titleview.setTypeface(util.getmFaceKunlun());
		textView1.setTypeface(util.getmFaceKunlun());
		textView2.setTypeface(util.getmFaceKunlun());
		textView3.setTypeface(util.getmFaceKunlun());
		textView4.setTypeface(util.getmFaceKunlun());
		history_record.setTypeface(util.getmFaceKunlun());
		footdate.setTypeface(util.getmFaceKunlun());
		foot.setTypeface(util.getmFaceKunlun());
		tv_calories.setTypeface(util.getmFaceKunlun());
		okbtn.setTypeface(util.getmFaceKunlun());
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	/**
	 * Sums the calories recorded for the selected date into three per-meal totals; the totals are
	 * reset first, so repeated calls do not add up.
	 */
	private void getCalories() {
		am_calories = 0;
		lun_calories = 0;
		night_calories = 0;
		DietRecordDB db = new DietRecordDB(this);
		String[] columns = { " food_name ", " food_num ", " when_eat ",
				" unit_name ", " quantities_per_unit ", " calories ",
				" record_date " };
		String dates  = DateUtil.getSelectDate(tempDate);
		Cursor cursor2 = db.select(columns, "record_date = '" + dates + "'",
				null, null, null, null, null);
		// when_eat codes for the three meals; rows with any other code are read but counted in
		// none of the totals.
		String when_eat_0 = "1";// 早餐
		String when_eat_1 = "3";// 午餐
		String when_eat_2 = "5";// 晚餐
		// 查询所选日期的饮食量
		while (cursor2.moveToNext()) {
			String calories = cursor2.getString(cursor2
					.getColumnIndex("calories"));
			String when_eat = cursor2
					.getString(cursor2.getColumnIndex("when_eat"));
			String unit_name = cursor2.getString(cursor2
					.getColumnIndex("quantities_per_unit"));
			String food_num = cursor2.getString(cursor2
					.getColumnIndex("food_num"));
			String quantities_per_unit = cursor2.getString(cursor2
					.getColumnIndex("quantities_per_unit"));
			// 进行运算
			int num = Integer.parseInt(food_num);
			// Keeps the number before the character "大" and treats it as calories per 100 units;
			// if that character is missing, indexOf gives -1 and substring throws.
			String kc = calories
					.substring(0, calories.indexOf("大"));
			double kcal = Double.parseDouble(kc) / 100.00;
			int quantities = Integer.parseInt(quantities_per_unit);
			// Example: "250大…" gives kcal 2.5, and with food_num 2 and quantities_per_unit 150
			// this is (int)(2*150*2.5) = 750; the fraction is truncated.
			int cal = (int) (num * quantities * kcal);
			if (when_eat_0.equals(when_eat)) {
				am_calories = am_calories + cal;	
			} else if (when_eat_1.equals(when_eat)) {
				lun_calories = lun_calories + cal;
			} else if (when_eat_2.equals(when_eat)) {
				night_calories = night_calories + cal;
			}
		}
		cursor2.close();
		db.close();
	}
	private void initView() {
	
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		titleview = (TextView) findViewById(R.id.titleview);
		// Re-initialises the global ImageLoader with a disc cache in the "test" folder of the app
		// cache directory.
		mImageLoader = initImageLoader(this,mImageLoader,"test");
		photo = (myImageView) findViewById(R.id.myImageView1);
		// One listener class serves the photo, return, OK and calorie views and later the popup
		// buttons, choosing the action by view id.
		photo.setOnClickListener(new onclickpouwindows());
		
		inflater1 = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popView = inflater1.inflate(R.layout.popupwindow, null);
		foot = (TextView) findViewById(R.id.footselect);
		
		tv_calories = (EditText) findViewById(R.id.pk_foot_calories);
		returnbtn = (ImageView) findViewById(R.id.return_btn);
		returnbtn.setOnClickListener(new onclickpouwindows());
		okbtn = (Button) findViewById(R.id.ok_btn1);
		footdate = (TextView) findViewById(R.id.footdata);
		okbtn.setOnClickListener(new onclickpouwindows());
		tv_calories.setOnClickListener(new onclickpouwindows());
		initMenu();
		
		// getString with default "" never returns null here, so footdate is always set, to an
		// empty text when no date was saved.
		SharedPreferences pre = getSharedPreferences("data", MODE_PRIVATE);
		String date = pre.getString("date", "");
		// Takes a bitmap left by PkShowActivity, so a photo chosen there shows at once and OK can
		// be accepted without cropping a new one.
		this.fphoto = PkShowActivity.temp_food_bitmap;
		if (fphoto != null) {
			photo.setImageBitmap(fphoto);
		}
		if (date != null) {
			footdate.setText(date);
		}
		
		foot.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Toggles the meal popup: opens it when hidden, otherwise drops focus and
				// dismisses it.
				if (!menu.isShowing()) {
					show();
				} else if (menu.isShowing()) {
					menu.setFocusable(false);
					menu.update();
					menu.dismiss();
				}
			}
		});
		history_record = (TextView) findViewById(R.id.history_record);
		history_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddPkActivity.this,DietRecordSelectActivity.class);
				startActivity(intent);
				
			}
		});
	}

	/**
	 * After any handled click the popup is closed if open, so a meal choice both sets the label
	 * and hides the menu.
	 */
	private class onclickpouwindows implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.myImageView1:
				showDialog();
				break;
			case R.id.return_btn:
				Intent intent_back = new Intent(AddPkActivity.this,
						PkShowActivity.class);
				startActivity(intent_back);
				// The static fields are set after startActivity, which only queues the launch, so
				// the values are in place before the next screen is created.
				temp_kal = tv_calories.getText().toString();
				if(fphoto!=null){
					AddPK_photo = fphoto;
				}
				break;
			case R.id.ok_btn1:
				Log.i(TAG, "我是判断的数据"+String.valueOf(fphoto)+"  "+ tv_calories.getText().toString());
				// Saving needs non-empty calories plus either a cropped photo or a food chosen
				// from the history list; otherwise the click does nothing.
				if (fphoto !=null && !tv_calories.getText().toString().equals("")) {
					Intent intent = new Intent(AddPkActivity.this,
							PkShowActivity.class);
					temp_kal = tv_calories.getText().toString();
					AddPK_photo = fphoto;
					Log.i(TAG, "我是AddPkActivity.AddPK_photo的数据"+AddPK_photo+"");
					startActivity(intent);
				}else if (DietRecordSelectActivity.foodtemp != null && !tv_calories.getText().toString().equals("")) {
					Intent intent = new Intent(AddPkActivity.this,
							PkShowActivity.class);
					if (fphoto != null) {
						AddPK_photo = fphoto;
					}
					temp_kal = tv_calories.getText().toString();
					startActivity(intent);
				}
				break;
			case R.id.icon_1:
				
				
				foot.setText(footitem[0]);
				Log.i(TAG, "我是footitem"+footitem[0]);

				break;
			case R.id.icon_2:
			
				foot.setText(footitem[1]);
				Log.i(TAG, "我是footitem"+footitem[1]);
				
				break;
			case R.id.icon_3:
			
				foot.setText(footitem[2]);
				Log.i(TAG, "我是footitem"+footitem[2]);
				
				break;
			
			}
			// Runs for every id, including the photo, return and OK clicks, so the menu never
			// stays open behind those actions.
			if (menu.isShowing()) {
				menu.setFocusable(false);
				menu.update();
				menu.dismiss();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the menu open only closes it; any other key is answered by super.
		if (keyCode == KeyEvent.KEYCODE_BACK && menu.isShowing()) {
			menu.dismiss();// 关闭
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void initMenu() {
		// 119 pixels is only the starting width; show() resets it to the width of the meal label.
		menu = new PopupWindow(popView, 119, ViewGroup.LayoutParams.WRAP_CONTENT);
		
	}

	private void show() {

		// The background drawable together with outside-touchable lets the popup close on an
		// outside tap, and focusable lets its buttons and the back key reach it.
		menu.setOutsideTouchable(true);
		menu.setBackgroundDrawable(new BitmapDrawable());// 设置背景

		menu.setFocusable(true);// 加上才可点击
		menu.update();
		menu.showAsDropDown(foot);
		// The width is set after showing, so the drop-down matches the label it hangs from.
		menu.setWidth(foot.getWidth());		

		// The buttons are looked up and given new listeners on every show; that is harmless
		// because they come from the same popView each time.
		breakfast = (Button) popView.findViewById(R.id.icon_1);
		lunch = (Button) popView.findViewById(R.id.icon_2);
		dinner = (Button) popView.findViewById(R.id.icon_3);

		breakfast.setOnClickListener(new onclickpouwindows());
		lunch.setOnClickListener(new onclickpouwindows());
		dinner.setOnClickListener(new onclickpouwindows());
	}

	private void showDialog() {
		// Item 0 opens the gallery and item 1 the camera, in the order of the items array built in
		// onCreate.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.select_food_iamge))
				.setItems(items, new DialogInterface.OnClickListener() {
					@SuppressLint("SimpleDateFormat")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

						// 从图库中选择图片
						case 0:
							dialog.dismiss();
							Intent intentFromGallery = new Intent(Intent.ACTION_PICK,null);
							// 设置文件类型
							intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
							Log.i("head", "IMAGE_REQUEST_CODE1");
							startActivityForResult(intentFromGallery,IMAGE_REQUEST_CODE);
							break;
							
						// 手机拍照
						case 1:
							// 判断是否有SD卡
							if (Tools.hasSdcard()) {
								// The camera writes its picture to "/Chaoke/foot.jpg" on external
								// storage; without an SD card nothing happens.
								Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// 存储照片文件
								intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Chaoke/", FOOT_FILE_NAME)));
								startActivityForResult(intentFromCapture,CAMERA_REQUEST_CODE);
							}
							break;
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery and camera results both go into the crop request, and only the crop result sets
		// the photo.
		switch (requestCode) {
		//从图库中读取的图片
		case IMAGE_REQUEST_CODE:
			Log.i("head", "IMAGE_REQUEST_CODE");
			if (data != null) {
				// A null intent, as when the gallery is backed out of, skips cropping.
				startPhotoZoom(data.getData());
			}
			break;
			//当前拍的的照片
		case CAMERA_REQUEST_CODE:
			// A cancelled capture leaves the photo unchanged.
			if (resultCode != RESULT_CANCELED) {
				Log.i("wen", "CAMERA_REQUEST_CODE");
				if (Tools.hasSdcard()) {
					// Reads the same file path the camera request wrote to, since that request
					// returns no image data.
					File temp = new File(Environment.getExternalStorageDirectory()+ "/Chaoke/" + FOOT_FILE_NAME);
					startPhotoZoom(Uri.fromFile(temp));
				} else {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.main_menu_notcard), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,toast.getYOffset() / 2);
					toast.show();
				}
			}
			break;
			//处理放大后的返回
		case RESULT_REQUEST_CODE:
			Log.i("wen", "RESULT_REQUEST_CODE");
			if (data != null) {
				// The crop reply carries the bitmap itself because startPhotoZoom asks for
				// return-data.
				getImageToView(data);
			}
			break;
		// Only RESULT_DATE is treated as a date choice; data is assumed to be non-null then,
		// and non-numeric parts make parseInt throw.
		default:
			//处理时间选择框的返回
			if (resultCode != DialogSetDate1.RESULT_DATE) {
				return;
			}
			String uyear = data.getExtras().getString("year");
			String umonth = data.getExtras().getString("month");
			String uday = data.getExtras().getString("day");
			int uyear_int = Integer.parseInt(uyear);
			int umonth_int = Integer.parseInt(umonth);
			int uday_int = Integer.parseInt(uday);
			// 获取当前的日期
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Example: today is day 15 and day 16 of the same month is chosen, so days is 1 and
			// "明天" is shown; the first of the next month differs in month and is shown as a
			// number.
			int days = uday_int - day;
			if (year == uyear_int && month == umonth_int && day == uday_int) {
				footdate.setText("今天");
			} else if (year == uyear_int && month == umonth_int && days == 1) {
				footdate.setText("明天");
			} else if (year == uyear_int && month == umonth_int && days == -1) {
				footdate.setText("昨天");
			} else {
				footdate.setText(uyear + "-" + umonth + "-" + uday);
			}
			break;
		}
		// Reached for all codes except a non-date reply in the default branch, which returns
		// early.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 206 by 206 pixel cut of the given image, answering
		// with RESULT_REQUEST_CODE.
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
		// With return-data true the cropped bitmap comes back in the result extras under "data".
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	// 把截图显示在ImageView控件上
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// Keeps the bitmap in fphoto as well as showing it, because the OK and return handlers
			// read fphoto.
			fphoto = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(fphoto);
			photo.setImageDrawable(drawable);
		}	
	}
	
	public ImageLoader initImageLoader(Context context, ImageLoader imageLoader, String fileName) {
		// Destroys the singleton if it is already set up, so a new configuration takes effect, and
		// returns the same singleton.
		ImageLoader loader = ImageLoader.getInstance();
		if (loader.isInited()) {
			loader.destroy();
		}
		loader.init(initImageLoaderConfig(context, fileName));
		return loader;
	}

	private ImageLoaderConfiguration initImageLoaderConfig(Context context, String dirName) {
		// Loads on three lowered-priority threads, serves the newest request first, keeps one size
		// per URI in memory and stores files under MD5 names.
		return new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				.memoryCacheSize(getMemoryCacheSize(context))//不超过应用可用内存的1/8 
				.denyCacheImageMultipleSizesInMemory()//当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。因为默认会缓存多个不同大小的相同图片
				.discCacheFileNameGenerator(new Md5FileNameGenerator())//将保存的时候的URI名称用MD5 加密 
				.discCache(new UnlimitedDiscCache(new File(context.getCacheDir(), dirName)))// 自定义缓存路径
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
	}
	
	private int getMemoryCacheSize(Context context){
		int memoryCacheSize;    
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();  
			// getMemoryClass gives megabytes; for 64 this is 64/8 = 8, so 8*1024*1024 = 8388608
			// bytes, and integer division turns 20 into 2 MB.
			memoryCacheSize = (memClass / 8) * 1024 * 1024;   
		} else {    
           memoryCacheSize = 2 * 1024 * 1024;    
		}
		return memoryCacheSize; 
	}
}
