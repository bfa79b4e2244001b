/*
 * Shows one catalogue food fetched from the server. onCreate runs init, which reads the extras and
 * wires the views. Then, if the token is not empty, it starts MyTask on the url. The background
 * step fetches the JSON and, on success, the picture into bitmap. onPostExecute parses the fields
 * and units into the shared fields, fills the views, calls the overridable setFacts and only then
 * enables "add", whose click forwards those same fields. Failures at either step go to handler as
 * what 1, 0 or 500, each shown as a toast. Subclasses swap getLayout and setFacts.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.entity.DietRecordEntity;
import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One food of the catalogue, loaded from the address in the "url" extra: picture, name, calories
 * and its facts. "Add" hands it to AddDietRecordActivity with its units, passing the "add" extra on.
 */
public class DetailOfDietActivity extends Activity {
	private String url;
	private String auth_token;
	private String addValue;
	private String food_id;
	private String name;
	private String calories;
	private Bitmap bitmap;
	private ArrayList<DietRecordEntity> units;
	private ImageView return_back;
	private ImageView detail_avatar;
	private TextView titleview, detail_name, detail_calories;
	private Button add_diet;
	private TypefaceUtil util = new TypefaceUtil(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		ExitManager.getInstance().addActivity(this);
		init();
		// Only an empty token stops the load; a missing extra leaves auth_token null, which does
		// not match here, so the request still runs.
		if ("".equals(auth_token)) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.login_first),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		} else {
			new MyTask().execute(url);
		}
	}

	/**
	 * Overridden by the dishes screen; any layout returned must hold every id looked up in init
	 * and setFacts.
	 */
	protected int getLayout() {
		return R.layout.detail_of_diet;
	}

	/** Shows the facts that only this kind of item has. */
	protected void setFacts(JSONObject data) throws JSONException {
		((TextView) findViewById(R.id.detail_nutrition)).setText(data.getString("nutrition"));
		((TextView) findViewById(R.id.detail_eat_function)).setText(data.getString("function"));
		((TextView) findViewById(R.id.detail_description)).setText(data.getString("description"));
	}

	private void init() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		auth_token = intent.getStringExtra("auth_token");
		addValue = intent.getStringExtra("add");
		titleview = (TextView) findViewById(R.id.titleview);
		return_back = (ImageView) findViewById(R.id.return_btn);
		detail_avatar = (ImageView) findViewById(R.id.detail_avatar);
		detail_name = (TextView) findViewById(R.id.detail_name);
		detail_calories = (TextView) findViewById(R.id.detail_calories);
		add_diet = (Button) findViewById(R.id.add_diet);
		titleview.setTypeface(util.getmFaceKunlun());
		detail_name.setTypeface(util.getmFaceKunlun());
		detail_calories.setTypeface(util.getFaceZhang());
		add_diet.setTypeface(util.getmFaceKunlun());
		// Nothing to add until the item has been loaded.
		add_diet.setEnabled(false);
		return_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		add_diet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailOfDietActivity.this, AddDietRecordActivity.class);
				// units and the other fields are set only in onPostExecute, which is why the
				// button stays disabled until then.
				intent.putExtra("unit", units);
				intent.putExtra("bitmap", bitmap);
				intent.putExtra("name", name);
				intent.putExtra("calories", calories);
				intent.putExtra("food_id", food_id);
				intent.putExtra("add", addValue);
				startActivity(intent);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 means a connect timeout, 0 any other I/O failure, and every other code (500
			// here) a bad or unsuccessful reply.
			int text = msg.what == 1 ? R.string.main_menu_network_connection_timeout
					: msg.what == 0 ? R.string.main_menu_network_connection_exception
							: R.string.service_data_error;
			Toast toast = Toast.makeText(DetailOfDietActivity.this, getResources().getString(text),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		}
	};

	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			ArrayList<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("auth_token", auth_token));
			try {
				String result = HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.GET));
				JSONObject json = new JSONObject(result);
				// success is compared through its string form, so an integer 1 or the string "1"
				// passes; a missing key throws JSONException and ends as code 500.
				if ("1".equals(json.get("success") + "")) {
					// The picture is fetched here too, so that it can go on with "add".
					InputStream in = HttpService.getStream(HttpService.getEntity(
							json.getJSONObject("data").getString("avatar"), null, HttpService.GET));
					// decodeStream yields null for undecodable data, so the picture view is then
					// cleared rather than failing.
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
				// The raw text is returned even when success is not "1"; onPostExecute parses it
				// again and reports that case itself.
				return result;
			} catch (ConnectTimeoutException e) {
				// ConnectTimeoutException is an IOException subclass, so it must be caught first
				// to get its own message.
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			} catch (JSONException e) {
				handler.sendEmptyMessage(500);
			}
			// null tells onPostExecute that the error has already been reported.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				if (!"1".equals(json.get("success") + "")) {
					handler.sendEmptyMessage(500);
					return;
				}
				JSONObject data = json.getJSONObject("data");
				// The numeric ids become strings for the next screen. For example, a unit {id:3,
				// quantities_per_unit:200} is stored as "3" and "200".
				food_id = data.getInt("id") + "";
				name = data.getString("name");
				calories = data.getString("calories");
				JSONArray array = data.getJSONArray("units");
				units = new ArrayList<DietRecordEntity>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject unit = array.getJSONObject(i);
					DietRecordEntity entity = new DietRecordEntity();
					entity.setUnit_id(unit.getInt("id") + "");
					entity.setUnit_name(unit.getString("name"));
					entity.setQuantities_per_unit(unit.getInt("quantities_per_unit") + "");
					units.add(entity);
				}
				titleview.setText(name);
				detail_name.setText(name);
				detail_calories.setText(calories);
				detail_avatar.setImageBitmap(bitmap);
				// setFacts runs before the button is enabled, so a fact key missing from the reply
				// lands in the catch and "add" stays off.
				setFacts(data);
				add_diet.setEnabled(true);
			} catch (JSONException e) {
				handler.sendEmptyMessage(500);
			}
		}
	}
}
