/*
 * Splash screen that fades its image in over half a second, then opens the next screen depending
 * on whether a login token is stored.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.selvarel.trainingbox.ui.R;

import java.util.Locale;

public class LoadActivity extends Activity {
	private ImageView mImageView;
	private Animation myAnimation_Alpha;
	private static final String FILENAME = "chaoke";
	private SharedPreferences share = null;
	private String auth_token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_load);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		// A missing token comes back as the empty default, which sends the user to
		// WelcomeActivity; any stored token goes to MenuActivity.
		auth_token = share.getString("auth_token", "");
		mImageView = (ImageView) findViewById(R.id.iv_loading);
		// 语言切换设置
		String language = Locale.getDefault().getLanguage();
		// English locales get the English splash image; every other language gets the default one.
		if ("en".equals(language)) {
			mImageView.setBackgroundResource(R.drawable.start_loadingen);
		} else {
			mImageView.setBackgroundResource(R.drawable.start_loading);
		}
		myAnimation_Alpha = new AlphaAnimation(0.1f, 1.0f);
		myAnimation_Alpha.setDuration(500);
		myAnimation_Alpha.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				final Intent intent;
				if ("".equals(auth_token)) {
					intent = new Intent(LoadActivity.this,
							WelcomeActivity.class);
				} else {
					intent = new Intent(LoadActivity.this, MenuActivity.class);
				}
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from the next screen
				// does not return here.
				finish();
			}
		});
		mImageView.startAnimation(myAnimation_Alpha);

	}
}
