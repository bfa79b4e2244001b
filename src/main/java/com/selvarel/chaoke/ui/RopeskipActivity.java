package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.bean.RopeskipDateBean;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.db.RopeskipDB;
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

/**
 * 跳绳显示界面
 */
@SuppressLint("ResourceAsColor")
public class RopeskipActivity extends Activity implements View.OnClickListener {
	private ImageButton img_btn_linkbtn;
	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private Resources res;
	private TextView tvnum;
	private TextView titletext;
	private TextView tv_food;
	private TextView tv_when_times; // 时间
	private ImageView pk_btn;
	private ImageView returnBtn;
	private ImageButton musicBtn;
	private ImageView leftBtn;
	private ImageView rightBtn;
	private TextView daytext;
	private TextView pk_text_btn;

	private String[] advertisement_calories;
	private String[] advertisement_name;

	private static final String TAG = RopeskipActivity.class.getName();// log标示
	private final static int FLAG_HEAT_PROGRESS = 0x00; // 热量环更新
	private final static int FLAG_TIME_PROGRESS = 0x01; // 时间数更新
	private final static int FLAG_COUNT_PROGRESS = 0x02; // 次数环更新
	private final static int FLAG_ROPESKIP_CONNECTION = 0x03; // 接收连接成功
	private final static int FLAG_ROPESKIP_DISCONNECTION = 0x04; // 接收连接断开
	private final static int FLAG_ROPESKIP_REALDATA = 0x05; // 接收实时数据
	private final static int FLAG_REAL_PROGRESS = 0x06; // 更新热量，时间，次数
	/**
	 * Sent by this activity to itself. [0] reloads the selected day from the database; [1] only
	 * checks for empty data.
	 */
	private final static String ACTION_NAME[] = { "Ble DATE UPDATE",
			"DATE CHANGE LODA" };
	private static Random ran = new Random();
	private long mCount = 0x00; // 已使用的跳绳时间次数 只为显示用
	private long mcalorie = 0x00; // 已使用的热量 只为显示用
	private long realtime = 0x00; // 已使用的时间
	private long realcount = 0x00; // 已使用的次数
	private long realcalorie = 0x00; // 已使用的热量
	private long realdataid = 0x00;
	private int maxmcalorie = 500; // 最大热量
	/**
	 * The heat ring is redrawn only while this is FLAG_HEAT_PROGRESS.
	 */
	private int mCurrentProgress = FLAG_HEAT_PROGRESS; // 环形进度 为0时更新热量环
	private int heatCurrentProgress; // 热量
	private long mtimelen = 0x00;
	/**
	 * Five hours in milliseconds, 18,000,000.
	 */
	private long maxTimelen = 5 * 60 * 60 * 1000;
	private MotionDataBut mdbtime;
	private MotionDataBut mdbcalorie;
	private MotionDataBut mdbcount;
	private TasksCompletedView mTasksView;
	private TextView tvunit;
	private DateUtil uData = new DateUtil();// 日期工具类
	private String nDataNoWeek = null; // 当前的日期 不带星期日期格式是yyyy年m月d日
	private String aData = null; // 带星期日期格式是yyyy年m月d日星期X
	private String currentdate = null; // 当前的日期 只用于给数据库查询使用的日期
										// nDataNoWeek直接转成yyyyMMdd的格式
	private boolean iscurrentdate = true; // 一定要注意这里的命名 只要选择的是当前日期
											// 就假设为true
											// 有需要使用当前日期的地方就用这个属性判断
	private SharedPreferences share = null;
	/**
	 * Which value tvnum shows: 1 calories, 2 time, 3 count. Live updates and the heat, time and
	 * count messages all branch on it.
	 */
	private int selectstate = 0x01;
	private String email;
	private boolean connstate = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_HEAT_PROGRESS:
				mdbcalorie.setDataViewText(String.valueOf(mcalorie));
				if (selectstate == 0x01) {
					if (iscurrentdate)
						tvnum.setText(String.valueOf(realcalorie));
					else
						tvnum.setText(String.valueOf(mcalorie));
				}
				if (mCurrentProgress == FLAG_HEAT_PROGRESS) {
					heatCurrentProgress = handleData(mcalorie, maxmcalorie);
					System.out.println("count+count = " + mCount
							+ "; realcount =" + realcount + "; ");
					mTasksView.setProgress(heatCurrentProgress);

				}
				break;
			/***
			 * 更新时间显示
			 */
			case FLAG_TIME_PROGRESS:
				Log.i("wen", "time is:" + mtimelen);
				String timeStr2 = UtcTime.getMinTime(mtimelen);

