/*
 * Shows a weighing-scale dial with a needle, a BMI readout with a weight band, and a seven-bar
 * chart of recent weight records, and lets the user step between days, share a screenshot and
 * connect the scale. loadDate and upWeight read up to seven records from ScalesDataDB, build the
 * Bar list and pass one record to starAnimation. starAnimation sets the goal text, date label and
 * currentDate, then starts a NeedleTask thread that raises the shared tempweight field step by
 * step and posts message 0 each time. The handler redraws the needle, weight, BMI and band on the
 * main thread. Scale data and connection state arrive as broadcasts, and connection requests go
 * out as broadcasts carrying derivceid 7. onCreate must assign share before steupview, and run
 * steupview before loadDate, because each later step uses what the earlier one set up.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.bean.WeightBean;
import com.selvarel.chaoke.db.BindingDeviceDao;
import com.selvarel.chaoke.db.ScalesDataDB;
import com.selvarel.chaoke.ui.customview.Bar;
import com.selvarel.chaoke.ui.customview.BarGraph;
import com.selvarel.chaoke.ui.customview.BarGraph.OnBarClickedListener;
import com.selvarel.chaoke.ui.wxapi.WXEntryActivity;
import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.chaoke.utils.UtcTime;
import com.selvarel.trainingbox.ui.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

//主页面，可查看一天体重详情
@SuppressLint("HandlerLeak")
public class ElescalesActivity extends Activity  implements OnClickListener {

	TypefaceUtil tfutil = new TypefaceUtil(ElescalesActivity.this);
	private TextView titleview;
	private ImageButton img_btn_linkbtn;
	private Bitmap bitmap_share;
	private TextView userText, bmitext, kgtext;
	private ImageView iv;
	private ImageView needleView; // 指针控件
	private ImageView returnbtn;
	private RotateAnimation animation; // 动画
	/**
	 * Index of the bar whose value label is showing; the click listener hides that label before
	 * labelling the newly clicked bar.
	 */
	private int mindex = 0;
	/**
	 * Always seven Bars after loading: filled bars first, then lighter placeholder bars with value
	 * 0 and an empty name.
	 */
	ArrayList<Bar> points = new ArrayList<Bar>();
	LinearLayout mLinear = null;
	/**
	 * Written by the NeedleTask thread and read by the handler on the main thread, hence volatile;
	 * holds the weight the needle currently shows.
	 */
	volatile float tempweight = 0;
	private DateUtil dateUtil = new DateUtil();
	/**
	 * Band labels indexed by getBMIReluset's result 0–5; setArrayData fills them at the start of
	 * onCreate, before any needle message can arrive.
	 */
	private String[] panduan = new String[6];
	private TextView zhunduan = null;
	private TextView tWeight = null;
	private TextView uBmi = null;
	private ImageView leftbtn = null;
	private ImageView rightbtn = null;
	private ImageButton targetbtn = null;
	private ImageButton sharebtn = null;
	private float user_weight;
	private float targetWeight ;
	private float userbmi;
	private float userheight; //用户身高
	private TextView dateView = null;
	private String nData = null;
	/**
	 * Day of the shown record as yyyy-MM-dd; the left and right buttons use it to look up the
	 * previous or next record; it stays null until a record is shown.
	 */
	private String currentDate = null;
	private static final String TAG = ElescalesActivity.class.getSimpleName();
	private BarGraph barGraph = null;
    private final String ACTION_NAME="Ble DATE UPDATE";
    private SharedPreferences share=null;
    /**
     * Weight of the record last passed to starAnimation; while it is 0, onRestart leaves the goal
     * text unchanged.
     */
    private float weight=0;
    /**
     * Set true or false only by the scale connection and disconnect broadcasts; the link button
     * uses it to choose between a connection request and a success message.
     */
    private boolean connstate=false;
    private RelativeLayout linearLayout1;
    private float userweight;//用户体重
    private static final String FILENAME = "chaoke";
    private Timer timer;
    private String email;
    private TextView fenxiang_text;
    private TextView mubiao_text;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature has to be requested before setContentView; the title layout
		// itself is set after it by setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 使用自定义标题
		setContentView(R.layout.activity_elescales);
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );  //设置屏幕常亮
		setArrayData();
		
		//分享截图用的位图
		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int h = display.getHeight();
		// Full-screen ARGB bitmap; the share button replaces it with a cropped capture of the
		// window.
		bitmap_share = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		//取设置的个人信息
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		email = share.getString("email", "");
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);// 设置自定义头部
		
		// steupview must come before loadDate, because loadDate draws into barGraph and, through
		// starAnimation, writes userText and dateView.
		steupview(); //设置view
 		loadDate(); //读取数据
		registerBoradcastReceiver(); //注册广播	
		// 中间表格
		mLinear = (LinearLayout) findViewById(R.id.table);
		mLinear.setBackgroundColor(Color.WHITE);		
		// 条柱数据表格事件监听
		barGraph.setBars(points);
		barGraph.setOnBarClickedListener(new OnBarClickedListener() {
			@Override
			public void onClick(int index) {

				// Hides the previous bar's value label and shows the clicked bar's value with a kg
				// suffix, e.g. a value of 62.5 is shown as "62.5kg".
				points.get(mindex).setColor(Color.parseColor("#57c8f4"));
				points.get(mindex).setSetvaluetextenble(false);
				mindex = index;
				points.get(index).setColor(Color.parseColor("#57c8f4"));
				points.get(index).setSetvaluetextenble(true);
				float tmp = points.get(index).getValue();
				points.get(index).setValueString(String.valueOf(tmp) + "kg");
			}

		});
		System.out.println(currentDate+"date");
		// currentDate is still null only when loadDate found no record, because starAnimation sets
		// it through setParams.
		if(currentDate==null){
			currentDate=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());
			UtcTime utc = new UtcTime();
			
			if(currentDate.equals(dateUtil.StrDataNoWeek())){
				dateView.setText(getResources().getString(R.string.today));
			}else if(currentDate.equals(DateUtil.getDateString(dateUtil.StrDataNoWeek(), -1))){
				dateView.setText(getResources().getString(R.string.yesterday));
			}else{
				dateView.setText(utc.getStrDateyMdHWeek());
			}
		}
	}

	//读取上一次的体重时间
	private void setParams(float weight,Long date) {
		// The date argument is the record's data id; ConvertUTC turns it into a time whose
		// yyyyMMdd string becomes currentDate.
		user_weight = Float.parseFloat(share.getString(
				"user_weight", "60"));//读取本地数据

			UtcTime utc=ConvertUTC.ConvertUTCTime(date);
			currentDate=utc.getStrDateyyyyMMdd();
			// The label reads "today" or "yesterday" when the record day matches those dates, and
			// a full date with weekday otherwise.
			if(currentDate.equals(dateUtil.StrDataNoWeek())){
				dateView.setText(getResources().getString(R.string.today));
			}else if(currentDate.equals(DateUtil.getDateString(dateUtil.StrDataNoWeek(), -1))){
				dateView.setText(getResources().getString(R.string.yesterday));
			}else{
				dateView.setText(utc.getStrDateyMdHWeek());
			}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Values are read again so that changes made while the activity was stopped show up in the
		// target line and in the needle scale.
		user_weight = Float.parseFloat(share.getString(
				"user_weight", "60"));//读取本地数据
		targetWeight =Float.parseFloat(share.getString(
				"target_weight", "60"));//读取本地数据
		// Height is stored in centimetres and divided by 100 to give metres, e.g. "170" becomes
		// 1.7.
		userheight =Float.parseFloat(share.getString(
				"user_height", "170"))/100;//读取本地数据
		barGraph.setLine(targetWeight);
		barGraph.setBars(points);
        if(weight!=0)
		userText.setText(getResources().getString(R.string.goal_weight1)+Math.abs(weight-targetWeight)+getResources().getString(R.string.goal_weight2));
	}

	// 设置控件
	private void steupview() {

		linearLayout1 = (RelativeLayout) findViewById(R.id.linearLayout1);
		userText = (TextView) findViewById(R.id.usertext);
		bmitext = (TextView) findViewById(R.id.bmitext);
		kgtext = (TextView) findViewById(R.id.kgtext);
		bmitext.setTypeface(tfutil.getFaceZhang());
		kgtext.setTypeface(tfutil.getFaceZhang());
		userText.setTypeface(tfutil.getmFaceKunlun());
		iv = (ImageView) findViewById(R.id.eles_imageView);
		needleView = (ImageView) findViewById(R.id.needle);
		
		// The dial is drawn at 4/5 of the screen width, e.g. 864 px on a 1080 px wide screen.
		int x=this.getWindowManager().getDefaultDisplay().getWidth()*4/5;//屏幕宽度的4/5
		System.out.println(x);
		//动态调整称的图片
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.cheng01);
		// Ratio between the source dial width and the target width; e.g. a 1200 px dial shown at
		// 864 px gives about 1.389.
		float scale=(float)bitmap.getWidth()/x;
		Bitmap dialBitmap=BitmapUtil.scaleBitmap(bitmap,x,bitmap.getHeight()*x/bitmap.getWidth());
		bitmap.recycle();
		//动态调整指针的图片
		bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.zheng01);
		// The needle is shrunk by the same ratio as the dial so the two stay in proportion.
		Bitmap needleBitmap=BitmapUtil.scaleBitmap(bitmap,(int)(bitmap.getWidth()/scale),(int)(bitmap.getHeight()/scale));
		bitmap.recycle();
		iv.setImageBitmap(dialBitmap);
		needleView.setImageBitmap(needleBitmap);
		//调整指针的位置
		iv.setPadding(0, 0, 0,needleBitmap.getHeight()/2);
		
		zhunduan = (TextView) findViewById(R.id.zhunduan);
		zhunduan.setTypeface(tfutil.getFaceZhang());
		dateView = (TextView) findViewById(R.id.dataview);
		dateView.setText(getResources().getString(R.string.today));
		dateView.setTypeface(tfutil.getmFaceKunlun());
		tWeight = (TextView) findViewById(R.id.weighttext);
		tWeight.setTypeface(tfutil.getmFaceKunlun());
		uBmi = (TextView) findViewById(R.id.uBmi);
		uBmi.setTypeface(tfutil.getmFaceKunlun());
		leftbtn = (ImageView) findViewById(R.id.leftbtn);
		rightbtn = (ImageView) findViewById(R.id.rightbtn);
		returnbtn = (ImageView) findViewById(R.id.return_btn);
		titleview= (TextView) findViewById(R.id.titleview);
		titleview.setText(getResources().getString(R.string.electronic_scales));
		titleview.setTypeface(tfutil.getmFaceKunlun());
		targetbtn = (ImageButton) findViewById(R.id.targetbtn);
		sharebtn = (ImageButton) findViewById(R.id.sharebtn);
		img_btn_linkbtn= (ImageButton)findViewById(R.id.link_btn);
		if(share.getInt("scales", 0)==1)
		img_btn_linkbtn.setImageResource(R.drawable.link_icon);
		leftbtn.setOnClickListener(this);
		rightbtn.setOnClickListener(this);
		targetbtn.setOnClickListener(this);
		sharebtn.setOnClickListener(this);
		returnbtn.setOnClickListener(this);
		img_btn_linkbtn.setOnClickListener(this);
		barGraph = (BarGraph) findViewById(R.id.bargraph);
		fenxiang_text=(TextView) findViewById(R.id.fenxiang_text);
		fenxiang_text.setTypeface(tfutil.getmFaceKunlun());
		mubiao_text=(TextView) findViewById(R.id.mubiao_text);
		mubiao_text.setTypeface(tfutil.getmFaceKunlun());
	}

	// 设置点击
	@Override
	public void onClick(View v) {
		// Each branch may set a toast, and a single block at the end centres and shows it.
		Toast toast=null;
		switch (v.getId()) {
		case R.id.return_btn:
			Intent intent2=new Intent(this,MenuActivity.class);
			startActivity(intent2);
			finish();
			break;
		case R.id.leftbtn:
			// Looks up the record before currentDate; when a record is found, starAnimation also
			// moves currentDate to that earlier day.
			ScalesDataDB sddb = new ScalesDataDB(this);
			WeightBean weight = sddb.getWeightUpDay(currentDate,email);
			if(weight==null){
				toast=Toast.makeText(this,getResources().getString(R.string.is_first_day), Toast.LENGTH_SHORT);
			}else{
				starAnimation(weight);
			}
			break;
		case R.id.rightbtn:
			// Today is the last day that can be shown. When no later record exists, message 1
			// resets the dial and the view moves on to today.
			if(currentDate.equals(new UtcTime().getStrDateyyyyMMdd())){
				toast=Toast.makeText(this,getResources().getString(R.string.tomorrow_come), Toast.LENGTH_SHORT);
			}else{
				ScalesDataDB sddb1 = new ScalesDataDB(this);
				WeightBean weight1 = sddb1.getWeightNextDay(currentDate,email);
				if(weight1==null){
					handler.sendEmptyMessage(1);
					currentDate=new UtcTime().getStrDateyyyyMMdd();
					dateView.setText(getResources().getString(R.string.today));
				}
				else{
					starAnimation(weight1);
			}}
			break;
		case R.id.sharebtn:
			
			int[] location=new int[2];
			linearLayout1.getLocationInWindow(location);
			// The decor view's drawing cache holds the whole window; createBitmap then keeps only
			// the rows below linearLayout1's bottom edge.
			View decorview = getWindow().getDecorView();			
	        decorview.setDrawingCacheEnabled(true);
			bitmap_share = decorview.getDrawingCache();	
			bitmap_share = createBitmap(bitmap_share, location[0],location[1]+linearLayout1.getBottom());
			BitmapUtil.saveBitmap(bitmap_share);  
			// A 200×200 copy is sent to WXEntryActivity with share_type "2", and the full crop is
			// passed to BitmapUtil.saveBitmap.
			Bitmap bitmap_share2 = BitmapUtil.getScalBitmap(bitmap_share, 200, 200);   
			Intent intent = new Intent(this,WXEntryActivity.class);
			intent.putExtra("bitmap_share", bitmap_share2);
			intent.putExtra("share_type","2");
			startActivity(intent);
			Log.i(TAG, "我的截图为" + bitmap_share2);
			break;
		case R.id.targetbtn:
			Intent intent1 = new Intent(this, SetUserData.class);
			startActivity(intent1);
			break;
		case R.id.link_btn:
			BindingDeviceDao bddao=new BindingDeviceDao(this);
			// When existsByDeviceName returns false, only the no-binding message is shown and no
			// connection is requested.
			if(!bddao.existsByDeviceName("scales",email)){
				toast=Toast.makeText(this,getResources().getString(R.string.have_no_binding), Toast.LENGTH_SHORT);
			}else
			if(!connstate){
				// The same connection request broadcast, with derivceid 7, is sent from onStart
				// and from the disconnect handler.
				Intent intentconn = new Intent("selvarel.chaoke.connection.USERREQUEST");
    		    intentconn.putExtra("derivceid",7);
    		    sendBroadcast(intentconn);
				toast=Toast.makeText(this,getResources().getString(R.string.is_binding), Toast.LENGTH_SHORT);
			}else{
				toast=Toast.makeText(this,getResources().getString(R.string.binding_success), Toast.LENGTH_SHORT);
			}
			break;
		default:
			break;
		}
		if(toast!=null){
			toast.setGravity(Gravity.CENTER,toast.getXOffset()/2,toast.getYOffset()/2);
			toast.show();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Each start either shows the no-binding message or sends a connection request; onStop
		// sends the matching disconnect broadcast.
		BindingDeviceDao bddao=new BindingDeviceDao(this);
		Toast toast=null;
		if(!bddao.existsByDeviceName("scales", share.getString("email", ""))){
			toast=Toast.makeText(this,getResources().getString(R.string.have_no_binding), Toast.LENGTH_SHORT);	
			toast.setGravity(Gravity.CENTER,toast.getXOffset()/2,toast.getYOffset()/2);
			toast.show();
			}else{
				  Intent intentconn = new Intent("selvarel.chaoke.connection.USERREQUEST");
      		      intentconn.putExtra("derivceid",7);
      		      sendBroadcast(intentconn);
      		      toast=Toast.makeText(this,getResources().getString(R.string.is_binding), Toast.LENGTH_SHORT);
      		      toast.setGravity(Gravity.CENTER,toast.getXOffset()/2,toast.getYOffset()/2);
      		      toast.show();
      		     Log.i(TAG, "手动连接：");
	}
	}
	 /**
	  * Returns a new bitmap of (width − x) by (height − y) with src drawn shifted up by y, so the
	  * top y rows are dropped and x only narrows it from the right; e.g. 1080×1920 with x 0 and y
	  * 600 gives 1080×1320 holding rows 600–1919. Bitmap.createBitmap throws
	  * IllegalArgumentException when x ≥ width or y ≥ height.
	  */
	 private Bitmap createBitmap(Bitmap src, int x, int y) {  
	        if (src == null) {  
	            return null;  
	        } else {  
	            int w = src.getWidth();  
	            int h = src.getHeight();  
	            Bitmap newb = Bitmap.createBitmap(w-x, h-y, Config.ARGB_8888);// 创建裁去x、y偏移后大小的位图  
	          
	          //在画布上绘制一张图片
	            Canvas cv = new Canvas(newb);  
	            cv.drawBitmap(src, 0, -y, null);// 在 0，-y坐标开始画入src  
	            //绘制完毕保存  
	            cv.save(
	            		Canvas.ALL_SAVE_FLAG);// 保存  
	            cv.restore();
	            return newb;  
	        }  
	    }  
	// 获取BMI
	public float SumBMI( float weight, float height) {
		// Height is in metres, e.g. 65 kg at 1.7 m gives about 22.5; a height of 0 gives Infinity
		// or NaN.
		return weight / (height * height);
	}

	// 获取对应身高体重值
	private float getCweight(float height) {
		// Weight at which the BMI would be 45 for this height; the handler uses it as the full
		// 180° of the dial, e.g. 130.05 kg at 1.7 m.
		return height * height * 45;
	}

	// 计算品判断对应结果
	private int getBMIReluset(float weight, float height) {
		// Bands are below 18.5 → 0, 18.5–24 → 1, 24–27 → 2, 27–30 → 3, 30–35 → 4, and 35 or more →
		// 5, with lower bounds included; a NaN BMI fails every test and falls to 0. For example,
		// 22.5 gives 1.
		float bmi = (weight / (height * height));
		return (bmi < 18.5) ? 0
				: ((bmi >= 18.5 && bmi < 24.0f) ? 1 : ((bmi >= 24.0f && bmi < 27.0f) ? 2
						: ((bmi >= 27.0f && bmi < 30.0f) ? 3 : ((bmi >= 30.0f && bmi < 35.0f) ? 4
								: ((bmi >= 35.0f) ? 5 : 0)))));
	}

	// 加载数据
	private void loadDate() {
		// Target weight and height must be read before starAnimation runs, since the goal text and
		// the handler's needle math use them.
		targetWeight =Float.parseFloat(share.getString(
				"target_weight", "60"));//读取本地数据
		userheight =Float.parseFloat(share.getString(
				"user_height", "170"))/100;//读取本地数据
		barGraph.setLine(targetWeight);
		ScalesDataDB weight_db = new ScalesDataDB(this);
		// Bar i gets list element size−1−i, so the last filled bar holds element 0, and only that
		// record drives the dial; an empty list leaves every bar as a placeholder and starts no
		// animation.
		List<WeightBean> list = weight_db.findDaylastData(7, email);
		int size = list.size();
		for (int i = 0; i < 7; i++) { // 默认七天
			Bar d = new Bar();
			if (i < size) {
				WeightBean weight = list.get(size - 1 - i);
				d.setColor(Color.parseColor("#57c8f4"));
				// For a record_time in yyyy-MM-dd form the bar name is MM/dd; a shorter string
				// throws StringIndexOutOfBoundsException.
				d.setName(weight.getRecord_time().substring(5, 7) + "/"
						+ weight.getRecord_time().substring(8, 10));
				d.setValue(weight.getWeight());
				d.setSetvaluetextenble(false);
				if (i == size - 1) {
					starAnimation(weight);
				}
			} else {
				d.setColor(Color.parseColor("#a7e4fb"));
				d.setName("");
				d.setValue(0f);
				d.setSetvaluetextenble(false);
			}
			points.add(d);
		}

	}
	//结束广播
	@Override
	protected void onDestroy() {
	super.onDestroy();
	// Pairs with the registration made in onCreate.
	unregisterReceiver(mBroadcastReceiver);
	}
	/**
	 * Raises tempweight in 1 kg steps every 50 ms and posts message 0 after each step; the step
	 * that passes the target sets tempweight to the exact weight and ends the loop. For example,
	 * 62.4 kg gives the values 1…62 and then 62.4, which is 63 messages over about 3.15 s, while 0
	 * kg posts a single message at 0.
	 */
	private class NeedleTask extends Thread {
		private float weight;
		/**
		 * volatile so that starAnimation's write from the main thread is seen by the loop on the
		 * next pass.
		 */
		private volatile boolean state = true;

		public NeedleTask(float weight) { // 设置体重
			this.weight = weight;
			// Runs on the caller's thread, after any previous task has been joined, so the needle
			// restarts from zero.
			tempweight=0;
		}

		public void run() {// 实现移动
			while (state) {

				tempweight += 1;
				if (tempweight > weight) {
					state = false;
					tempweight=weight;
				}
				handler.sendEmptyMessage(0);
				try {
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	private NeedleTask needleTask;// 正在转动的指针

	private void starAnimation(WeightBean weight ){
		this.weight=weight.getWeight();
		float dis_rule=Math.abs(this.weight-targetWeight);
		System.out.println(dis_rule);
		// Rounded half-up to one decimal, e.g. |62.46 − 60| = 2.46 becomes 2.5.
		dis_rule=(float) new BigDecimal(dis_rule).setScale(1,BigDecimal.ROUND_HALF_UP).doubleValue();  
		System.out.println(dis_rule);
		setParams(weight.getWeight(), weight.getData_id());
		System.out.println(targetWeight);
		userText.setText(getResources().getString(R.string.goal_weight1)+ dis_rule+getResources().getString(R.string.goal_weight2));
		// 上一条记录的指针还在转时先停下，免得两个线程同时改tempweight
		if (needleTask != null) {
			needleTask.state = false;
			try {
				// Blocks the main thread until the old loop notices the flag, which is at most
				// about one 50 ms sleep plus one step.
				needleTask.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		needleTask = new NeedleTask(weight.getWeight());
		needleTask.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			
			case 0:
				// 计算刻度
				float degree = 180 * (tempweight / (getCweight(userheight)));
				tWeight.setText(new StringBuilder().append(tempweight).toString());
				tWeight.setTypeface(tfutil.getFaceZhang());
				userbmi = SumBMI(tempweight, userheight);
				// Gives one decimal, e.g. 22.49 becomes "22.5".
				DecimalFormat df2 = new DecimalFormat("###.0");
				uBmi.setText(df2.format(userbmi));
				uBmi.setTypeface(tfutil.getFaceZhang());
				// The band is worked out from the animated weight, so the label can change several
				// times while the needle climbs.
				int i = getBMIReluset(tempweight, userheight);
				zhunduan.setText(panduan[i]);
				zhunduan.setTypeface(tfutil.getmFaceKunlun());
				// Bands 3–5 turn the text red, the others black.
				if (i > 2)
					zhunduan.setTextColor(Color.RED);
				else
					zhunduan.setTextColor(Color.BLACK);

				// 根据结果计算刻度并设置动画控制指针
				animation = new RotateAnimation(degree, degree,
						Animation.RELATIVE_TO_SELF, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(500);// 设置动画持续时间
				animation.setFillAfter(true);
				needleView.startAnimation(animation);
				break;
			case 1:
				// 重置指针
				float degree2 = 0;
				// Rotating to 0° puts the needle back at the start of the dial, and the readouts
				// switch to the not-measured state.
				animation = new RotateAnimation(degree2, degree2,
						Animation.RELATIVE_TO_SELF, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setDuration(500);// 设置动画持续时间
				animation.setFillAfter(true);
				needleView.startAnimation(animation);
				//停止计时器
				if(timer!=null){
					timer.cancel();
				}
				
				//设置状态
				tWeight.setText("0");
				uBmi.setText("0.00");
				zhunduan.setText(getResources().getString(R.string.unsurveyed));
				zhunduan.setTextColor(Color.BLACK);
				break;
			case 2:
				// Messages 2 and 3 come from the connection and disconnect broadcasts and swap the
				// link icon.
				img_btn_linkbtn.setImageResource(R.drawable.link_icon);
				break;
			case 3:
				img_btn_linkbtn.setImageResource(R.drawable.disconnect);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 注册广播
	 */
	public void registerBoradcastReceiver() {  
	   	 // Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for the
	   	 // whole life of the activity.
	   	 IntentFilter myIntentFilter = new IntentFilter();  
	   	 myIntentFilter.addAction(ACTION_NAME); 
	   	 myIntentFilter.addAction("selvarel.chaoke.data.scales"); 
	   	 myIntentFilter.addAction("selvarel.chaoke.connection.scales"); 
	   	 myIntentFilter.addAction("selvarel.chaoke.disconnect.scales"); 
	 	 //注册广播        	  
	   	 registerReceiver(mBroadcastReceiver, myIntentFilter);  
	}  
	
	   /**
	    * 广播接收器
	    */
	    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	               public void onReceive(Context context, Intent intent) {
	                   final String action = intent.getAction(); 
	                   /**
	                    * 接收体重数据
	                    */
	                   if("selvarel.chaoke.data.scales".equals(action)){
	                	   // After the lookup, upWeight rebuilds the chart and the dial from the
	                	   // latest seven records.
	                	   long dataid =intent.getLongExtra("dataid", 0);
	                       ScalesDataDB weight_db = new ScalesDataDB(ElescalesActivity.this);
	                       weight_db.getWeightBeanByDataid(dataid,email);	
	                        upWeight();
	                   }else if("selvarel.chaoke.connection.scales".equals(action)){
	                	   // Marks the scale as connected, shows success and switches the link
	                	   // icon through message 2.
	                	   connstate=true;
	                	   Toast toast=Toast.makeText(ElescalesActivity.this,getResources().getString(R.string.binding_success), Toast.LENGTH_SHORT);
	                	   toast.setGravity(Gravity.CENTER,toast.getXOffset()/2,toast.getYOffset()/2);
	       	      		   toast.show();
	                       handler.sendEmptyMessage(2);
	                	 
	                   }else if("selvarel.chaoke.disconnect.scales".equals(action)){
	                	   // Marks the scale as disconnected, switches the icon and at once
	                	   // requests a new connection.
	                	   connstate=false;
	                	   handler.sendEmptyMessage(3);
	                	   Toast.makeText(ElescalesActivity.this, getResources().getString(R.string.disconnection_to_connection), Toast.LENGTH_SHORT).show();
	                	   Intent intentconn = new Intent("selvarel.chaoke.connection.USERREQUEST");
		      		       intentconn.putExtra("derivceid",7);
		      		       sendBroadcast(intentconn);
	                   }
	                       
	               }
	    };
	    
	    //上传值更新
		protected void upWeight() {
			  ScalesDataDB weight_db = new ScalesDataDB(this);
			  List<WeightBean> list = weight_db.findDaylastData(7, email);
			  // A fresh list is built and handed to the chart; the listener reads the points field
			  // when clicked, so it always sees the current list.
			  points.clear();
			  points=new ArrayList<Bar>();

			  int size = list.size();
			  for (int i = 0; i < 7; i++) { // 默认七天
				   Bar d = new Bar();
				   if (i < size) {
				 	   WeightBean weight = list.get(size - 1 - i);
					   d.setColor(Color.parseColor("#57c8f4"));
					   d.setName(weight.getRecord_time().substring(5, 7) + "/"
							   + weight.getRecord_time().substring(8, 10));
					   d.setValue(weight.getWeight());
					   d.setSetvaluetextenble(false);
					   if (i == size - 1) {
						   // Also moves currentDate to that record's day, so the arrow buttons
						   // step from there.
						   starAnimation(weight);
					   }
				   } else {
					   d.setColor(Color.parseColor("#a7e4fb"));
					   d.setName("");
					   d.setValue(0f);
					   d.setSetvaluetextenble(false);
			       }

			   points.add(d);
			    }
			    barGraph.setBars(points);
			    barGraph.setOnBarClickedListener(new OnBarClickedListener() {
			 	   @Override
			 	   public void onClick(int index) {
			 		   points.get(mindex).setColor(Color.parseColor("#57c8f4"));
			 		   points.get(mindex).setSetvaluetextenble(false);
			 		   mindex = index;
			 		   points.get(index).setColor(Color.parseColor("#57c8f4"));
			 		   points.get(index).setSetvaluetextenble(true);
			 		   float tmp = points.get(index).getValue();
			 		   points.get(index).setValueString(String.valueOf(tmp) + "kg");
			 	   }
			    });
			   System.out.println(currentDate+"date");
				// Reached only when no record was loaded; unlike onCreate, this always shows the
				// full date with weekday.
				if(currentDate==null){
					currentDate=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());
					UtcTime utc = new UtcTime();
					dateView.setText(utc.getStrDateyMdHWeek());
				}
		}
		

		 @Override
		    protected void onStop() {
		        super.onStop();
		        // Asks for the scale to be disconnected whenever the activity leaves the screen;
		        // onStart asks to reconnect.
		        Intent intentconn = new Intent("selvarel.chaoke.dervicedisconect");
		        intentconn.putExtra("device","scales");
		        sendBroadcast(intentconn);
		        Log.i(TAG, "onStop");
		    }
		public void setArrayData() {

			// The order matches getBMIReluset's band indices 0–5.
			panduan[0] = getResources().getString(R.string.weight_light);
			panduan[1] = getResources().getString(R.string.weight_normal);
			panduan[2] = getResources().getString(R.string.weight_overweight);
			panduan[3] = getResources().getString(R.string.weight_light_fat);
			panduan[4] = getResources().getString(R.string.weight_normal_fat);
			panduan[5] = getResources().getString(R.string.weight_overweight_fat);
		}
}
