/*
 * Shows a calorie contest that pits the calories the user burned, read from the "data"
 * preferences, against the calories of a chosen food, then reveals the winner and lets the screen
 * be shared. init() wires the views and picks the food side from static state left in
 * AddPkActivity and DietRecordSelectActivity. It posts arg1 codes to m_handler from short threads,
 * so the food image and calorie text are applied on the main thread. A food can also come back
 * through onActivityResult after the food photo is tapped. startpk() runs only when isphoto is 1,
 * and a timer later posts to handler to show the share button, which captures and crops the window
 * and hands a scaled copy to WXEntryActivity.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.ui.wxapi.WXEntryActivity;
import com.selvarel.chaoke.utils.BitmapUtil;
import com.selvarel.chaoke.utils.RoundImageView;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示PK界面
 */
public class PkShowActivity extends Activity {

    /**
     * Avatar decoded from the fixed xiaoma.jpg file; written by getBitmap's background thread and
     * by m_handler case 0.
     */
    private Bitmap bitmap;
    private RoundImageView userPhoto,footPhoto;
    private TextView userName,userLable,userCalorie,foot_Calorie;
    private ImageView pkBtn,shareBtn,userPk,footPk,returnBtn;
    /**
     * The "chaoke" preferences, opened in init; they supply the user name, label and avatar_url.
     */
    private SharedPreferences share = null;
    private AlphaAnimation myAnimation_Alpha;
    private Handler handler;
    

