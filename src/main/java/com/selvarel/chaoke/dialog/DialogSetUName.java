/*
 * Edits one profile text and saves it at the server before reporting back. onCreate loads the auth
 * token and prefills the edit box, and OK starts MyTask unless the trimmed text is empty. MyTask
 * posts the text on a worker thread; failures come back through the Handler as toasts. A
 * successful answer stores the text in preferences, returns it and closes. All field-specific
 * values come from the constructor, so a subclass only passes its own.
 */
package com.selvarel.chaoke.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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

/**
 * 修改昵称对话框: saves the nickname at the server and returns it to MenuActivity with result
 * code 80 and the extra "nickname". DialogSetULable does the same for the signature.
 */
public class DialogSetUName extends Activity {
	public static final int RESULT_NAME = 80;
	private static final String FILENAME = "chaoke";

	private EditText username;
	private Button ok, quxiao_button;
	private Handler handler;
	private SharedPreferences share = null;
	private String auth_token, name;
	private final int layout, editId, emptyText, resultCode;
	/** The extra read from the caller, the server field (also the result extra) and the preference key. */
	private final String extraIn, field, prefKey;

	/**
	 * Android creates activities through a public no-argument constructor; this one supplies the
	 * nickname values.
	 */
	public DialogSetUName() {
		this(R.layout.activity_setusername, R.id.username, R.string.nickname_cannot_null, RESULT_NAME, "name",
				"nickname", "user_name");
	}

	/**
	 * Sets the final fields before onCreate runs. field doubles as the POST parameter name and the
	 * result extra key.
	 */
	protected DialogSetUName(int layout, int editId, int emptyText, int resultCode, String extraIn, String field,
			String prefKey) {
		this.layout = layout;
		this.editId = editId;
		this.emptyText = emptyText;
		this.resultCode = resultCode;
		this.extraIn = extraIn;
		this.field = field;
		this.prefKey = prefKey;
	}

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		// A missing token is sent as an empty string.
		auth_token = share.getString("auth_token", "");

		username = (EditText) findViewById(editId);
		ok = (Button) findViewById(R.id.ok);
		quxiao_button = (Button) findViewById(R.id.quxiao_button);
		username.setText(getIntent().getStringExtra(extraIn));
		TypefaceUtil tu = new TypefaceUtil(this);
		username.setTypeface(tu.getmFaceKunlun());
		ok.setTypeface(tu.getmFaceKunlun());
		quxiao_button.setTypeface(tu.getmFaceKunlun());

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what of 1 means a connection timeout; any other value means a general network
				// error.
				int text = msg.what == 1 ? R.string.main_menu_network_connection_timeout
						: R.string.main_menu_network_connection_exception;
				Toast.makeText(DialogSetUName.this, getResources().getString(text), Toast.LENGTH_SHORT).show();
			}
		};

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				name = username.getText().toString().trim();
				// The text is trimmed, so input of only spaces counts as empty and is never sent.
				if ("".equals(name)) {
					Toast toast = Toast.makeText(DialogSetUName.this,
							getResources().getString(emptyText), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				} else {
					new MyTask().execute("http://www.sports-api.example/api/users/profile");
				}
			}
		});
		quxiao_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 后台保存昵称或个性签名
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * The dialog is a field initializer, so it appears when MyTask is constructed on the UI
		 * thread, before execute starts.
		 */
		final ProgressDialog dialog = ProgressDialog.show(DialogSetUName.this, "",
				getResources().getString(R.string.submiting_data), true);

		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("auth_token", auth_token));
			lists.add(new BasicNameValuePair(field, name));
			String result = null;
			try {
				result = HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.POST));
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			// After a failure result stays null, which onPostExecute treats as already reported.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.cancel();
			// Cancelled first so the dialog closes on every path, including a failed request.
			if (null == result) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// getString turns a number into text, so both "1" and 1 pass; anything else goes
				// to the error branch.
				if ("1".equals(json.getString("success"))) {
					// commit writes synchronously before the result is set, so the stored value
					// matches what the caller receives.
					share.edit().putString(prefKey, name).commit();
					Toast.makeText(DialogSetUName.this, getResources().getString(R.string.modification_success),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra(field, name);
					setResult(resultCode, intent);
					finish();
				} else {
					// The error value is read as text and parsed again, which works for a nested
					// object or a string holding JSON. A missing "message" lands in the catch
					// below.
					JSONObject jsons = new JSONObject(json.getString("error"));
					Toast.makeText(DialogSetUName.this, jsons.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(DialogSetUName.this, getResources().getString(R.string.service_data_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
