/*
 * Shows a dumbbell workout screen with calorie, time and repetition totals for a chosen day, read
 * from DumbbellDateDB, plus live figures that arrive as device broadcasts. mBroadcastReceiver
 * handles those broadcasts, updates the counter fields it shares with the handler, and posts
 * Message codes. The handler then refreshes the three tiles, the large number and the progress
 * ring on the main thread. Background runnables post handler messages in paced bursts to animate
 * the repetition count and the heat ring. onCreate must register the receiver and bind the views
 * before onStart sends the date broadcast that loads the first totals, and onStop and onDestroy
 * each broadcast a disconnect request for the dumbbell.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.bean.DumbbellDateBean;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.db.DumbbellDateDB;
import com.selvarel.chaoke.ui.customview.MotionDataBut;
import com.selvarel.chaoke.ui.customview.TasksCompletedView;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.chaoke.utils.MediaManager;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.chaoke.utils.UtcTime;
import com.selvarel.trainingbox.ui.R;

import java.text.DecimalFormat;
import java.util.Random;

@SuppressLint("ResourceAsColor")
public class DumbbellActivity extends Activity implements OnClickListener {

	/**
	 * These are the Message.what codes for the handler.
	 */
	private final static int FLAG_HEAT_PROGRESS = 0;
	/**
	 * Message.what codes. The heat, time and count codes refresh one tile each, and REAL_PROGRESS
	 * refreshes all three tiles from the loaded totals.
	 */
	private final static int FLAG_TIME_PROGRESS = 1;
	private final static int FLAG_COUNT_PROGRESS = 2;
	private final static int FLAG__CONNECTION = 3;
	private final static int FLAG__DISCONNECTION = 4;
	private final static int FLAG_DUMBBELL_REALDATA = 5;
	private final static int FLAG_REAL_PROGRESS = 6;

	/**
	 * The activity both sends and receives these two actions. Index 0 reloads the totals for
	 * currentdate, and index 1 only refreshes the tiles from the values already held.
	 */
	private static final String[] ACTION_NAME = { "Ble DATE UPDATE", "DATE CHANGE LODA" };

	/**
	 * Shared by every instance, and used to pick a random food entry for the tv_food hint.
	 */
	private static Random ran = new Random();

	private static final String TAG = DumbbellActivity.class.getSimpleName();

	private ImageButton musicBtn, linkBtn, img_btn_linkbtn;
	private TextView titletext, daytext, pk_text_btn;
	private MotionDataBut mdbtime, mdbcalorie, mdbcount;
	private TextView tvunit, tvnum, tv_food, tv_when_times;
	private ImageView leftBtn, rightBtn, pk_btn;
	private TasksCompletedView mTasksView;
	private ImageView returnBtn; // 返回按钮

	private Resources res;
	private TypefaceUtil tfutil = new TypefaceUtil(this);

	private String address;
	/**
	 * Totals for the shown day, as loaded from DumbbellDateDB. mCount is repetitions and mcalorie
	 * is calories; both are written from the receiver and from the runnables and read by the
	 * handler.
	 */
	private long mCount = 0;
	private long mcalorie = 0;
	/**
	 * The calorie value at which the heat ring is full. handleData divides it by 100, so it must
	 * stay at least 100.
	 */
	private int maxmcalorie = 500;

	/**
	 * Live figures from the latest device broadcast. realcount is the cumulative repetition count
	 * of the current session, used to work out how many new repetitions have arrived.
	 */
	private long realtime = 0;
	private long realcount = 0;
	private long realcalorie = 0;
	/**
	 * dataid of the session that realcount belongs to; 0 means no session has been seen yet.
	 */
	private long realdataid = 0;

	private SharedPreferences share = null;
	/**
	 * Chooses which ring-progress update the heat and time messages apply. The shown code only
	 * ever sets it to FLAG_HEAT_PROGRESS.
	 */
	private int mCurrentProgress = FLAG_HEAT_PROGRESS;
	private long mtimelen = 0;
	private long maxTimelen = 5 * 60 * 60 * 1000;

	private DateUtil uData = new DateUtil();
	private String nDataNoWeek = null; // 当前日期
	private String aData = null; // 年月周日
	private String currentdate = null; // yyyyMMdd
	/**
	 * True while the shown day is today. Live broadcasts are processed only when it is true, and
	 * the big number then shows the real values instead of the day totals.
	 */
	private boolean iscurrentdate = true;

	/**
	 * The tile shown in the big number: 1 is calories, 2 is time and 3 is repetitions.
	 */
	private int selectstate = 1;

	/**
	 * Parallel arrays read from resources. One random index is used for both, so every calorie
	 * entry needs a name at the same index and must parse as an int.
	 */
	private String[] advertisement_name;
	private String[] advertisement_calories;
	private String email;
	private boolean connstate = false;
	private int heatCurrentProgress; // 热量当前步数

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FLAG_HEAT_PROGRESS:
				mdbcalorie.setDataViewText(Math.abs(mcalorie) + "");
				// With calories selected, today shows the live session calories and other days
				// show the loaded total.
				if (selectstate == 1)
					if (iscurrentdate) {
						tvnum.setText(Math.abs(realcalorie) + "");
					} else
						tvnum.setText(Math.abs(mcalorie) + "");
				if (mCurrentProgress == FLAG_HEAT_PROGRESS) {
					heatCurrentProgress = handleData(mcalorie, maxmcalorie);
					mTasksView.setProgress(heatCurrentProgress);
				}
				break;
			case FLAG_TIME_PROGRESS:
				Log.i("wen", "time is:" + mtimelen);
				String timeStr2 = UtcTime.getMinTime(mtimelen);
				mdbtime.setDataViewText(timeStr2);
				String timeStr = UtcTime.getTime(mtimelen);
				if (selectstate == 2) {
					if (iscurrentdate)
						timeStr = UtcTime.getTime(realtime);
					tvnum.setText(timeStr);
				}
				/**
				 * 广告运动
				 */
				int foodindex = ran.nextInt(advertisement_calories.length);
				// Expresses the burned calories as an amount of a random food. For example, 300
				// calories against an entry of 150 gives 2.0, which the "##.#" pattern prints as
				// "2".
				float fnum = Float.parseFloat(mcalorie + "") / Integer.parseInt(advertisement_calories[foodindex]);
				DecimalFormat df = new DecimalFormat("##.#");
				tv_food.setText(df.format(fnum) + advertisement_name[foodindex]);

				if (mCurrentProgress == FLAG_TIME_PROGRESS) {
					heatCurrentProgress = handleData(mcalorie, maxmcalorie);
					System.out.println("count+count = " + mCount + "; realcount =" + realcount);
					mTasksView.setProgress(heatCurrentProgress);
				}
				break;
			case FLAG_COUNT_PROGRESS:
				mdbcount.setDataViewText(mCount + "");
				if (selectstate == 3) {
					if (iscurrentdate)
						tvnum.setText(realcount + "");
					else
						tvnum.setText(mCount + "");
				}
				// The ring always follows calories, whichever tile posted the refresh.
				heatCurrentProgress = handleData(mcalorie, maxmcalorie);
				System.out.println("count+count = " + mCount + "; realcount =" + realcount + "; mcalorie =" + mcalorie);
				mTasksView.setProgress(heatCurrentProgress);
				break;
			case FLAG__CONNECTION:
				img_btn_linkbtn.setImageResource(R.drawable.link_icon);
				break;
			case FLAG__DISCONNECTION:
				img_btn_linkbtn.setImageResource(R.drawable.disconnect);
				break;
			case FLAG_DUMBBELL_REALDATA:
				switch (selectstate) {
				case 1:
					tvnum.setText(Math.abs(realcalorie) + "");
					break;
				case 2:
					tvnum.setText(UtcTime.getTime(realtime));
					break;
				case 3:
					// Adds one to the number already shown, so each message from RealDataRunable
					// counts up one repetition. The text must hold a plain integer at that point.
					tvnum.setText((Long.parseLong(tvnum.getText().toString()) + 1) + "");
					break;
				default:
					break;
				}
				break;
			case FLAG_REAL_PROGRESS:
				mdbcalorie.setDataViewText(Math.abs(mcalorie) + "");
				mdbtime.setDataViewText(UtcTime.getMinTime(mtimelen));
				mdbcount.setDataViewText(mCount + "");
				// With a session time that is a multiple of 5, a new random food hint is drawn;
				// otherwise the previous hint stays.
				if (realtime % 5 == 0) {
					int foodindex1 = ran.nextInt(advertisement_calories.length);
					float fnum1 = Float.parseFloat(Math.abs(mcalorie) + "") / Integer.parseInt(advertisement_calories[foodindex1]);
					DecimalFormat df1 = new DecimalFormat("##.#");
					tv_food.setText(df1.format(fnum1) + advertisement_name[foodindex1]);
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = this.getResources();
		setContentView(R.layout.activity_ropeskip);
		// Keeps the screen on while the live figures are displayed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		System.out.println("count+count = " + mCount + "; realcount =" + realcount + "; mcalorie =" + mcalorie);
		// Registers before onStart runs, so the date broadcast sent there reaches this activity's
		// own receiver.
		registerBoradcastReceiver();
		share = super.getSharedPreferences("chaoke", MODE_PRIVATE);
		email = share.getString("email", "");
		// Stored values are strings that default to 60 and 170. Height is divided by 100, so it is
		// taken as centimetres.
		float user_weight = Float.parseFloat(share.getString("user_weight", "60"));
		float userheight = Float.parseFloat(share.getString("user_height", "170")) / 100;
		float f = user_weight / (userheight * userheight);
		maxmcalorie = 500;

		advertisement_name = res.getStringArray(R.array.food_list_array);// 食物名称
		advertisement_calories = res.getStringArray(R.array.food_calories);
		// initView sets nDataNoWeek and all view fields. The listener setup below and onStart both
		// depend on them.
		initView();

		mdbtime.setOnClickListener(this);
		mdbcalorie.setOnClickListener(this);
		mdbcount.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		linkBtn.setOnClickListener(this);
		musicBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		pk_btn.setOnClickListener(this);
		// Runs after initView, so the repetition tile starts selected and overrides the calorie
		// text initView put in the big number.
		setInit();
	}

	/**
	 * Selects the repetition tile at start-up, the same way the mdb_count click does, but without
	 * clearing the other tiles' backgrounds.
	 */
	private void setInit() {
		selectstate = 3;
		mdbcount.setBackgroundResource(R.drawable.select_weight_bg);
		mdbtime.setIcon(R.drawable.time_icon);
		mdbcount.setIcon(R.drawable.count_icon_press);
		mdbcalorie.setIcon(R.drawable.fire_icon);
		mdbcount.setFaceColor(R.color.facered);
		mdbcount.setFaceColor(0xffff0000);
		mdbcalorie.setFaceColor(R.color.menu_font);
		mdbtime.setFaceColor(R.color.menu_font);
		tvnum.setText(mdbcount.getDateText());
		tvnum.setTextSize(80);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When the shown day is today, currentdate is set to its yyyyMMdd form and index 0 is
		// sent, so the receiver loads today's totals. Otherwise index 1 only refreshes the tiles,
		// which leaves currentdate unused on that path.
		if (nDataNoWeek.equals(uData.StringDataNoWeek())) {
			currentdate = DateUtil.getDateStrYHD(nDataNoWeek, 0);
			Intent mIntent = new Intent(ACTION_NAME[0]);
			// 发送广播
			sendBroadcast(mIntent);
		} else {
			Intent mIntent = new Intent(ACTION_NAME[1]);
			// 发送广播
			sendBroadcast(mIntent);
		}
		BindingDeviceDao bddao = new BindingDeviceDao(DumbbellActivity.this);// 开环境
		// The connection request is sent only when a "dumbbell" binding exists for the stored
		// email. The address comes from the Intent that started this activity.
		if (!bddao.existsByDeviceName("dumbbell", share.getString("email", ""))) {
			Toast toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.have_no_binding), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		} else {
			System.out.println("userrequest");
			Intent intentconn = new Intent("selvarel.chaoke.connection.USERREQUEST"); // 广播 动作
			intentconn.putExtra("derivceid", 32);
			intentconn.putExtra("address", getIntent().getStringExtra("address"));
			sendBroadcast(intentconn);
			Toast toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.is_binding), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			Log.i(TAG, "手动连接：");
		}
	}

	/**
	 * nDataNoWeek starts as today's date string. The left and right buttons step it one day at a
	 * time and compare it with a fresh today string.
	 */
	private void initView() {
		uData.StringData();
		aData = uData.StringData();
		nDataNoWeek = uData.StringDataNoWeek();
		mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);
		tvunit = (TextView) findViewById(R.id.tv_c_unit);
		tvnum = (TextView) findViewById(R.id.tv_num);

		mdbtime = (MotionDataBut) findViewById(R.id.mdb_time);
		mdbcalorie = (MotionDataBut) findViewById(R.id.mdb_heat);
		mdbcount = (MotionDataBut) findViewById(R.id.mdb_count);

		returnBtn = (ImageView) findViewById(R.id.return_btn);
		musicBtn = (ImageButton) findViewById(R.id.music_btn);
		linkBtn = (ImageButton) findViewById(R.id.link_btn);

		leftBtn = (ImageView) findViewById(R.id.left_btn); // 左按钮
		rightBtn = (ImageView) findViewById(R.id.right_btn); // 右按钮
		daytext = (TextView) findViewById(R.id.daytext); // 日期
		daytext.setText(res.getString(R.string.today));
		daytext.setTypeface(tfutil.getmFaceKunlun());// 字体转换
		mdbcalorie.setDataViewText("0");
		// handleData never returns below 1, so 1 is the empty-ring value here as well.
		mTasksView.setProgress(1);
		tvnum.setText(mdbcalorie.getDateText());
		tvnum.setTextSize(50);
		tvnum.setTypeface(tfutil.getFaceZhang());// 字体转换
		titletext = (TextView) findViewById(R.id.titleview); // 标题
		titletext.setText(res.getString(R.string.dumbbell_noname));
		titletext.setTypeface(tfutil.getmFaceKunlun());// 字体转换
		tv_when_times = (TextView) findViewById(R.id.tv_when_times);
		tv_when_times.setTypeface(tfutil.getmFaceKunlun());// 字体转换
		tvunit.setTypeface(tfutil.getmFaceKunlun());// 字体转换
		tv_food = (TextView) findViewById(R.id.tv_food); // 广告
		tv_food.setTypeface(tfutil.getmFaceKunlun());// 字体转换
		tvnum.setTypeface(tfutil.getFaceZhang());
		// Same view id as linkBtn, so both fields refer to one button. The handler changes its
		// icon on connect and disconnect.
		img_btn_linkbtn = (ImageButton) findViewById(R.id.link_btn);

		pk_btn = (ImageView) findViewById(R.id.pkbtn);
		pk_text_btn = (TextView) findViewById(R.id.pk_text_btn);
		pk_text_btn.setTypeface(tfutil.getmFaceKunlun());
	}

	@Override
	public void onClick(View v) {
		Toast toast = null;
		// Background used to clear the tiles that are not selected.
		Drawable drawable = res.getDrawable(R.color.white);
		switch (v.getId()) {
		case R.id.return_btn: // 获得返回键
			this.finish();
			this.startActivity(new Intent(this, MenuActivity.class));
			this.onBackPressed();
			break;
		case R.id.link_btn:
			BindingDeviceDao bddao = new BindingDeviceDao(DumbbellActivity.this);// 开环境
			// Without a binding, only a toast is shown. When a binding exists and a connection is
			// already up, FLAG__CONNECTION is posted from a new thread to restore the linked icon.
			if (!bddao.existsByDeviceName("dumbbell", share.getString("email", ""))) {
				toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.have_no_binding), Toast.LENGTH_SHORT);

			} else {
				if (!connstate) {
					Intent intentconn = new Intent("selvarel.chaoke.connection.USERREQUEST"); // 广播 动作
					intentconn.putExtra("derivceid", 32);
					sendBroadcast(intentconn);
					toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.is_binding), Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.binding_success), Toast.LENGTH_SHORT);// 已绑定并已连接
					new Thread() {
						public void run() {
							Message msg = Message.obtain();
							msg.what = FLAG__CONNECTION;
							handler.sendMessage(msg);
						};
					}.start();
				}
			}
			break;
		case R.id.music_btn: // 开启音乐控制
			MediaManager mediaManager = new MediaManager(this);
			mediaManager.openSystemMediaPalyer();
			break;
		case R.id.left_btn: // 左边时间查询
			// Both values are derived from the same day before the step, so currentdate must be
			// computed before nDataNoWeek moves back one day.
			currentdate = DateUtil.getDateStrYHD(nDataNoWeek, -1);
			nDataNoWeek = DateUtil.getDateStr(nDataNoWeek, -1);
			aData = uData.getWeek(nDataNoWeek);
			Log.i(TAG, "打印时间的数值" + currentdate + "   " + nDataNoWeek + "  " + aData + "  " + uData);
			if (nDataNoWeek.equals(DateUtil.getDateStr(uData.StringDataNoWeek(), -1))) {
				daytext.setText(res.getString(R.string.yesterday));
			} else
				daytext.setText(aData);
			// Index 0 makes the receiver reload the totals for the new currentdate. It also sets
			// iscurrentdate, which is false for any past day.
			Intent mIntent = new Intent(ACTION_NAME[0]);
			// 发送广播
			sendBroadcast(mIntent);
			break;
		case R.id.right_btn: // 右边向前查询
			Log.i(TAG, "我是加日期的数据" + nDataNoWeek + "   " + uData.StringDataNoWeek());
			// Stepping forward stops at today: if the shown day is already today, only a toast
			// appears and no date changes.
			if (nDataNoWeek.equals(uData.StringDataNoWeek())) {
				toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.is_first_day), Toast.LENGTH_SHORT);
			} else {
				// Same order as the left button, computed from the pre-step day with an offset of
				// +1. The label becomes today, yesterday or the weekday text from getWeek.
				currentdate = DateUtil.getDateStrYHD(nDataNoWeek, 1);
				nDataNoWeek = DateUtil.getDateStr(nDataNoWeek, 1);
				aData = uData.getWeek(nDataNoWeek);
				if (nDataNoWeek.equals(uData.StringDataNoWeek()))
					daytext.setText(res.getString(R.string.today));
				else if (nDataNoWeek.equals(DateUtil.getDateStr(uData.StringDataNoWeek(), -1))) {
					daytext.setText(res.getString(R.string.yesterday));
				} else
					daytext.setText(aData);

				Intent mIntent1 = new Intent(ACTION_NAME[0]);
				// 发送广播
				sendBroadcast(mIntent1);

			}
			break;
		case R.id.mdb_heat:
			// Only this tile resets mCurrentProgress.
			selectstate = 1;
			mCurrentProgress = FLAG_HEAT_PROGRESS;

			mdbcalorie.setBackgroundResource(R.drawable.select_weight_bg);
			mdbtime.setIcon(R.drawable.time_icon);
			mdbcount.setIcon(R.drawable.count_icon);
			mdbcalorie.setIcon(R.drawable.fire_icon_press);
			mdbcalorie.setFaceColor(R.color.facered);
			mdbcalorie.setFaceColor(0xffff0000);
			mdbcount.setFaceColor(R.color.menu_font);
			mdbtime.setFaceColor(R.color.menu_font);

			mdbtime.setBackgroundDrawable(drawable);
			mdbcount.setBackgroundDrawable(drawable);
			tvnum.setTextSize(80);
			tvunit.setText(res.getString(R.string.calorie));
			if (iscurrentdate) {
				tvnum.setText(Math.abs(realcalorie) + "");
			} else
				tvnum.setText(mdbcalorie.getDateText());
			break;
		case R.id.mdb_time:
			selectstate = 2;
			mdbtime.setBackgroundResource(R.drawable.select_weight_bg);
			mdbtime.setIcon(R.drawable.time_icon_press);
			mdbcount.setIcon(R.drawable.count_icon);
			mdbcalorie.setIcon(R.drawable.fire_icon);
			mdbtime.setFaceColor(0xffff0000);
			mdbcount.setFaceColor(R.color.menu_font);
			mdbcalorie.setFaceColor(R.color.menu_font);

			mdbcalorie.setBackgroundDrawable(drawable);
			mdbcount.setBackgroundDrawable(drawable);
			tvunit.setText(mdbtime.getUnitViewText());
			tvnum.setText(mdbtime.getDateText());
			tvnum.setTextSize(45);
			// Today shows the live session time, and other days show the day total; both are
			// formatted by UtcTime.getTime.
			if (iscurrentdate) {
				tvnum.setText(UtcTime.getTime(realtime));
			} else
				tvnum.setText(UtcTime.getTime(mtimelen));
			break;
		case R.id.mdb_count:
			selectstate = 3;
			mdbcount.setBackgroundResource(R.drawable.select_weight_bg);
			mdbtime.setIcon(R.drawable.time_icon);
			mdbcount.setIcon(R.drawable.count_icon_press);
			mdbcalorie.setIcon(R.drawable.fire_icon);
			mdbcount.setFaceColor(R.color.facered);
			mdbcount.setFaceColor(0xffff0000);
			mdbcalorie.setFaceColor(R.color.menu_font);
			mdbtime.setFaceColor(R.color.menu_font);

			mdbtime.setBackgroundDrawable(drawable);
			mdbcalorie.setBackgroundDrawable(drawable);
			tvunit.setText(res.getString(R.string.count_time));
			tvnum.setText(mdbcount.getDateText());
			tvnum.setTextSize(80);
			// Today shows the live session count, and other days show the loaded day total.
			if (iscurrentdate) {
				tvnum.setText(realcount + "");
			} else
				tvnum.setText(mCount + "");
			break;
		case R.id.pkbtn:
			// With no calories for the shown day, only a toast appears. Otherwise the date,
			// absolute calories, source screen and title go to the "data" preferences for
			// PkShowActivity.
			if (mcalorie == 0) {
				toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.doing), Toast.LENGTH_SHORT);
			} else {
				SharedPreferences preferences = getSharedPreferences("data", MODE_PRIVATE);
				Editor editor = preferences.edit();
				editor.putString("date", nDataNoWeek);

				if (mcalorie < 0) {
					// Turns the field itself positive, so the tiles show the positive value
					// afterwards.
					mcalorie *= -1;
					editor.putString("calorie", mcalorie + "");
				} else
					editor.putString("calorie", mcalorie + "");

				editor.putString("intent", "DumbbellActivity");
				Log.i(TAG, "我要存入消耗的卡路里   " + mcalorie);
				editor.putString("title", res.getString(R.string.dumbbell_noname));
				// commit writes synchronously, so the values are stored before PkShowActivity
				// starts and reads them.
				editor.commit();
				Intent intent = new Intent(DumbbellActivity.this, PkShowActivity.class);
				startActivity(intent);
			}
			break;
		}
		// Every branch that sets toast shares this centring and show step.
		if (toast != null) {
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		}
	}

	// 当界面消失时，结束广播接收，并断开连接.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. The disconnect broadcast below repeats the one
		// sent from onStop.
		unregisterReceiver(mBroadcastReceiver);
		Intent intentconn = new Intent("selvarel.chaoke.dervicedisconect");
		intentconn.putExtra("device", "dumbbell");
		sendBroadcast(intentconn);
	}

	// 监听广播
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onReceive(Context context, Intent intent) {
			DumbbellDateDB rdb = new DumbbellDateDB(DumbbellActivity.this);
			String action = intent.getAction();
			if (action.equals(ACTION_NAME[0])) {// 改变日期的时候
				Log.i(TAG, "我是否进入0");
				// The shown day counts as today only when currentdate matches today's yyyyMMdd
				// string. This flag gates every live-data update.
				if (currentdate.equals(new UtcTime().getStrDateyyyyMMdd())) {
					iscurrentdate = true;
					tv_when_times.setVisibility(View.VISIBLE);
				} else {
					iscurrentdate = false;
					tv_when_times.setVisibility(View.GONE);
				}
				// 得到日期
				DumbbellDateBean dumbbellDay = rdb.getDateAllByDay(currentdate, email);
				mCount = dumbbellDay.getSportcount();// 运动次数
				mcalorie = dumbbellDay.getCalorie();// 运动卡路里消耗
				mtimelen = dumbbellDay.getSport_timelen();// 运动时间
				// When all three totals are zero, a toast is shown and no heat animation starts.
				// The heat, count and time refreshes still run so the tiles show zeros.
				if (mCount == 0 && mcalorie == 0 && mtimelen == 0) {
					Toast toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.have_no_today_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
					handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);
				} else {
					// The runnable receives the loaded calories and posts heat refreshes from its
					// own thread.
					new Thread((new DayDataRunable(mcalorie))).start();
				}
				handler.sendEmptyMessage(FLAG_COUNT_PROGRESS);
				handler.sendEmptyMessage(FLAG_TIME_PROGRESS);

			} else if (action.equals(ACTION_NAME[1])) {// 当切换日期执行
				Log.i(TAG, "我是否进入1");
				// Uses the totals already held from the last load; nothing is read from the
				// database on this path.
				if (mCount == 0 && mcalorie == 0 && mtimelen == 0) {
					Toast toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.have_no_today_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				}
				handler.sendEmptyMessage(FLAG_REAL_PROGRESS);
			} else if (action.equals("selvarel.chaoke.data.dumbbell")) {// 当接收到设备实时数据
				if (iscurrentdate) {
					Log.i(TAG, "我是否进入2");
					long dataid = intent.getLongExtra("dataid", 0);
					Log.i(TAG, "我是否进入2" + dataid);
					// A broadcast without a dataid stops here, and this is the only path that
					// skips the final REAL_PROGRESS refresh.
					if (dataid == 0)
						return;
					Log.i(TAG, "我是否进入2 1111");
					// The session id converts to a time, and its yyyyMMdd day selects which stored
					// totals to reload, so the tiles follow the day the session belongs to.
					UtcTime utctime = ConvertUTC.ConvertUTCTime(dataid);
					Log.i(TAG, "我是否进入2 3333" + currentdate + "  " + utctime.getStrDateyyyyMMdd());
					Log.i(TAG, "我是否进入2 2222");
					DumbbellDateBean dumbbellDay = rdb.getDateAllByDay(utctime.getStrDateyyyyMMdd(), email);
					mtimelen = dumbbellDay.getSport_timelen();// 得到数据库的时间
					mcalorie = dumbbellDay.getCalorie();
					mCount = dumbbellDay.getSportcount();
					long mdataid = dumbbellDay.getData_id();
					System.out.println("dataid" + dataid + "   +mdataid =" + mdataid);
					realcalorie = intent.getIntExtra("realcalorie", 0);// 单次的卡路理
					realtime = intent.getLongExtra("realtime", 0);// 单次的时间
					long newrealcount = intent.getLongExtra("realcount", 0);// 单次的次数
					Log.i(TAG, "abcdefghijk" + realcalorie + "   " + mcalorie + "   " + realtime);
					// 跟据不同的类别进行刷新。
					switch (selectstate) {
					case 1:
						handler.sendEmptyMessage(FLAG_DUMBBELL_REALDATA);
						break;
					case 2:
						handler.sendEmptyMessage(FLAG_DUMBBELL_REALDATA);
						break;
					case 3:
						// A new dataid starts a new session: the shown count and realcount reset
						// to 0 before the difference is taken. For example, realcount 10 with
						// newrealcount 13 gives 3 new repetitions to animate.
						if (realdataid == 0)
							realdataid = dataid;
						else if (realdataid != dataid) { // 不同时间段数据
							tvnum.setText("0");
							realdataid = dataid;
							realcount = 0;
						}
						long count = newrealcount - realcount;
						realcount = newrealcount;
						if (count > 0) {
							new Thread((new RealDataRunable(count))).start();
						}
						break;
					default:
						break;
					}
				}
				handler.sendEmptyMessage(FLAG_REAL_PROGRESS);
			} else if (action.equals("selvarel.chaoke.connection.dumbbell")) {
				Log.i(TAG, "我是否进入3");
				handler.sendEmptyMessage(FLAG__CONNECTION);
				connstate = true;
				Toast toast = Toast.makeText(DumbbellActivity.this, res.getString(R.string.binding_success), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();

			} else if ("selvarel.chaoke.disconnect.dumbbell".equals(action)) {
				Log.i(TAG, "我是否进入4");
				// Losing the link immediately broadcasts a new connection request. Unlike the one
				// in onStart, it carries no address extra.
				connstate = false;
				handler.sendEmptyMessage(FLAG__DISCONNECTION);
				Toast.makeText(DumbbellActivity.this, res.getString(R.string.disconnection_to_connection), Toast.LENGTH_SHORT).show();
				Intent intentconn = new Intent("selvarel.chaoke.connection.USERREQUEST"); // 广播 动作
				intentconn.putExtra("derivceid", 32);
				sendBroadcast(intentconn);
				Log.i(TAG, "我要发重连广播.....");
			} else {
				handler.sendEmptyMessage(FLAG_REAL_PROGRESS);
			}
		}// onReceive
	};

	/**
	 * Registers the five actions handled in onReceive; any other action falls to the final else
	 * branch and only refreshes the tiles.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME[0]);
		myIntentFilter.addAction(ACTION_NAME[1]);
		myIntentFilter.addAction("selvarel.chaoke.connection.dumbbell");
		myIntentFilter.addAction("selvarel.chaoke.data.dumbbell");
		myIntentFilter.addAction("selvarel.chaoke.disconnect.dumbbell");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * Maps a value to a ring step from 1 to 100 using integer division. With maxProgress 500 the
	 * divisor is 5, so 123 gives 24, 0 gives 1 and 600 is capped at 100. maxProgress must be at
	 * least 100, or the divisor is zero.
	 */
	private int handleData(long value, long maxProgress) {
		System.out.println("count+value=" + value + ";max = " + maxProgress);
		long n = value / (maxProgress / 100);
		if (n == 0)
			n = 1;
		else if (n > 100)
			n = 100;
		return (int) n;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Intent intentconn = new Intent("selvarel.chaoke.dervicedisconect");
		intentconn.putExtra("device", "dumbbell");
		sendBroadcast(intentconn);
		Log.i(TAG, "onStop");
	}

	/**
	 * Posts heat refreshes at 5 ms intervals, one for each calorie step while tmp is below
	 * calorie. Each step writes tmp into the shared mcalorie before posting.
	 */
	class DayDataRunable implements Runnable {

		private long calorie;
		private long tmp = 0;
		private boolean runstate = true;

		public DayDataRunable(long calorie) {
			this.calorie = calorie;
		}

		@Override
		public void run() {

			// Resets the target to 0 before the loop. The first check, tmp >= calorie, is then
			// true, so one heat refresh is posted with mcalorie as loaded and the loop ends.
			calorie = 0;

			handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);
			while (runstate) {
				if (tmp >= calorie) {
					runstate = false;
				} else {
					mcalorie = tmp;
					handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);
				}
				tmp++;
				try {
					Thread.currentThread().sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Plays back count new repetitions, posting one repetition increment and one heat refresh per
	 * step.
	 */
	class RealDataRunable implements Runnable {

		long count = 0;

		public RealDataRunable(long count) {
			this.count = count;
		}

		@Override
		public void run() {
			// Spreads the steps over less than one second. For example, 3 repetitions give 1000 /
			// 4 = 250 ms between steps, and a large count can give 0 ms.
			long sleepnul = 1000 / (count+1);
			while (count > 0) {
				count--;
				handler.sendEmptyMessage(FLAG_DUMBBELL_REALDATA);// 当接收到数据时
				handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);// 热量
				try {
					Thread.currentThread().sleep(sleepnul);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

}
