/*
 * Acts as the entry screen. If the "chaoke" preferences hold no auth_token, which
 * UserLoginActivity stores after a successful login, it shows the welcome layout with a login
 * button and a second button that opens a web shop page. Otherwise it goes straight to
 * MenuActivity and finishes itself. In a Chinese locale the three images are replaced with
 * alternative drawables.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.trainingbox.ui.R;

import java.util.Locale;

/**
 * 欢迎注册界面
 */
public class WelcomeActivity extends Activity {

	private ImageView wel_user_login, wel_user_regist, welcome_main;
	private static final String FILENAME = "chaoke";
	private SharedPreferences share = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);

		// An empty token means no successful login has been saved on this device.
		if ("".equals(share.getString("auth_token", ""))
				|| share.getString("auth_token", "") == null) {

			setContentView(R.layout.welcome_main);
			init();
			ExitManager.getInstance().addActivity(this);
		} else {
			// 本地的auth_token值不为空时,跳转到个人中心
			Intent intent = new Intent(WelcomeActivity.this,MenuActivity.class);
			startActivity(intent);
			// Finishing here means Back from MenuActivity does not come back to this screen.
			finish();
		}
	}

	private void init() {
		String language = Locale.getDefault().getLanguage();
		wel_user_login = (ImageView) findViewById(R.id.wel_user_login);
		wel_user_regist = (ImageView) findViewById(R.id.wel_user_regist);
		welcome_main = (ImageView) findViewById(R.id.welcome_main);
		// Any language code containing "zh" switches to the alternative drawables; other locales
		// keep the images the layout already sets.
		if (language.contains("zh")) {

			wel_user_login.setImageResource(R.drawable.bg_wel_user_login);
			wel_user_regist.setImageResource(R.drawable.bg_wel_user_regiest);
			welcome_main.setImageResource(R.drawable.welcome_main);
		}

		wel_user_login.setOnClickListener(new OnClickListenerImpl());
		wel_user_regist.setOnClickListener(new OnClickListenerImpl());
	}

	private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			Intent intent = null;
			switch (v.getId()) {
			case R.id.wel_user_login:// 登录
				intent = new Intent(WelcomeActivity.this,UserLoginActivity.class);
				break;
			case R.id.wel_user_regist:// 注册
				// 淘宝购买
				Uri uri = Uri
						.parse("http://shop.example/");
				// Despite the button name, this opens the URL with ACTION_VIEW in whatever app
				// handles it, not a registration screen.
				intent = new Intent(Intent.ACTION_VIEW, uri);
				break;
			}
			// Stays null for any other view id, so nothing is launched.
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

}
