/*
 * Registers an account. The button runs checked, which validates the input and leaves name and pwd
 * in fields. MyTask then hands them with the "/sign_up" path to UserHttp.login while a progress
 * dialog shows. Network exceptions reach handler and become toasts. A successful reply saves the
 * e-mail and closes the screen. Otherwise the server's error code or message is shown. handler and
 * share are created in onCreate, before any click can start the task.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 注册界面: signs up with e-mail and password at the server. On success the e-mail is kept in the
 * "chaoke" preferences, so the login screen shows it, and the screen closes.
 */
public class RegisterActivity extends Activity {

	private static final String FILENAME = "chaoke";
	private TextView titleview;
	private ImageView return_btn;
	private Button user_regist;
	private EditText user_name, password, re_password;
	private SharedPreferences share = null;
	private Handler handler;
	private String name, pwd;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Opened before any task runs, since onPostExecute writes the e-mail to it.
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		init();
		// Built on the main thread, so messages sent from doInBackground are handled there, where
		// toasts may be shown.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 1 means a connect timeout; any other code means a general connection
				// failure.
				int text = msg.what == 1 ? R.string.main_menu_network_connection_timeout
						: R.string.main_menu_network_connection_exception;
				showToast(getResources().getString(text));
			}
		};
	}

	private void init() {
		titleview = (TextView) findViewById(R.id.titleview);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		user_regist = (Button) findViewById(R.id.user_regist);
		user_name = (EditText) findViewById(R.id.user_name);
		password = (EditText) findViewById(R.id.password);
		re_password = (EditText) findViewById(R.id.re_password);
		TypefaceUtil util = new TypefaceUtil(this);
		titleview.setTypeface(util.getmFaceKunlun());
		user_regist.setTypeface(util.getmFaceKunlun());
		user_name.setTypeface(util.getmFaceKunlun());
		password.setTypeface(util.getmFaceKunlun());
		re_password.setTypeface(util.getmFaceKunlun());
		return_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		user_regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checked()) {
					// The path goes to UserHttp.login with the name and pwd fields that checked
					// has just filled.
					new MyTask().execute("/sign_up");
				}
			}
		});
	}

	private void showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}

	/**
	 * 检查输入: the first failing check shows its message; the rules for e-mail and password are
	 * those of the login screen, so a new account can sign in there.
	 */
	public boolean checked() {
		// Values are trimmed and kept in fields because MyTask reads name and pwd later, off the
		// main thread.
		name = user_name.getText().toString().trim();
		pwd = password.getText().toString().trim();
		String again = re_password.getText().toString().trim();
		// 0 stands for no failure; Android resource ids are never 0.
		int error = 0;
		if ("".equals(name)) {
			error = R.string.login_name_cannot_null;
		} else if ("".equals(pwd)) {
			error = R.string.password_cannot_null;
		} else if ("".equals(again)) {
			error = R.string.next_password_cannot_null;
		} else if (!name.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
			error = R.string.is_not_mail;
		} else if (!pwd.matches("^(\\d|\\w|\\D){6,20}$")) {
			error = R.string.password_error_length;
		} else if (!pwd.equals(again)) {
			error = R.string.password_error;
		}
		if (error != 0) {
			showToast(getResources().getString(error));
		}
		return error == 0;
	}

	private class MyTask extends AsyncTask<String, Integer, Map> {
		/**
		 * Created together with MyTask, so the dialog appears on the main thread at the click,
		 * before execute.
		 */
		final ProgressDialog dialog = ProgressDialog.show(RegisterActivity.this, "",
				getResources().getString(R.string.registing), true);

		@Override
		protected Map doInBackground(String... params) {
			// It stays null after an exception; onPostExecute then only closes the dialog.
			Map map = null;
			try {
				map = UserHttp.login(name, pwd, params[0]);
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
			if (result == null) {
				return;
			}
			// success must print as "1.0", a floating-point 1; an integer 1 would print "1" and
			// take the error branch.
			if ("1.0".equals(result.get("success") + "")) {
				// commit writes synchronously, so the login screen sees the e-mail once this
				// screen has finished.
				share.edit().putString("email", name).commit();
				showToast(getResources().getString(R.string.userinfo_welcome_chaoke));
				finish();
			} else {
				// On failure the nested error map decides the message: code "email_taken" gets the
				// local text, and any other code shows the server's message.
				Map error = (Map) result.get("error");
				if ("email_taken".equals(error.get("code"))) {
					showToast(getResources().getString(R.string.email_has_regist));
				} else {
					showToast(error.get("message") + "");
				}
			}
		}
	}
}
