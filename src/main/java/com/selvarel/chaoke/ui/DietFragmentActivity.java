/*
 * Shows a two-tab diet screen: a ViewPager holds two fragments, a RadioGroup of two buttons
 * mirrors the current page, and an underline image slides under the checked button. onCreate reads
 * the auth token from the "chaoke" preferences and the "add" intent extra into static fields. The
 * static nested adapter reads those fields to build each page. The static changeFragment and
 * initFragment helpers replace fragments through the FragmentManager that onCreate stores in a
 * static field, so they work only after onCreate has run.
 */
package com.selvarel.chaoke.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvarel.chaoke.ui.fragment.KindsOfDietFragment;
import com.selvarel.chaoke.ui.fragment.KindsOfDishesFragment;
import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

public class DietFragmentActivity extends FragmentActivity{

	private SharedPreferences share = null;
	/**
	 * Static so the static nested adapter and static helpers can reach it without an activity
	 * instance; a later instance overwrites the value for all readers.
	 */
	private static String auth_token; //token
	/**
	 * Assigned in onCreate after init(); before that, the static fragment helpers would throw on a
	 * null manager.
	 */
	private static FragmentManager fm; //Fragment管理类对象
	/**
	 * Forwarded to both page fragments; it is null when the intent lacks an "add" extra and "0"
	 * only when there is no intent at all.
	 */
	private static String addExtra;
	private EditText tv_search_diet;
	private TabFragmentPagerAdapter mAdapter;    
	private RadioGroup m_f_radiogroup_menu;   //切换Fragment的RadioGroup
	private RadioButton kinds_of_diet;        //某一种饮食
	private RadioButton kinds_of_dishes;      //菜品 
	private ImageView return_back;//左上角返回按钮
	private ViewPager mViewPager;   //视图切换对象
	
	private TextView titleview;
	private static final String FILENAME = "chaoke";
	private TypefaceUtil util = new TypefaceUtil(this);
	
