/*
 * Hosts one of three ranking lists inside its own content area and switches between them with a
 * radio group. onCreate reads the extras in init, then starts PopularDetailActivity under the id
 * "activity1" and places its window's decor view into kind_of_diet_main. Each radio change starts
 * the chosen activity under the same id, replaces the content view and slides an indicator image
 * under the checked button. The same four extras go to every child, and the incoming "add" extra
 * is passed on as "str".
 */
package com.selvarel.chaoke.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

public class KindsOfDietActivityGroup extends ActivityGroup {

	private RadioButton kinds_of_diet_calories;
	private RadioButton kinds_of_diet_fullness;
	private RadioButton kinds_of_diet_popular_ranking;
	private View page;
	private RelativeLayout kind_of_diet_main;
	private ViewGroup.LayoutParams params;
	private RadioGroup detail_of_diet_radiogroup;
	/**
	 * These four are static, so every instance of this class shares them, and each onCreate
	 * overwrites them from its own intent.
	 */
	private static String action;
	private static String auth_token;
    private static String addValue;
	private static String url;
	private ImageView detail_img_bg;
	/**
	 * The x position where the indicator last stopped, used as the start of the next slide.
	 */
	private int currentIndicatorLeft = 0;
	private ImageView return_back;
	private TextView titleview;
	/**
	 * Built with this during field initialization, before onCreate runs.
	 */
	private TypefaceUtil util = new TypefaceUtil(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kinds_of_diet_activity_group);
		ExitManager.getInstance().addActivity(this);
		init();
		Intent intent = new Intent(KindsOfDietActivityGroup.this,
				PopularDetailActivity.class);
		intent.putExtra("auth_token", auth_token);
		intent.putExtra("url", url);
		intent.putExtra("action", action);
		intent.putExtra("str", addValue);
		// Reusing the id "activity1" makes the local activity manager destroy the previous child
		// when a different activity class is started.
		page = getLocalActivityManager().startActivity("activity1", intent)
				.getDecorView();
		kind_of_diet_main.removeAllViews();
		kind_of_diet_main.addView(page, params);
	}

	private void init() {
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		kind_of_diet_main = (RelativeLayout) findViewById(R.id.kinds_of_diet_main);
		kinds_of_diet_calories = (RadioButton) findViewById(R.id.kinds_of_diet_calories);
		kinds_of_diet_fullness = (RadioButton) findViewById(R.id.kinds_of_diet_fullness);
		kinds_of_diet_popular_ranking = (RadioButton) findViewById(R.id.kinds_of_diet_popular_ranking);
		return_back = (ImageView) findViewById(R.id.return_btn);
		detail_img_bg = (ImageView) findViewById(R.id.detail_img_bg);
		detail_of_diet_radiogroup = (RadioGroup) findViewById(R.id.detail_of_diet_radiogroup);
		Intent intent = getIntent();
		titleview = (TextView) findViewById(R.id.titleview);
		// Appending "" shows the text "null" when the intent has no name extra.
		titleview.setText(intent.getStringExtra("name") + "");
		url = intent.getStringExtra("url");
		action = intent.getStringExtra("action");
		auth_token = intent.getStringExtra("auth_token");
		addValue = intent.getStringExtra("add");
		kinds_of_diet_calories.setTypeface(util.getmFaceKunlun());
		kinds_of_diet_fullness.setTypeface(util.getmFaceKunlun());
		kinds_of_diet_popular_ranking.setTypeface(util.getmFaceKunlun());
		titleview.setTypeface(util.getmFaceKunlun());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each of the three tabs gets one third of the screen, for example 1080 px wide gives a
		// 360 px indicator.
		int indicatorWidth = dm.widthPixels / 3;
		ViewGroup.LayoutParams cursor_Params = detail_img_bg.getLayoutParams();
		cursor_Params.width = indicatorWidth;
		detail_img_bg.setLayoutParams(cursor_Params);
		setListener();

		return_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KindsOfDietActivityGroup.this.finish();
			}
		});

	}

	private void setListener() {
		detail_of_diet_radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Intent intent = null;
						if (checkedId == R.id.kinds_of_diet_popular_ranking) {
							// The number passed is the radio group child index whose left edge the
							// indicator slides to.
							checkedPosion(0);
							intent = new Intent(KindsOfDietActivityGroup.this,
									PopularDetailActivity.class);
						} else if (checkedId == R.id.kinds_of_diet_calories) {
							checkedPosion(1);
							intent = new Intent(KindsOfDietActivityGroup.this,
									CaloriesDetailActivity.class);

						} else if (checkedId == R.id.kinds_of_diet_fullness) {
							checkedPosion(2);
							intent = new Intent(KindsOfDietActivityGroup.this,
									FullnessDetailActivity.class);

						}
						intent.putExtra("auth_token", auth_token);
						intent.putExtra("url", url);
						intent.putExtra("action", action);
						intent.putExtra("str", addValue);

						page = getLocalActivityManager()
								.startActivity("activity1", intent)
								.getDecorView();
						kind_of_diet_main.removeAllViews();
						kind_of_diet_main.addView(page, params);
					}
				});

	}

	/**
	 * The animation moves the image from currentIndicatorLeft to the child's left edge in 100 ms,
	 * for example 0 to 360 px. fillAfter keeps the image drawn there, but its layout position does
	 * not change. For that reason the end point is stored as the start of the next slide. A
	 * missing child leaves the indicator and stored position unchanged.
	 */
	protected void checkedPosion(int position) {

		if (!(detail_of_diet_radiogroup.getChildAt(position) == null)) {
			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft,
					detail_of_diet_radiogroup
							.getChildAt(position).getLeft(), 0f, 0f);

			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			detail_img_bg.startAnimation(animation);
			currentIndicatorLeft = detail_of_diet_radiogroup
					.getChildAt(position).getLeft();
		}
	}
}
