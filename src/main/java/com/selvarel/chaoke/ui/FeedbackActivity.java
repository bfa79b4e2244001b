/*
 * Takes the feedback text and sends it as a POST through HttpService on a background AsyncTask,
 * together with the auth token and user id saved in the "chaoke" preferences. The save button
 * first runs checked(), which validates the input and also stores the trimmed text in the content
 * field that the task reads. submitFeedback therefore depends on checked() having run first. The
 * worker thread reports network failures by sending message codes to the handler, which shows the
 * toast on the main thread; a successful reply closes the screen.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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

import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {
	private TypefaceUtil util = new TypefaceUtil(this);
	private TextView titleview;
	private static final String FILENAME = "chaoke";
	// 输入编辑框
	private EditText contentEdit = null;
	// 保存按钮
	private Button savebtn = null;
	// 返回的控件
	private ImageView return_view;
	// handler
	private Handler handler;

	private SharedPreferences share = null;
	// 用户的空间认证
	private String auth_token, content;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		// 加载
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		// Read once at creation; an empty string is sent when no token was saved.
		auth_token = share.getString("auth_token", "");

		setupView();
		// Code 0 means a general network error and code 1 a connection timeout; both only show a
		// toast, and the worker's result stays null.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					Toast.makeText(
							FeedbackActivity.this,
							getResources().getString(
									R.string.main_menu_network_connection_exception),
							Toast.LENGTH_SHORT).show();
				}
					break;
				case 1: {
					Toast.makeText(
							FeedbackActivity.this,
							getResources().getString(
									R.string.main_menu_network_connection_timeout),
							Toast.LENGTH_SHORT).show();
				}
					break;
				}
			}
		};
	}

	private void setupView() {
		titleview = (TextView) findViewById(R.id.titleview);
		contentEdit = (EditText) findViewById(R.id.name);
		savebtn = (Button) findViewById(R.id.savebutton);
		return_view = (ImageView) findViewById(R.id.return_btn);
		return_view.setOnClickListener(new OnClickListenerIpml());
		savebtn.setOnClickListener(new OnClickListenerIpml());
		contentEdit.setTypeface(util.getmFaceKunlun());
		savebtn.setTypeface(util.getmFaceKunlun());
		titleview.setTypeface(util.getmFaceKunlun());
	}

	public boolean checked() {
		boolean flag = false;
		// Input that is empty or only whitespace trims to an empty string and is rejected with a
		// centred toast, so no request is made.
		content = contentEdit.getText().toString().trim();
		if (!"".equals(content) && content != null) {
			flag = true;
		} else {
			Toast toast = Toast.makeText(FeedbackActivity.this, getResources()
					.getString(R.string.feedback_cannot_null), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,
					toast.getXOffset() / 2, toast.getYOffset());
			toast.show();
		}
		return flag;
	}

	public void submitFeedback() {
		// 新建一个线程
		MyTask task = new MyTask();
		task.execute("https://www.feedback-host.example/api/users/feedback");

	}

	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Built as a field, so the progress dialog appears on the main thread as soon as
		 * submitFeedback creates the task, before execute starts the background work.
		 */
		final ProgressDialog dialog = ProgressDialog.show(
				FeedbackActivity.this,
				"",
				getResources().getString(R.string.submiting_data),
				true);

		protected String doInBackground(String... params) {
			String result = null;
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("auth_token", auth_token));
			// content is filled in by checked() before submitFeedback starts this task.
			lists.add(new BasicNameValuePair("content", content));
			lists.add(new BasicNameValuePair("user_id", share
					.getString("uid", "")));
			lists.add(new BasicNameValuePair("app_id", "YOUR_APP_ID"));
			try {
				result = HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.POST));
			} catch (ConnectTimeoutException c) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}

			// Null after any caught failure; onPostExecute then only closes the dialog.
			return result;
		}

		protected void onPostExecute(String result) {
			dialog.cancel();
			if (result != null) {
				try {
					System.out.println(result);
					JSONObject json = new JSONObject(result);
					String code = json.getString("success");
					// The reply's "success" must be the string "1". Otherwise its "error" value is
					// parsed as a nested JSON object and that object's "message" is shown. A reply
					// that is not JSON or lacks these keys ends in the JSONException toast.
					if ("1".equals(code)) {
						Toast.makeText(
								FeedbackActivity.this,
								getResources().getString(
										R.string.submiting_feedback_success),
								Toast.LENGTH_SHORT).show();
						FeedbackActivity.this.finish();
					} else {
						JSONObject jsons=new JSONObject(json.getString("error"));
						Toast.makeText(FeedbackActivity.this, jsons.getString("message"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(FeedbackActivity.this, "json解析异常", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	private class OnClickListenerIpml implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.return_btn: {
				FeedbackActivity.this.finish();
			}
				break;
			case R.id.savebutton: {
				// 提交信息
				if (checked()) {
					submitFeedback();
				}
			}
				break;
			default:
				break;
			}
		}

	}
}
