/*
 * Signs a user in by email and password. A click on login first runs checked(), which reads both
 * fields into name and password and validates them. MyTask then sends them to UserHttp.login with
 * the path "/sign_in" on a background thread. A timeout or I/O error is passed to the UI-thread
 * handler as message 1 or 0, which shows a toast. On success the reply's email, uid, auth_token
 * and showname are stored in the "chaoke" preferences before MenuActivity opens and
 * ExitManager.exit() is called. onStart fills in the last stored email.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.http.UserHttp;
import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class UserLoginActivity extends Activity {

	private TextView titleview;
	private ImageView return_btn;
	private Button user_login, user_regest;
	private EditText user_name, user_password;
	private static final String FILENAME = "chaoke";
	private SharedPreferences share = null;
	private SharedPreferences.Editor edit = null;
	/**
	 * Written by checked() on the UI thread and read later by MyTask.doInBackground, so checked()
	 * must succeed before userLogin() is called.
	 */
	private String name, password;
	/**
	 * Created in onCreate on the main thread, so messages sent from doInBackground run
	 * handleMessage on the UI thread, where toasts can be shown; what 0 means an I/O failure and 1
	 * a connect timeout.
	 */
	private Handler handler;
	private TypefaceUtil util=new TypefaceUtil(UserLoginActivity.this);
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		init();
		// Must be set here because onStart, which runs after onCreate, reads it to fill in the
		// email.
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		edit = share.edit();
		ExitManager.getInstance().addActivity(this);
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Toast toast = null;
				switch (msg.what) {
				case 0:
					toast = Toast.makeText(
							UserLoginActivity.this,
							getResources().getString(
									R.string.main_menu_network_connection_exception),
							Toast.LENGTH_SHORT);
					break;
				case 1:
					toast = Toast.makeText(
							UserLoginActivity.this,
							getResources().getString(
									R.string.main_menu_network_connection_timeout),
							Toast.LENGTH_SHORT);
					break;
				}
				if (toast != null) {
					// Halves the toast's default offsets so it sits near the centre.
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}
		};

	}

	// 程序启动
	protected void onStart() {
		super.onStart();

		// Fills the name field only when an email is stored, for example after an earlier login;
		// otherwise the field stays empty.
		if (share.getString("email", "") != null
				&& !"".equals(share.getString("email", ""))) {
			user_name.setText(share.getString("email", ""));
		}

	};

	// 初始化
	private void init() {
		titleview = (TextView) findViewById(R.id.titleview);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		user_login = (Button) findViewById(R.id.user_login);
		user_regest = (Button) findViewById(R.id.user_regest);
		user_name = (EditText) findViewById(R.id.user_name);
		user_password = (EditText) findViewById(R.id.password);
		user_login.setOnClickListener(new OnClickListenerImpl());
		user_regest.setOnClickListener(new OnClickListenerImpl());
		return_btn.setOnClickListener(new OnClickListenerImpl());
		
		titleview.setTypeface(util.getmFaceKunlun());
		user_login.setTypeface(util.getmFaceKunlun());
		user_regest.setTypeface(util.getmFaceKunlun());
		user_name.setTypeface(util.getmFaceKunlun());
		user_password.setTypeface(util.getmFaceKunlun());
	}

	// 检查输入的用户名,和密码
	public boolean checked() {
		boolean flag = false;

		name = user_name.getText().toString().trim();
		System.out.println(111);
		System.out.println("name" + name);
		password = user_password.getText().toString().trim();
		if ("".equals(name) || name == null) {
			Toast tast = Toast.makeText(
					this,
					this.getResources().getString(
							R.string.login_name),
					Toast.LENGTH_LONG);
			tast.setGravity(Gravity.CENTER, tast.getXOffset() / 2,
					tast.getYOffset() / 2);
			tast.show();

		} else if ("".equals(password) || password == null) {
			Toast tast = Toast.makeText(
					this,
					this.getResources()
							.getString(R.string.login_password),
					Toast.LENGTH_LONG);
			tast.setGravity(Gravity.CENTER, tast.getXOffset() / 2,
					tast.getYOffset() / 2);
			tast.show();

		} else {
				// 正则匹配邮箱和密码
				String  passwordPattern = "^(\\d|\\w|\\D){6,20}$";
				String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
			if (!name.matches(emailPattern)) {
				Toast tast = Toast.makeText(
						this,
						this.getResources().getString(
								R.string.is_not_mail),
						Toast.LENGTH_LONG);
				tast.setGravity(Gravity.CENTER, tast.getXOffset() / 2,
						tast.getYOffset() / 2);
				tast.show();
			} else if (!password.matches(passwordPattern)) {
				Toast tast = Toast.makeText(
						this,
						this.getResources().getString(
								R.string.password_of_mail_error),
						Toast.LENGTH_LONG);
				tast.setGravity(Gravity.CENTER, tast.getXOffset() / 2,
						tast.getYOffset() / 2);
				tast.show();
			} else {
				flag = true;
			}
		}
		// True only when both fields are non-empty and both patterns match; every other path has
		// already shown a toast.
		return flag;
	}

	/**
	 * 登录
	 */
	public void userLogin() {
		MyTask myTask = new MyTask();
		String path = "/sign_in";

		myTask.execute(path);

	}

	private class MyTask extends AsyncTask<String, Integer, Map> {
		/**
		 * A field initializer, so the dialog appears when userLogin constructs MyTask on the UI
		 * thread, before execute, and is dismissed in onPostExecute.
		 */
		final ProgressDialog dialog = ProgressDialog.show(UserLoginActivity.this, "", 
	              UserLoginActivity.this.getResources().getString(R.string.login_load_info),  true);

		@Override
		protected Map doInBackground(String... params) {
			Map<String, String> map = null;
			try {
				// On either exception map stays null, so onPostExecute just closes the dialog and
				// the handler's toast is the only feedback.
				map = UserHttp.login(name,  password, params[0]);
			} catch (ConnectTimeoutException e) {
				
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			return map;
		}

		@Override
		protected void onPostExecute(Map result) {
			dialog.cancel();
			if (result != null) {
				System.out.println(result.toString());
				System.out.println(result.get("sucess") + "  map.get'sucess'");
				// The flag is compared as text, so it must turn into exactly "1.0" (as a Double
				// 1.0 does); an integer 1 would give "1" and match neither branch.
				if ("1.0".equals(result.get("success") + "")) {
					// 如果登录成功
					Map data = (Map) result.get("data");
					
					edit.putString("email", data.get("email") + "");
					// Goes through double then int to drop a fractional form: a uid of "42.0" is
					// stored as "42".
					edit.putString("uid", String.valueOf((int) Double.parseDouble(data.get("uid")+"")));
					edit.putString("auth_token", data.get("auth_token") + "");
					edit.putString("showname", data.get("showname") + "");
					// commit writes synchronously, so auth_token is already saved when
					// MenuActivity starts and WelcomeActivity later checks it.
					edit.commit();

					Intent intent = new Intent(UserLoginActivity.this,MenuActivity.class);
					startActivity(intent);
					ExitManager.getInstance().exit();
				} else if ("0.0".equals(result.get("success") + "")) {

					// On a failed login the server's error.message is shown as it is.
					Map error = (Map) result.get("error");
					String msg = error.get("message") + "";
					Toast toast = Toast.makeText(UserLoginActivity.this, msg, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}

	private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.return_btn:
				// The back icon only calls ExitManager.remove and does not call finish() here.
				ExitManager.getInstance().remove(UserLoginActivity.this);
				break;
			case R.id.user_login:
				if (checked()) {

					userLogin();

				} else {
					// checked() has already shown the reason in a toast, so nothing more is done.
					return;
				}

				break;
			case R.id.user_regest:
				Intent intent = new Intent(UserLoginActivity.this,RegisterActivity.class);
				startActivity(intent);
				
				break;
			}
		}
	}

}