				mdbtime.setDataViewText(timeStr2);
				String timeStr = UtcTime.getTime(mtimelen);
				// The same index reads both food arrays, so they must be the same length and every
				// calorie entry must parse as an integer. Example: 300 kcal over an entry of 150
				// shows "2" followed by that food's name.
				int foodindex = ran.nextInt(advertisement_calories.length);
				float fnum = Float.parseFloat(String.valueOf(mcalorie))
						/ Integer.parseInt(advertisement_calories[foodindex]);
				DecimalFormat df = new DecimalFormat("##.#");

				tv_food.setText(df.format(fnum)
						+ advertisement_name[foodindex]);
				if (selectstate == 0x02) {
					if (iscurrentdate)
						timeStr = UtcTime.getTime(realtime);
					tvnum.setText(timeStr);
				}

				break;
			case FLAG_COUNT_PROGRESS:
				mdbcount.setDataViewText(String.valueOf(mCount));
				if (selectstate == 0x03) {
					if (iscurrentdate)
						tvnum.setText(String.valueOf(realcount));
					else
						tvnum.setText(String.valueOf(mCount));
				}
				break;

			case FLAG_ROPESKIP_CONNECTION:
				img_btn_linkbtn.setImageResource(R.drawable.link_icon);
				Log.e(TAG, "设备连接成功了, 显示连接");
				break;
			case FLAG_ROPESKIP_DISCONNECTION:
				img_btn_linkbtn.setImageResource(R.drawable.disconnect);
				Log.e(TAG, "连接断开了 , 显示断开");
				break;
			case FLAG_ROPESKIP_REALDATA:
				switch (selectstate) {
				case 0x01:
					tvnum.setText(realcalorie + "");
					break;
				case 0x02:
					tvnum.setText(UtcTime.getTime(realtime));
					break;
				case 0x03:
					// In count mode tvnum holds only digits, so it can be parsed back. Each
					// message raises the shown number by one. If the shown number has run past
					// realcount, it restarts from 0 before the increment.
					long tvValue = Long.parseLong(tvnum.getText().toString());
					if (tvValue > realcount) {
						tvValue = 0;
					}
					tvnum.setText((tvValue + 1) + "");
					break;
				}
				break;
			case FLAG_REAL_PROGRESS:
				// 更新热量，时间，次数
				mdbcalorie.setDataViewText(String.valueOf(mcalorie));
				mdbtime.setDataViewText(UtcTime.getMinTime(mtimelen));
				mdbcount.setDataViewText(String.valueOf(mCount));
				// The food comparison is redrawn only when realtime is a multiple of 5. This keeps
				// it from changing on every update.
				if (realtime % 5 == 0) {
					int foodindex1 = ran
							.nextInt(advertisement_calories.length);
					float fnum1 = Float.parseFloat(String.valueOf(mcalorie))
							/ Integer
									.parseInt(advertisement_calories[foodindex1]);
					DecimalFormat df1 = new DecimalFormat("##.#");
					tv_food.setText(df1.format(fnum1)
							+ advertisement_name[foodindex1]);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(R.layout.activity_ropeskip);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Broadcasts are delivered on the main thread after onCreate returns, so the views set up
		// below exist by then. The receiver is unregistered in onDestroy.
		registerBoradcastReceiver();
		share = super.getSharedPreferences("chaoke", Context.MODE_PRIVATE);
		// 从文件取出user_weight user_height
		email = share.getString("email", "");
		// Body data is stored as strings and parseFloat throws on non-numeric text. Defaults are
		// 60 and 170, with height converted from centimetres to metres.
		float user_weight = Float.parseFloat(share.getString("user_weight",
				"60"));
		float userheight = Float.parseFloat(share
				.getString("user_height", "170")) / 100;
		float f = user_weight / (userheight * userheight);
		maxmcalorie = 500;

		advertisement_name = res.getStringArray(R.array.food_list_array);
		advertisement_calories = res.getStringArray(R.array.food_calories);
		initView();
		// 监听按键
		mdbtime.setOnClickListener(this);
		mdbcalorie.setOnClickListener(this);
		mdbcount.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		musicBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		pk_btn.setOnClickListener(this);
		img_btn_linkbtn.setOnClickListener(this);
		setInit();
	}