	////Implement current Fragment animation need these
	private ImageView img_bg;   //带动画的下划线布局对象
	/**
	 * The underline's visual left edge in pixels; the animation moves only how it is drawn, not
	 * its layout, so the next slide has to start from this remembered value.
	 */
	private int currentIndicatorLeft = 0;//当前左边界
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_diet);
		ExitManager.getInstance().addActivity(this);
        share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		auth_token = share.getString("auth_token", "");
		
		init();//加载控件
		fm = getSupportFragmentManager();//获得Fragment管理类的实例化类
		
		//获得命令信息
		Intent intent = getIntent();
		if(null != intent){
			addExtra = intent.getStringExtra("add");
		}else{
			addExtra = "0";
		}
	}
	
	private void init(){
		titleview = (TextView) findViewById(R.id.titleview);
		tv_search_diet = (EditText) findViewById(R.id.tv_search_diet);
		img_bg = (ImageView) findViewById(R.id.img_bg);	
		m_f_radiogroup_menu = (RadioGroup) findViewById(R.id.m_f_radiogroup_menu);
		kinds_of_diet = (RadioButton) findViewById(R.id.kinds_of_diet);		
		kinds_of_dishes = (RadioButton) findViewById(R.id.kinds_of_dishes);
		return_back = (ImageView) findViewById(R.id.return_btn);
		
		mViewPager = (ViewPager)findViewById(R.id.mViewPager); 
		
		tv_search_diet.setTypeface(util.getmFaceKunlun());
		titleview.setTypeface(util.getmFaceKunlun());
		kinds_of_diet.setTypeface(util.getmFaceKunlun());
		kinds_of_dishes.setTypeface(util.getmFaceKunlun());
		
		////Init Fragment Animation
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());    //获取view分页对象
       	mViewPager.setAdapter(mAdapter);  //视图切换使用分页对象
       	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Two tabs, so the underline spans half the screen, e.g. 1080 px wide gives 540 px.
        int indicatorWidth = dm.widthPixels / 2;
        ViewGroup.LayoutParams cursor_Params = img_bg.getLayoutParams();
        cursor_Params.width = indicatorWidth;// 初始化滑动下标的宽
        img_bg.setLayoutParams(cursor_Params);
        setListener();
        
        return_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        
        tv_search_diet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DietFragmentActivity.this, SearchDietActivity.class);
				intent.putExtra("auth_token", auth_token);
				startActivity(intent);
			}
		});
      	
	}
	

	//改变Fragment，加入回退栈
	public static void changeFragment(Fragment f, int id){
		// Without init set, the replaced fragment goes onto the back stack, so Back returns to the
		// previous one.
		changeFragment(f, false, id);
	}
	//初始化Fragment，不加入回退栈
	public static void initFragment(Fragment f, int id){
		// Without a back stack entry, Back leaves the activity instead of undoing this
		// replacement.
		changeFragment(f, true, id);
	}
	//替换Fragment的中的数据
	private static void changeFragment(Fragment f, boolean init, int id){
		// Uses the static fm, so it acts on the most recently created instance of this activity.
		FragmentTransaction ft = fm.beginTransaction(); //开启一个事务切换Fragment需要开启事务
		ft.replace(id, f);
		if(!init){ //若init为false 则将Fragment切换至将被回退栈中
			ft.addToBackStack(null); //参数为空表示往回跳一步，传入字符串表示回到自己命名了这个字符串的地方
		}
		ft.commit(); //提交事务
	}
	
    /**
     * A FragmentPagerAdapter builds each page once and keeps it, so later changes to the static
     * token or extra do not reach pages already built.
     */
    public static class TabFragmentPagerAdapter extends FragmentPagerAdapter {    //自定义适配器，返回View
    	
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
			}
			@Override
			public Fragment getItem(int index) {
				Fragment fragment ;
				switch (index) {
					// Page 0 is the diet kinds list; any other index, here only 1, gives the
					// dishes list.
					case 0:fragment=new KindsOfDietFragment(auth_token, addExtra);break;
					default:fragment=new KindsOfDishesFragment(auth_token, addExtra);break;
				}
				return fragment;
			}
			@Override
			public int getCount() {
				// Must match the number of RadioGroup children that onPageSelected and the check
				// listener index into.
				return 2;
			}
		}
    
   
	 
	 
	   //对控件按钮的点击监听事件处理
	   private void setListener(){
		   
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {   
				public void onPageSelected(int arg0) {//当视图被选中调用
					// Clicking the button at the page index runs the check listener below, so a
					// swipe also moves the underline; the child count guard keeps a page index
					// with no button from throwing.
					if (m_f_radiogroup_menu != null&&m_f_radiogroup_menu.getChildCount()>arg0) {    //radiogroup对象不为空并且视图大于选中的
						m_f_radiogroup_menu.getChildAt(arg0).performClick();    //让视图与选中的按钮相关联
					}
				}
				public void onPageScrolled(int arg0, float arg1, int arg2) {}    
				public void onPageScrollStateChanged(int arg0) {}
			});
			
			//其中的if-else处理带有动画的ViewPage分页切换，
			m_f_radiogroup_menu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup arg0, int checkedId) {

					if (checkedId == R.id.kinds_of_diet) {
						if(m_f_radiogroup_menu.getChildAt(0) != null){
							// Slides from the last stored left edge to the first button's left
							// edge; for example, from 540 back to 0 when coming from the second
							// tab.
							TranslateAnimation animation = new TranslateAnimation(currentIndicatorLeft, m_f_radiogroup_menu.getChildAt(0).getLeft(), 0f, 0f);
							animation.setInterpolator(new LinearInterpolator());
							animation.setDuration(100);
							// The animation does not move the view's layout, so without this the
							// underline would jump back to its layout position when the animation
							// ends.
							animation.setFillAfter(true); //表示停留在动画结束的位置
							img_bg.startAnimation(animation);
							// When this page is already showing, as after a swipe, the pager is
							// already there, so the swipe and the click do not loop.
							mViewPager.setCurrentItem(0);
							currentIndicatorLeft = m_f_radiogroup_menu.getChildAt(0).getLeft();
						}
					} else if (checkedId == R.id.kinds_of_dishes) {
						if(m_f_radiogroup_menu.getChildAt(1) != null){
							TranslateAnimation animation = new TranslateAnimation(currentIndicatorLeft, m_f_radiogroup_menu.getChildAt(1).getLeft(), 0f, 0f);
							animation.setInterpolator(new LinearInterpolator());
							animation.setDuration(100);
							animation.setFillAfter(true);
							img_bg.startAnimation(animation);
							mViewPager.setCurrentItem(1);
							// Stores the new edge, for example 540 when the second button starts
							// at half of a 1080 px screen, so the next slide starts here.
							currentIndicatorLeft = m_f_radiogroup_menu.getChildAt(1).getLeft();
						}
					}
				}
			});
	   }
		
}