    private TypefaceUtil tfutil = new TypefaceUtil(this);
    private TextView tv_title;
    private RelativeLayout linearLayout1;
    private static final String TAG = "PkShowActivity";	
	//用户输入的热量
	private int footCalorie = 10000;
	//用户消耗的卡路里
	private int Calorie;
	//是否已经添加了PK的食物
	private int isphoto = 0;
	/**
	 * Read from "date" in the "data" preferences in init and committed back there before
	 * AddPkActivity is opened.
	 */
	private String udate;
	private int isReturnPhoto = 0;
	/**
	 * Starts as an empty display-sized bitmap; the share click replaces it with the cropped window
	 * capture.
	 */
	private Bitmap bitmap_share;
	private String title = "";
	private static final String  FILENAME= "chaoke";
	private TextView progress_text;
	private TextView usercalorie_text;
	private TextView foot_calorie_show_text;
    @SuppressLint("HandlerLeak")
	@Override
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pk);
        init();
         Display display = getWindowManager().getDefaultDisplay();
         int w = display.getWidth();
         int h = display.getHeight();
        bitmap_share = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // init's threads post to m_handler, but those messages are handled only after onCreate
        // returns on the main thread, so cases 100 and 101 overwrite this "0" with the food
        // calories.
        foot_Calorie.setText("0");
        
        // Switches on msg.what, unlike m_handler, which switches on msg.arg1; it receives 4 from
        // getBitmap and 200 from the share timer.
        handler = new Handler(){

			@SuppressLint("HandlerLeak")
			public void handleMessage(android.os.Message msg) {
				Toast toast = null;
				switch(msg.what)
				{
				case 0:
					bitmap = BitmapFactory.decodeFile(BitmapUtil.getSDPath()+"/Chaoke"+"/"+"xiaoma.jpg");
					break;
				case 1:
					toast = Toast.makeText(PkShowActivity.this,PkShowActivity.this.getResources().getString(R.string.main_menu_network_connection_timeout),Toast.LENGTH_SHORT);
					break;
				case 4:
					if(bitmap != null)
					{
							userPhoto.setImageBitmap(bitmap);
							
					}
					break;
				// Posted 2000 ms after the contest starts, while the 3000 ms fade on the result
				// badges is still running.
				case 200:
					shareBtn.setVisibility(View.VISIBLE);
					break;
				}
				if(toast!=null)
				{
					// Both default offsets are halved before the toast is shown centred.
					toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 
					toast.getXOffset()/2, toast.getYOffset()/2);
					toast.show();
				}
			}
        };
    }

    
	private void init() {

		title = PkShowActivity.this.getResources().getString(
				R.string.pk_show);

		linearLayout1 = (RelativeLayout) findViewById(R.id.linearLayout1);
		tv_title = (TextView)findViewById(R.id.titleview);
		tv_title.setTypeface(tfutil.getmFaceKunlun());
        userPhoto = (RoundImageView)this.findViewById(R.id.uersimage);
        footPhoto = (RoundImageView)this.findViewById(R.id.photo);
        foot_Calorie = (TextView)this.findViewById(R.id.foot_calorie_show);
        foot_Calorie.setTypeface(tfutil.getFaceZhang());
        share = this.getSharedPreferences(FILENAME, MODE_PRIVATE);
        userName = (TextView)this.findViewById(R.id.user_name);
        userName.setTypeface(tfutil.getmFaceKunlun());
        userLable = (TextView)this.findViewById(R.id.user_lable);
        userLable.setTypeface(tfutil.getmFaceKunlun());
        userCalorie = (TextView)this.findViewById(R.id.usercalorie);
        userCalorie.setTypeface(tfutil.getFaceZhang());
        userName.setText(share.getString("user_name","60"));
        userLable.setText(share.getString("user_lable","60"));
        
        
        userPhoto.setOnClickListener(new OnClickListenerImpl());
        footPhoto.setOnClickListener(new OnClickListenerImpl());
        
    	// Only the language code "en" selects the English drawables for the start and share
    	// buttons; every other language gets the default ones.
    	String language = Locale.getDefault().getLanguage();
        pkBtn = (ImageView)this.findViewById(R.id.pkview);
        if("en".equals(language)){
        	pkBtn.setBackgroundResource(R.drawable.select_start_pk_en);
        }else{
        	pkBtn.setBackgroundResource(R.drawable.select_start_pk);
        }
        pkBtn.setOnClickListener(new OnClickListenerImpl());
        
        // Fades from 10% to full opacity over 3000 ms and is played on both result badges in
        // startpk.
        myAnimation_Alpha = new AlphaAnimation(0.1f, 1.0f);
        myAnimation_Alpha.setDuration(3000);
        
        userPk = (ImageView)this.findViewById(R.id.userpk);
        footPk = (ImageView)this.findViewById(R.id.footpk);
        
        shareBtn = (ImageView)this.findViewById(R.id.shareview);
        if("en".equals(language)){
        	shareBtn.setBackgroundResource(R.drawable.select_pk_share_en);
        }else{
        	shareBtn.setBackgroundResource(R.drawable.select_pk_share);
        }
        
        shareBtn.setOnClickListener(new OnClickListenerImpl());
        
        returnBtn = (ImageView)this.findViewById(R.id.return_btn);
        returnBtn.setOnClickListener(new OnClickListenerImpl());
        
        // 如果输入了卡路里
        if(!AddPkActivity.temp_kal.equals(""))
        {
        	// A non-numeric string makes parseInt throw NumberFormatException; when the string is
        	// empty, footCalorie keeps its 10000 default.
        	footCalorie = Integer.parseInt(AddPkActivity.temp_kal);
        }
		SharedPreferences prefers = getSharedPreferences("data", MODE_PRIVATE);
		udate = prefers.getString("date", "");
		// The "calorie" entry must hold an integer string; with no entry, the "" default makes
		// parseInt throw NumberFormatException.
		Calorie = Integer.parseInt(prefers.getString("calorie", ""));

   		userCalorie.setText(  ""+ Calorie );
 		Log.i("PkShowActivity", "我是消耗的卡路里   "+Calorie);
		
        
    	tv_title.setText(title);
        // getBitmap only checks that this path is non-empty; the image it loads is always the
        // fixed xiaoma.jpg file.
        String path = share.getString("avatar_url", "");
        getBitmap(path);
        
        //根据PK项的来源显示食物图片和卡路里
        Log.i("PkShowActivity", "TTTTTTTTT"+AddPkActivity.AddPK_photo+"  "+DietRecordSelectActivity.foodtemp+"我是卡路里"+AddPkActivity.temp_kal);
        // The branches are tried in order: a photo from AddPkActivity takes precedence over a food
        // from DietRecordSelectActivity, and the last two differ only in whether a calorie string
        // was entered.
        if(AddPkActivity.AddPK_photo != null)
        {
	        	new Thread()
	     		{
				public void run() 
				{
					Message msg = Message.obtain();				
					msg.arg1=101;
					m_handler.sendMessage(msg);		
				}	
				}.start(); 
	        	
	        	// AddPK_photo is already non-null here, so isphoto becomes 1 exactly when a
	        	// calorie string exists.
	        	if(AddPkActivity.AddPK_photo != null &&!AddPkActivity.temp_kal.equals(""))
	        	{
	        		isphoto = 1;
	        	}
          		Log.i("PkShowActivity", "abc111111111111"+AddPkActivity.AddPK_photo+"cccc"+AddPkActivity.temp_kal+"foot_Calorie"+foot_Calorie);

        }
        else if(DietRecordSelectActivity.foodtemp != null && !AddPkActivity.temp_kal.equals(""))
        {
			// For this branch isphoto is set later, by m_handler case 100, once food_head_str
			// proves non-empty.
			food_kal_str = DietRecordSelectActivity.foodtemp.getFoodKal();
			food_head_str = DietRecordSelectActivity.foodtemp.getHeadImgUrl();
        	new Thread()
     		{
			public void run() 
			{
				Message msg = Message.obtain();				
				msg.arg1=100;
				m_handler.sendMessage(msg);		
			}	
			}.start(); 
    		Log.i("PkShowActivity", "abc11111111222222");

        }
        else if(DietRecordSelectActivity.foodtemp != null && AddPkActivity.temp_kal.equals(""))
        {
			// Only the image is shown in this branch: isphoto stays 0 and the calorie text stays
			// "0", so startpk shows the add_data toast.
			food_head_str = DietRecordSelectActivity.foodtemp.getHeadImgUrl();
        	new Thread()
     		{
			public void run() 
			{
				Message msg = Message.obtain();				
				msg.arg1=102;
				m_handler.sendMessage(msg);		
			}	
			}.start(); 
    		Log.i("PkShowActivity", "abc111111111133333333");

        }
       
        // arg1 0 makes m_handler reload xiaoma.jpg into userPhoto, even when decodeFile returns
        // null.
        new Thread()
		{
		public void run() 
		{
			Message msg = Message.obtain();				
			msg.arg1=0;
			m_handler.sendMessage(msg);			
		}	
		}.start(); 
        progress_text = (TextView) findViewById(R.id.progress_text);
        progress_text.setTypeface(tfutil.getmFaceKunlun());
        usercalorie_text = (TextView) findViewById(R.id.usercalorie_text);
        usercalorie_text.setTypeface(tfutil.getmFaceKunlun());
        foot_calorie_show_text = (TextView) findViewById(R.id.foot_calorie_show_text);
        foot_calorie_show_text.setTypeface(tfutil.getmFaceKunlun());
	}
	
	
	/**
	 * A field initializer, so it exists before init() posts to it; it is built on the main thread,
	 * so its messages run there. arg1 0 loads the avatar, 100 and 102 load a food image from
	 * food_head_str, and 101 loads the AddPkActivity photo and calories.
	 */
	private Handler m_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.arg1)
			{
			case 0:
				bitmap = BitmapFactory.decodeFile(BitmapUtil.getSDPath()+"/Chaoke"+"/"+"xiaoma.jpg");
				userPhoto.setImageBitmap(bitmap);
				Log.i(TAG, "我已经执行、、、、");
				break;
			case 100:
				// food_head_str comes from getHeadImgUrl and is handed to setImageURI as it is.
				Uri uri = Uri.parse(food_head_str);
				footPhoto.setImageURI(uri);
				if(AddPkActivity.temp_kal != null)
				{
					foot_Calorie.setText(AddPkActivity.temp_kal);
				}
				if(!food_head_str.equals(""))
				{
					isphoto = 1;
				}
				break;
			case 101:
				footPhoto.setImageBitmap(AddPkActivity.AddPK_photo);
				foot_Calorie.setText(AddPkActivity.temp_kal);
				break;
			case 102:
				Uri uri1 = Uri.parse(food_head_str);
				footPhoto.setImageURI(uri1);
				break;
			}
		
		}
	};
	
	/**
	 * A single listener class serves every clickable view and dispatches on the view id.
	 */
	private class OnClickListenerImpl implements View.OnClickListener {

		public OnClickListenerImpl() {
		}

		@Override
		public void onClick(View v) {

			System.out.println("click ");
			switch (v.getId()) {
			case R.id.return_btn:
				// Clearing the static PK state means the next visit to this screen starts with no
				// food chosen.
				DietRecordSelectActivity.foodtemp = null;
				AddPkActivity.AddPK_photo = null;
				AddPkActivity.temp_kal = "";
				// "intent" in the "data" preferences names the screen that opened this one; any
				// value other than the two checked leaves this click with no navigation.
				String intent_str = getSharedPreferences("data", MODE_PRIVATE).getString("intent", "");
				if(intent_str.equals("RopeskipActivity"))  //判断是从哪个Activity跳转到PK界面
				{
					Intent intent = new Intent(PkShowActivity.this, RopeskipActivity.class);
					startActivity(intent);
				}
				else if(intent_str.equals("DumbbellActivity")) //判断是从哪个Activity跳转到PK界面
				{
					Intent intent = new Intent(PkShowActivity.this, DumbbellActivity.class);
					startActivity(intent);	
				}
				break;
			case R.id.uersimage:
				System.out.println("click userphoto");
                userPhoto.setImageBitmap(BitmapFactory.decodeFile(BitmapUtil.getSDPath()+"/Chaoke"+"/"+"xiaoma.jpg"));
				break;
			case R.id.photo:
				Intent intent = new Intent(PkShowActivity.this,AddPkActivity.class);
				// The last returned food photo is copied into the static temp_food_bitmap; udate
				// is committed synchronously before AddPkActivity starts.
				if(food_bitmap != null)
				{
					temp_food_bitmap = food_bitmap;
				}
				SharedPreferences date_preferences = getSharedPreferences("data", MODE_PRIVATE);
        		SharedPreferences.Editor editor = date_preferences.edit();
        		editor.putString("date", udate);
        		editor.commit();
				// Request code 10; onActivityResult reacts only to result code 20.
				startActivityForResult(intent,10);
				break;
			case R.id.pkview:
        		startpk();
				break;
			case R.id.shareview:
				// The window is captured through the decor view's drawing cache. The capture is
				// cropped at the layout's window y plus its bottom offset, passed in full to
				// BitmapUtil.saveBitmap, and sent to WXEntryActivity as a 200x200 scaled copy with
				// share_type "2".
				int[] location = new int[2];
				linearLayout1.getLocationInWindow(location);
				View decorview = getWindow().getDecorView();
				decorview.setDrawingCacheEnabled(true);
				bitmap_share = decorview.getDrawingCache();
				bitmap_share = createBitmap(bitmap_share,location[0],location[1]+linearLayout1.getBottom());
				BitmapUtil.saveBitmap(bitmap_share);
				Bitmap bitmap_share2 = BitmapUtil.getScalBitmap(bitmap_share, 200, 200);
				Intent intent2 = new Intent(PkShowActivity.this,WXEntryActivity.class);
				intent2.putExtra("bitmap_share", bitmap_share2);
				intent2.putExtra("share_type", "2");
				PkShowActivity.this.startActivity(intent2);
				break;
			}
		
			
		}
		
   	}

    
    /**
     * Draws src at (0,-y) into a (w-x) by (h-y) bitmap, so the rows above y fall outside it. For
     * example, a 1080x1920 capture with x=0 and y=300 gives a 1080x1620 copy of rows 300 to 1919.
     * A null src returns null, and if x>=w or y>=h, Bitmap.createBitmap throws
     * IllegalArgumentException.
     */
    private Bitmap createBitmap(Bitmap src, int x, int y) {
    	  Bitmap newb = null;
    	  if(src == null)
    	  {
    		  return newb;
    	  }
    	  int w = src.getWidth();
    	  int h = src.getHeight();
    	  newb = Bitmap.createBitmap( w-x, h-y, Bitmap.Config.ARGB_8888 ); // 创建裁剪后大小的位图
    	  Canvas cv = new Canvas( newb );
    	         cv.drawBitmap( src, 0, -y, null );

    	  cv.save( Canvas.ALL_SAVE_FLAG );

    	  cv.restore();
    	 return newb;
    	 }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	// Only result code 20 with data counts. The photo alone sets isphoto, while "calories" is
    	// always shown and parsed, so it must be an integer string or parseInt throws.
    	if(resultCode==20&&data!=null)
    	{
    		food_bitmap = (Bitmap) (data.getExtras().get("food"));
    		if(food_bitmap!=null)
    		{
    			footPhoto.setImageBitmap(food_bitmap);
        		isphoto = 1;
        		isReturnPhoto = 1;
    		}
    		String strs = data.getStringExtra("calories");
    		foot_Calorie.setText(strs); 
    		footCalorie = Integer.parseInt(strs); 
    		System.out.println(""+strs);
    	}
    }

    /**
     * Runs on a new thread and swallows any exception; after a successful decode it posts what=4
     * so handler shows the avatar on the main thread.
     */
    public void getBitmap(final String avatar_url) {
    	Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					if(!"".equals(avatar_url) && avatar_url != null){
						System.out.println("path"+avatar_url);
       					bitmap = BitmapFactory.decodeFile(BitmapUtil.getSDPath()+"/Chaoke"+"/"+"xiaoma.jpg");
						if(bitmap!=null)handler.sendEmptyMessage(4);
					}
				} catch (Exception e) {}
			}
    	});
    	thread.start();
	}
    
	@SuppressLint("SimpleDateFormat") private int loadDBdate(String dbName) {
		return 0;
		}
    
	//进行PK
	public void startpk(){
		// The contest starts only once a food side is set; otherwise a toast asks for data.
		if(isphoto==1){
			
			// Locks the food photo so the food can't be changed once the result is shown.
			footPhoto.setFocusable(false);
			footPhoto.setFocusableInTouchMode(false);
			footPhoto.setClickable(false);
			pkBtn.setVisibility(View.INVISIBLE);
			userPk.setVisibility(View.VISIBLE);
			footPk.setVisibility(View.VISIBLE);
	        // The food wins only with strictly more calories; on a tie the user wins. For example,
	        // 300 burned against a 250-calorie food gives the user success and the food fail.
	        if(footCalorie>Calorie){
	        	if(java.util.Locale.getDefault().getLanguage().equals("en")){
	        		userPk.setImageResource(R.drawable.fail_en);
		        	footPk.setImageResource(R.drawable.success_en);
	        	}else{
		        	userPk.setImageResource(R.drawable.fail);
		        	footPk.setImageResource(R.drawable.success);
	        	}
		     }else{
		        if(java.util.Locale.getDefault().getLanguage().equals("en")){
		        	userPk.setImageResource(R.drawable.success_en);
		        	footPk.setImageResource(R.drawable.fail_en);
		         }else{
		        	userPk.setImageResource(R.drawable.success);
		        	footPk.setImageResource(R.drawable.fail);
		         }
		      }
				userPk.startAnimation(myAnimation_Alpha);
				footPk.startAnimation(myAnimation_Alpha);
			// The TimerTask runs on the timer's own thread, so it posts 200 to handler to make the
			// share button visible on the main thread.
			final Timer shareTimer = new Timer();
			shareTimer.schedule(new TimerTask() 
			   {
				
				public void run() 
				{
					handler.sendEmptyMessage(200);
					shareTimer.cancel();// 只用一次，结束计时器线程
				}			
			   }
	        , 2000);	
		}else{
			Toast.makeText(this, getResources().getString(R.string.add_data), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Set from foodtemp in init; food_head_str feeds the Uri in m_handler cases 100 and 102.
	 */
	String food_kal_str;
	String food_head_str;
	/**
	 * Food photo returned through onActivityResult; it is copied to temp_food_bitmap when the food
	 * photo is tapped again.
	 */
	private Bitmap food_bitmap;
	public static Bitmap temp_food_bitmap;

	SharedPreferences bitmap_preferences;
	
}
