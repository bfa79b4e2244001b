/*
 * Shows three diet-detail pages in a ViewPager under a row of radio buttons, with an indicator
 * image that slides beneath the checked button. The request values from the launching intent are
 * kept in static fields so the static pager adapter can pass them to each page fragment it builds.
 * Paging and tab selection drive each other: a page change clicks the matching button, and a
 * checked button moves the indicator and sets the page.
 */
package com.selvarel.chaoke.ui;

import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvarel.chaoke.ui.fragment.CaloriesDetailFragment;
import com.selvarel.chaoke.ui.fragment.FullnessDetailFragment;
import com.selvarel.chaoke.ui.fragment.PopularDetailFragment;
import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

public class KindsOfDietFragmentActivity extends FragmentActivity {

	// fragment TAB
	private static String url, action, auth_token;
	private static String add;
	/**
	 * Set in init and used by the static changeFragment helpers, so those need an instance to have
	 * run init first; a newer instance replaces it.
	 */
	private static FragmentManager fm;
	private RadioButton kinds_of_diet_calories;
	private RadioButton kinds_of_diet_fullness;
	private RadioButton kinds_of_diet_popular_ranking;

	private com.selvarel.chaoke.utils.TypefaceUtil util = new TypefaceUtil(
			this);
	private ImageView return_back;
	private TextView titleview;

	// radiogroup menu
	private RadioGroup detail_of_diet_radiogroup;
	/**
	 * Left x of the checked tab; each indicator animation starts from here.
	 */
	private int currentIndicatorLeft = 0;
	private ImageView detail_img_bg;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built anew from the intent, not restored: their fragments take the request in
		// their constructors and have none without arguments.
		super.onCreate(null);
		this.setContentView(R.layout.kinds_of_diet_fragment_activity);
		ExitManager.getInstance().addActivity(this);
		init();
		add = getIntent().getStringExtra("add");
	}

	private void init() {
		kinds_of_diet_calories = (RadioButton) findViewById(R.id.kinds_of_diet_calories);
		kinds_of_diet_fullness = (RadioButton) findViewById(R.id.kinds_of_diet_fullness);
		kinds_of_diet_popular_ranking = (RadioButton) findViewById(R.id.kinds_of_diet_popular_ranking);
		return_back = (ImageView) findViewById(R.id.return_btn);
		detail_img_bg = (ImageView) findViewById(R.id.detail_img_bg);
		detail_of_diet_radiogroup = (RadioGroup) findViewById(R.id.detail_of_diet_radiogroup);
		Intent it = getIntent();
		fm = getSupportFragmentManager();
		titleview = (TextView) findViewById(R.id.titleview);
		titleview.setText(it.getStringExtra("name") + "");
		// Static so the static adapter can read them; opening this screen again overwrites them
		// for every instance.
		url = it.getStringExtra("url");
		action = it.getStringExtra("action");
		auth_token = it.getStringExtra("auth_token");

		kinds_of_diet_calories.setTypeface(util.getmFaceKunlun());
		kinds_of_diet_fullness.setTypeface(util.getmFaceKunlun());
		kinds_of_diet_popular_ranking.setTypeface(util.getmFaceKunlun());
		titleview.setTypeface(util.getmFaceKunlun());
		mViewPager = (ViewPager) findViewById(R.id.kinds_of_mViewPager);
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// One third of the screen width per tab, matching getCount's three pages; a
		// 1080-pixel-wide screen gives a 360-pixel indicator.
		int indicatorWidth = dm.widthPixels / 3;
		ViewGroup.LayoutParams cursor_Params = detail_img_bg.getLayoutParams();
		cursor_Params.width = indicatorWidth;
		detail_img_bg.setLayoutParams(cursor_Params);
		setListener();
		return_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Page n maps to the group's nth child; clicking it checks that button, which
				// fires onCheckedChanged and moves the indicator, and the count check skips
				// positions with no button.
				if (detail_of_diet_radiogroup != null
						&& detail_of_diet_radiogroup.getChildCount() > position) {
					detail_of_diet_radiogroup.getChildAt(position)
							.performClick();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		detail_of_diet_radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// These ids follow the adapter's order: popular 0, calories 1, fullness 2.
						if (checkedId == R.id.kinds_of_diet_popular_ranking) {
							checkedPosion(0);
						} else if (checkedId == R.id.kinds_of_diet_calories) {
							checkedPosion(1);
						} else if (checkedId == R.id.kinds_of_diet_fullness) {
							checkedPosion(2);
						}
					}
				});
	}

	protected void checkedPosion(int position) {
		if (detail_of_diet_radiogroup.getChildAt(position) != null) {
			// Slides from the last tab's left edge to the new one's, e.g. from 0 to 360 when the
			// second button starts at x 360; setFillAfter keeps the indicator at the end point.
			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft,
					detail_of_diet_radiogroup
							.getChildAt(position).getLeft(), 0f, 0f);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			detail_img_bg.startAnimation(animation);
			mViewPager.setCurrentItem(position);
			// Recorded after the animation starts so the next move begins where this one ends.
			currentIndicatorLeft = detail_of_diet_radiogroup
					.getChildAt(position).getLeft();
		}
	}

	/* detail of diet fragment maintab */
	private ViewPager mViewPager;
	private TabFragmentPagerAdapter mAdapter;

	public static class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 give null, and getCount keeps the pager in that range; each
			// fragment gets the static values as they stand when the pager first asks for that
			// page.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new PopularDetailFragment(auth_token, url, action, add);
				break;

			case 1:
				fragment = new CaloriesDetailFragment(auth_token, url, action, add);
				break;
			case 2:
				fragment = new FullnessDetailFragment(auth_token, url, action, add);
				break;
			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}

	public static void changeFragment(Fragment f, int id) {
		changeFragment(f, false, id);
	}

	public static void initFragment(Fragment f, int id) {
		changeFragment(f, true, id);
	}

	/**
	 * Replaces whatever is in container id with f; only non-init changes go on the back stack, so
	 * Back restores the earlier fragment but does not undo the first one.
	 */
	private static void changeFragment(Fragment f, boolean init, int id) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(id, f);
		if (!init) { // when init do not add to the back stack
			ft.addToBackStack(null);
		}
		ft.commit();
	}

}