	/**
	 * 默认显示次数
	 */
	private void setInit() {
		// The count button starts selected, matching the count icon and colour set below.
		selectstate = 0x03;
		mCurrentProgress = FLAG_HEAT_PROGRESS;
		mdbcount.setBackgroundResource(R.drawable.select_weight_bg);
		mdbtime.setIcon(R.drawable.time_icon);
		mdbcount.setIcon(R.drawable.count_icon_press);
		mdbcalorie.setIcon(R.drawable.fire_icon);
		mdbcount.setFaceColor(R.color.facered);
		mdbcount.setFaceColor(0xFFff0000);
		mdbcalorie.setFaceColor(R.color.menu_font);
		mdbtime.setFaceColor(R.color.menu_font);
		tvnum.setText(String.valueOf(realcount));
		tvnum.setTextSize(80);
		tvnum.setText(mdbcalorie.getDateText());
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (nDataNoWeek.equals(uData.StringDataNoWeek())) {
			// currentdate must be set before ACTION_NAME[0] is sent, because the receiver calls
			// currentdate.equals on it.
			currentdate = DateUtil.getDateStrYHD(nDataNoWeek, 0x00);
			Intent mIntent = new Intent(ACTION_NAME[0x00]);
			sendBroadcast(mIntent);
		} else {
			Intent mIntent = new Intent(ACTION_NAME[0x01]);
			sendBroadcast(mIntent);
		}
		BindingDeviceDao bddao = new BindingDeviceDao(this);
		// When existsByDeviceName returns false, only the "have_no_binding" toast is shown.
		// Otherwise a connection request with derivceid 1 is broadcast.
		if (!bddao.existsByDeviceName("ropeskip", email)) {
			Toast toast = Toast.makeText(
					RopeskipActivity.this,
					RopeskipActivity.this.getResources().getString(
							R.string.have_no_binding), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		} else {
			Intent intentconn = new Intent(
					"selvarel.chaoke.connection.USERREQUEST");
			intentconn.putExtra("derivceid", 1);
			RopeskipActivity.this.sendBroadcast(intentconn);
			Toast toast = Toast.makeText(
					RopeskipActivity.this,
					RopeskipActivity.this.getResources().getString(
							R.string.is_binding), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
			Log.i(TAG, "手动连接：");
		}
	}

	/**
	 * init view控件
	 */
	private void initView() {
		uData.StringData();
		aData = uData.StringData();
		nDataNoWeek = uData.StringDataNoWeek();
		Log.i(TAG, "我是初始化的nDataNoWeek" + nDataNoWeek);

		mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);
		tvunit = (TextView) findViewById(R.id.tv_c_unit);
		tvnum = (TextView) findViewById(R.id.tv_num);
		mdbtime = (MotionDataBut) findViewById(R.id.mdb_time);
		mdbcalorie = (MotionDataBut) findViewById(R.id.mdb_heat);
		mdbcount = (MotionDataBut) findViewById(R.id.mdb_count);
		returnBtn = (ImageView) findViewById(R.id.return_btn);
		musicBtn = (ImageButton) findViewById(R.id.music_btn);
		leftBtn = (ImageView) findViewById(R.id.left_btn);
		rightBtn = (ImageView) findViewById(R.id.right_btn);
		daytext = (TextView) findViewById(R.id.daytext);
		daytext.setText(getResources().getString(R.string.today));
		daytext.setTypeface(tfutil.getmFaceKunlun());
		mdbcalorie.setDataViewText("0");
		mTasksView.setProgress(1);
		tvnum.setText(mdbcalorie.getDateText());
		tvnum.setTextSize(50);
		tvnum.setTypeface(tfutil.getFaceZhang());
		titletext = (TextView) findViewById(R.id.titleview);
		titletext.setText(getResources().getString(R.string.skipping));
		titletext.setTypeface(tfutil.getmFaceKunlun());
		tv_when_times = (TextView) findViewById(R.id.tv_when_times);
		tv_when_times.setTypeface(tfutil.getmFaceKunlun());
		tvunit.setTypeface(tfutil.getmFaceKunlun());
		tvnum.setTypeface(tfutil.getFaceZhang());
		tv_food = (TextView) findViewById(R.id.tv_food);
		tv_food.setTypeface(tfutil.getmFaceKunlun());
		pk_btn = (ImageView) findViewById(R.id.pkbtn);
		img_btn_linkbtn = (ImageButton) findViewById(R.id.link_btn);
		pk_text_btn = (TextView) findViewById(R.id.pk_text_btn);
		pk_text_btn.setTypeface(tfutil.getmFaceKunlun());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		Intent intentconn = new Intent("selvarel.chaoke.dervicedisconect");
		intentconn.putExtra("device", "ropeskip");
		RopeskipActivity.this.sendBroadcast(intentconn);
	}

	@Override
	public void onClick(View v) {
		// Used to clear the backgrounds of the two buttons that are not selected.
		Drawable drawable = res.getDrawable(R.color.white);
		Toast toast = null;
		switch (v.getId()) {
		case R.id.return_btn:// 返回按钮
			System.out.println("anjian");
			startActivity(new Intent(RopeskipActivity.this, MenuActivity.class));
			finish();
			break;
		case R.id.link_btn:
			BindingDeviceDao bddao = new BindingDeviceDao(this);
			if (!bddao.existsByDeviceName("ropeskip",
					share.getString("email", ""))) {
				toast = Toast.makeText(
						RopeskipActivity.this,
						RopeskipActivity.this.getResources().getString(
								R.string.have_no_binding), Toast.LENGTH_SHORT);
			} else {
				if (!connstate) {
					Intent intentconn = new Intent(
							"selvarel.chaoke.connection.USERREQUEST");
					intentconn.putExtra("derivceid", 1);
					RopeskipActivity.this.sendBroadcast(intentconn);
					toast = Toast.makeText(
							RopeskipActivity.this,
							RopeskipActivity.this.getResources().getString(
									R.string.is_binding), Toast.LENGTH_SHORT);
					Log.i(TAG, "手动连接：");
				} else {
					toast = Toast.makeText(
							RopeskipActivity.this,
							RopeskipActivity.this.getResources().getString(
									R.string.binding_success),
							Toast.LENGTH_SHORT);
					// The handler was created on the main thread, so this message is handled there
					// even though it is sent from a worker thread.
					new Thread() {
						@Override
						public void run() {
							Message msg = Message.obtain();
							msg.what = FLAG_ROPESKIP_CONNECTION;
							handler.sendMessage(msg);
						}
					}.start();
				}
			}
			break;
		case R.id.music_btn: // 音乐按钮
			MediaManager mediaManager = new MediaManager(this);
			mediaManager.openSystemMediaPalyer();
			break;
		case R.id.left_btn:
			// currentdate is derived from nDataNoWeek before nDataNoWeek itself moves. Both use
			// the same -1 offset, so they stay on the same day. Swapping the two lines would put
			// them two days apart.
			currentdate = DateUtil.getDateStrYHD(nDataNoWeek, -0x01);
			Log.i(TAG, "我来打印currentdate " + currentdate);
			nDataNoWeek = DateUtil.getDateStr(nDataNoWeek, -0x01);
			aData = uData.getWeek(nDataNoWeek);
			if (nDataNoWeek.equals(DateUtil.getDateStr(
					uData.StringDataNoWeek(), -0x01))) {
				daytext.setText(getResources().getString(R.string.yesterday));
			} else {
				daytext.setText(aData);
			}
			Intent mIntent = new Intent(ACTION_NAME[0x00]);
			sendBroadcast(mIntent);
			break;
		case R.id.right_btn:
			// Today is the last reachable day; moving right from it only shows a toast.
			if (nDataNoWeek.equals(uData.StringDataNoWeek())) {
				toast = Toast.makeText(
						RopeskipActivity.this,
						RopeskipActivity.this.getResources().getString(
								R.string.is_first_day), Toast.LENGTH_SHORT);
			} else {
				currentdate = DateUtil.getDateStrYHD(nDataNoWeek, +0x01);
				nDataNoWeek = DateUtil.getDateStr(nDataNoWeek, +0x01);
				aData = uData.getWeek(nDataNoWeek);
				// Moving forward can land on today, yesterday or an older day, so all three labels
				// are possible here.
				if (nDataNoWeek.equals(uData.StringDataNoWeek())) {
					daytext.setText(getResources().getString(R.string.today));
				} else if (nDataNoWeek.equals(DateUtil.getDateStr(
						uData.StringDataNoWeek(), -0x01))) {
					daytext.setText(getResources()
							.getString(R.string.yesterday));
				} else {
					daytext.setText(aData);
				}
				Intent mIntent1 = new Intent(ACTION_NAME[0x00]);
				sendBroadcast(mIntent1);
			}
			break;
		case R.id.mdb_heat:
			selectstate = 0x01;
			mdbcalorie.setBackgroundResource(R.drawable.select_weight_bg);
			mdbtime.setIcon(R.drawable.time_icon);
			mdbcount.setIcon(R.drawable.count_icon);
			mdbcalorie.setIcon(R.drawable.fire_icon_press);
			mdbcalorie.setFaceColor(R.color.facered);
			mdbcalorie.setFaceColor(0xFFff0000);
			mdbcount.setFaceColor(R.color.menu_font);
			mdbtime.setFaceColor(R.color.menu_font);
			mdbtime.setBackgroundDrawable(drawable);
			mdbcount.setBackgroundDrawable(drawable);
			tvnum.setTextSize(80);
			tvunit.setText(getResources().getString(R.string.calorie));
			if (iscurrentdate) {
				tvnum.setText(String.valueOf(realcalorie));
			} else {
				tvnum.setText(mdbcalorie.getDateText());
			}
			break;
		case R.id.mdb_time:
			selectstate = 0x02;
			mdbtime.setBackgroundResource(R.drawable.select_weight_bg);
			mdbtime.setIcon(R.drawable.time_icon_press);
			mdbcount.setIcon(R.drawable.count_icon);
			mdbcalorie.setIcon(R.drawable.fire_icon);
			mdbtime.setFaceColor(0xFFff0000);
			mdbcount.setFaceColor(R.color.menu_font);
			mdbcalorie.setFaceColor(R.color.menu_font);
			mdbcalorie.setBackgroundDrawable(drawable);
			mdbcount.setBackgroundDrawable(drawable);
			tvunit.setText(mdbtime.getUnitViewText());
			tvnum.setTextSize(45);
			if (iscurrentdate) {
				tvnum.setText(UtcTime.getTime(realtime));
			} else {
				tvnum.setText(UtcTime.getTime(mtimelen));
			}
			break;
		case R.id.mdb_count:
			selectstate = 0x03;
			mdbcount.setBackgroundResource(R.drawable.select_weight_bg);
			mdbtime.setIcon(R.drawable.time_icon);
			mdbcount.setIcon(R.drawable.count_icon_press);
			mdbcalorie.setIcon(R.drawable.fire_icon);
			mdbcount.setFaceColor(R.color.facered);
			mdbcount.setFaceColor(0xFFff0000);
			mdbcalorie.setFaceColor(R.color.menu_font);
			mdbtime.setFaceColor(R.color.menu_font);
			mdbtime.setBackgroundDrawable(drawable);
			mdbcalorie.setBackgroundDrawable(drawable);
			tvunit.setText(getResources().getString(R.string.count_time));
			if (iscurrentdate) {
				tvnum.setText(String.valueOf(realcount));
			} else {
				tvnum.setText(String.valueOf(mCount));
			}
			tvnum.setTextSize(80);
			break;
		case R.id.pkbtn:
			// The PK screen is opened only when there are calories to compare. Its values travel
			// through the "data" preferences as strings. commit writes synchronously, so they are
			// stored before the activity starts.
			if (mcalorie != 0x00) {
				Intent intent1 = new Intent(RopeskipActivity.this,
						PkShowActivity.class);
				Log.i(TAG, "RopeskipActivity我是传过去的卡路里" + this.mcalorie);
				SharedPreferences ropeskip_prefersence = getSharedPreferences(
						"data", MODE_PRIVATE);
				SharedPreferences.Editor editor = ropeskip_prefersence.edit();
				editor.putString("date", nDataNoWeek);
				editor.putString("calorie", mcalorie + "");
				editor.putString("title",
						getResources().getString(R.string.skipping));
				editor.putString("intent", "RopeskipActivity");
				editor.commit();
				startActivity(intent1);
			} else {
				toast = Toast.makeText(
						RopeskipActivity.this,
						RopeskipActivity.this.getResources().getString(
								R.string.doing), Toast.LENGTH_SHORT);
			}
			break;

		default:
			break;
		}
		if (toast != null) {
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}

	}

	/**
	 * 注册广播接收器 接收日期数据更新、实时数据和连接状态
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME[0x00]);
		myIntentFilter.addAction(ACTION_NAME[0x01]);
		myIntentFilter.addAction("selvarel.chaoke.data.ropeskip");
		myIntentFilter.addAction("selvarel.chaoke.connection.ropeskip");
		myIntentFilter.addAction("selvarel.chaoke.disconnect.ropeskip");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/***
	 * 广播接收器 对应更新对应的值
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void onReceive(Context context, Intent intent) {
			RopeskipDB rdb = new RopeskipDB(RopeskipActivity.this);
			String action = intent.getAction();
			Log.e(TAG, "onReceive ----" + action);
			// Reloads the stored day totals for currentdate (yyyyMMdd). It also decides
			// iscurrentdate, which chooses between live and stored values everywhere else.
			if (action.equals(ACTION_NAME[0x00])) {
				if (currentdate.equals(new UtcTime().getStrDateyyyyMMdd())) {
					iscurrentdate = true;
					tv_when_times.setVisibility(View.VISIBLE);
				} else {
					iscurrentdate = false;
					tv_when_times.setVisibility(View.GONE);
				}
				Log.i(TAG, "我是要打印的数据" + currentdate);
				RopeskipDateBean ropesk = rdb.getDateAllByDay(currentdate,
						email);
				mCount = ropesk.getSportcount();
				mcalorie = ropesk.getCalorie();
				mtimelen = ropesk.getSport_timelen();
				Log.i(TAG, "我是跳绳的数据     mCount:mCount   mcalorie:" + mcalorie
						+ "mtimelen:" + mtimelen);

				if ((mCount == 0) && (mcalorie == 0) && (mtimelen == 0)) {
					Toast toast = Toast.makeText(RopeskipActivity.this,
							getResources().getString(R.string.have_no_today_data),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
					handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);
				} else {
					new Thread(new DayDataRunable(mcalorie)).start();
				}
				handler.sendEmptyMessage(FLAG_COUNT_PROGRESS);
				handler.sendEmptyMessage(FLAG_TIME_PROGRESS);
				return;
			} else if (action.equals(ACTION_NAME[0x01])) {
				if ((mCount == 0) && (mcalorie == 0) && (mtimelen == 0)) {
					Toast toast = Toast.makeText(RopeskipActivity.this,
							getResources().getString(R.string.have_no_today_data),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			} else if (action.equals("selvarel.chaoke.data.ropeskip")) { // 实时数据
				// Live device data is applied only while today is the selected date. Past days
				// keep showing their stored totals.
				if (iscurrentdate) {
					long dataid = intent.getLongExtra("dataid", 0x00);
					if (dataid == 0x00)
						return;
					UtcTime utctime = ConvertUTC.ConvertUTCTime(dataid);
					RopeskipDateBean ropesk = rdb.getDateAllByDay(
							utctime.getStrDateyyyyMMdd(), email);
					mtimelen = ropesk.getSport_timelen();
					mcalorie = ropesk.getCalorie();
					mCount = ropesk.getSportcount();
					long mdataid = ropesk.getData_id();
					System.out.println("dataid" + dataid + "   +mdataid ="
							+ mdataid);
					// These live totals come from the broadcast itself, not from the database row
					// read above.
					realcalorie = intent.getLongExtra("realcalorie", 0x00);
					realtime = intent.getLongExtra("realtime", 0x00);
					long newrealcount = intent.getLongExtra("realcount", 0x00);
					switch (selectstate) {
					case 0x01:
						handler.sendEmptyMessage(FLAG_ROPESKIP_REALDATA);
						break;
					case 0x02:
						handler.sendEmptyMessage(FLAG_ROPESKIP_REALDATA);
						break;
					case 0x03:
						// A dataid that differs from the last one starts a new run, so the display
						// and realcount restart at 0. The first dataid seen is just recorded.
						if (realdataid == 0x00)
							realdataid = dataid;
						else {
							if (realdataid != dataid) {
								tvnum.setText("0");
								realdataid = dataid;
								realcount = 0;
							}
						}
						// Only the growth since the last broadcast is animated, e.g. realcount 40
						// then 46 gives 6 steps. A smaller or equal value animates nothing but
						// still becomes the new baseline.
						long count = newrealcount - realcount;
						realcount = newrealcount;
						if (count > 0x00)
							new Thread(new RealDataRunable(count)).start();
						break;
					default:
						break;
					}
				}
			} else if (action.equals("selvarel.chaoke.connection.ropeskip")) {

				Log.i(TAG, "我来显示连接上。。。1");
				connstate = true;
				handler.sendEmptyMessage(FLAG_ROPESKIP_CONNECTION);
				Log.i("FLAG_ROPESKIP_DISCONNECTION", "设备连接成功广播接收");
				Toast toast = Toast.makeText(RopeskipActivity.this, RopeskipActivity.this.getResources().getString(R.string.binding_success), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
				toast.show();
				return;
			} else if ("selvarel.chaoke.disconnect.ropeskip".equals(action)) {
				// A disconnect immediately triggers a new connection request with the same
				// derivceid as a manual connect.
				connstate = false;
				handler.sendEmptyMessage(FLAG_ROPESKIP_DISCONNECTION);
				Intent intentconn = new Intent(
						"selvarel.chaoke.connection.USERREQUEST");
				intentconn.putExtra("derivceid", 1);
				RopeskipActivity.this.sendBroadcast(intentconn);
				Toast toast = Toast
						.makeText(
								RopeskipActivity.this,
								RopeskipActivity.this
										.getResources()
										.getString(
												R.string.disconnection_to_connection),
								Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
						toast.getYOffset() / 2);
				toast.show();
				return;
			}
			// Reached only for the live data action and ACTION_NAME[1]; every other branch returns
			// first.
			handler.sendEmptyMessage(FLAG_REAL_PROGRESS);
		}
	};

	/**
	 * 根据最大值计算环形进度 取值1~100
	 */
	private int handleData(long value, long maxProgress) {
		// Integer step of maxProgress/100, so maxProgress must be at least 100 or this divides by
		// zero. With 500 the step is 5, so a value of 250 gives 50. A result of 0 is raised to 1
		// and anything above 100 is capped, so the ring never shows empty or overfull.
		long n = value / (maxProgress / 100);
		if (n == 0) {
			n = 1;
		} else if (n > 100) {
			n = 100;
		}
		return (int) n;
	}

	class RealDataRunable implements Runnable {
		long count = 0;

		public RealDataRunable(long count) {
			this.count = count;
		}

		@Override
		public void run() {
			System.out.println("data" + count);
			// Spreads the increments evenly over about one second, e.g. a delta of 4 sleeps 250 ms
			// between steps. The caller starts this only when count > 0, so the divisor is never
			// zero. Deltas above 1000 give a 0 ms sleep.
			long sleepnul = (1000 / count);
			while (count > 0) {
				count--;
				handler.sendEmptyMessage(FLAG_ROPESKIP_REALDATA);
				handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);
				try {
					Thread.currentThread().sleep(sleepnul);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class DayDataRunable implements Runnable {
		private long calorie;
		private long tmp = 0;
		private boolean runstate = true;

		public DayDataRunable(long calorie) {
			this.calorie = calorie;
		}

		@Override
		public void run() {
			calorie = 0L;
			handler.sendEmptyMessage(FLAG_HEAT_PROGRESS);
			while (runstate) {
				if (tmp >= calorie)
					runstate = false;
				else {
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
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop asks for the ropeskip device to be disconnected. onStart requests the
		// connection again if a device is bound.
		Intent intentconn = new Intent("selvarel.chaoke.dervicedisconect");
		intentconn.putExtra("device", "ropeskip");
		RopeskipActivity.this.sendBroadcast(intentconn);
		Log.i(TAG, "onStop");
	}
}
