/*
 * Searches foods by the text typed into a field and lists the matches in pages, opening a dish or
 * food detail screen for a tapped row. A text watcher switches the one button between search and
 * cancel. Each search clears the results, resets the page and starts MyTask, which parses the
 * response into the shared entitys list and posts codes to the handler. The handler binds the
 * list, removes the loading footer and shows any error toast. Scrolling to the end fetches the
 * next page, but only while no footer is attached.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.adapter.SearchDietAdapter;
import com.selvarel.chaoke.entity.SearchDietEntity;
import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDietActivity extends Activity implements AbsListView.OnScrollListener {
	private ImageView return_back;
	private Button search_diet;
	private EditText ed_search_diet;
	private ListView lv_search_diet;
	private TextView titleview;
	/**
	 * True while the field holds at least one character; the button then searches instead of
	 * closing the screen.
	 */
	private boolean hasQuery = false;
	private String auth_token;
	private int lastItem;
	private int count;
	/**
	 * Page requested next; reset to 1 for each new search and advanced to next_page while the
	 * server reports more.
	 */
	private int page = 1;
	private LinearLayout ly;
	private View moreView;
	private TypefaceUtil util = new TypefaceUtil(this);

	private ArrayList<SearchDietEntity> entitys;
	private ArrayList<BasicNameValuePair> lists;
	private String has_more = "false";// 判断是否加载更多数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_diet);
		// Registers with ExitManager, which keeps a list of open activities.
		ExitManager.getInstance().addActivity(this);
		init();
	}

	private void init() {
		ly = (LinearLayout) this.findViewById(R.id.ly);
		moreView = getLayoutInflater().inflate(R.layout.load, null);
		lists = new ArrayList<BasicNameValuePair>();
		entitys = new ArrayList<SearchDietEntity>();
		titleview = (TextView) this.findViewById(R.id.titleview);
		Intent intent = this.getIntent();
		auth_token = intent.getStringExtra("auth_token");
		lv_search_diet = (ListView) this.findViewById(R.id.lv_search_diet);
		search_diet = (Button) this.findViewById(R.id.search_diet);
		ed_search_diet = (EditText) this.findViewById(R.id.ed_search_diet);
		return_back = (ImageView) this.findViewById(R.id.return_btn);
		// The loading layout is added to ly here but stays hidden until a search starts.
		this.getLayoutInflater().inflate(R.layout.loadsing, ly);
		lv_search_diet.setOnScrollListener(this);
		titleview.setTypeface(util.getmFaceKunlun());
		ed_search_diet.setTypeface(util.getmFaceKunlun());
		search_diet.setTypeface(util.getmFaceKunlun());

		ed_search_diet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field turns the button into cancel, so a click then finishes the
				// activity instead of searching.
				if (s.length() > 0) {
					search_diet.setText(getResources()
							.getString(R.string.scan));
					hasQuery = true;
				} else {
					search_diet.setText(getResources().getString(
							R.string.cancel));
					hasQuery = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		return_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

		search_diet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hasQuery) {
					// Earlier results are dropped so a new query does not append to the old rows.
					entitys.clear();
					// a new search starts from the first page
					page = 1;
					ly.setVisibility(View.VISIBLE);
					// Attaching the footer also blocks scroll paging until the handler removes it.
					lv_search_diet.addFooterView(moreView, null, false);
					getData();
				} else {
					finish();
				}

			}
		});
	}

	/**
	 * Trimmed text is sent as q, so surrounding spaces do not change the query.
	 */
	protected void getData() {
		lists.clear();
		lists.add(new BasicNameValuePair("auth_token", auth_token));
		lists.add(new BasicNameValuePair("q", ed_search_diet.getText()
				.toString().trim()));
		lists.add(new BasicNameValuePair("page", page + ""));
		// Only an empty token shows the login prompt; null still sends the request.
		if (!"".equals(auth_token)) {
			MyTask task = new MyTask();
			task.execute(new String[] { "http://www.fitness-api.example/api/foods/search" });// 搜索食物
		} else {
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.login_first), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,
					toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Error cases only build the toast here; it is shown after the footer is removed.
			Toast toast = null;
			switch (msg.what) {
			case 0:
				toast = Toast.makeText(SearchDietActivity.this,
						getResources().getString(
								R.string.main_menu_network_connection_exception),
						Toast.LENGTH_SHORT);
				break;
			case 1:
				toast = Toast.makeText(SearchDietActivity.this,
						getResources().getString(
								R.string.main_menu_network_connection_timeout),
						Toast.LENGTH_SHORT);
				break;
			case 4:
				// A new adapter over the shared entitys list is set for each code 4, and the click
				// listener is attached again with it.
				SearchDietAdapter adapter = new SearchDietAdapter(entitys,
						SearchDietActivity.this);
				lv_search_diet.setAdapter(adapter);
				lv_search_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						String url = entitys.get(position).getUrl();
						Intent intent;
						// The part of the item URL before its last slash decides the screen: an
						// address ending in /cuisines/12 is cut to the cuisines endpoint and opens
						// DetailOfDishesActivity, while the foods endpoint opens
						// DetailOfDietActivity.
						if ("http://www.fitness-api.example/api/foods/cuisines"
								.equals(url.substring(0, url.lastIndexOf("/")))) {
							intent = new Intent(SearchDietActivity.this,
									DetailOfDishesActivity.class);
						} else if ("http://www.fitness-api.example/api/foods"
								.equals(url.substring(0, url.lastIndexOf("/")))) {
							intent = new Intent(SearchDietActivity.this,
									DetailOfDietActivity.class);
						} else {
							// Any other prefix shows a data-error toast and opens nothing.
							Toast toast = Toast
									.makeText(
											SearchDietActivity.this,
											getResources()
													.getString(
															R.string.service_data_error),
											Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER,
									toast.getXOffset() / 2,
									toast.getYOffset() / 2);
							toast.show();
							return;
						}
						intent.putExtra("auth_token", auth_token);
						intent.putExtra("url",
								entitys.get(position).getUrl());
						startActivity(intent);
					}
				});

				break;
			}
			// Every code, including 500, removes the footer, so paging can resume after a failure.
			lv_search_diet.removeFooterView(moreView);
			if (toast != null) {
				toast.setGravity(Gravity.CENTER,
						toast.getXOffset() / 2,
						toast.getYOffset() / 2);
				toast.show();
			}

		}
	};

	private class MyTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// Runs off the UI thread; the timeout catch must precede IOException because
				// ConnectTimeoutException is a subclass of it.
				result = HttpService.toString(HttpService.getEntity(params[0],
						lists, HttpService.GET));
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The full-screen loader is hidden whatever the outcome, before parsing starts.
			ly.setVisibility(View.GONE);
			try {
				System.out.println(result + "");
				if (result == null) {
					// 500 has no case in the handler, so it only clears the footer.
					handler.sendEmptyMessage(500);
				} else {
					JSONObject json = new JSONObject(result);
					if ("1".equals(json.get("success") + "")) {
						JSONObject dataJson = new JSONObject(json
								.getString("data"));
						has_more = dataJson.getString("has_more");
						if ("true".equals(has_more)) {
							page = dataJson.getInt("next_page");
						}
						JSONArray array = dataJson.getJSONArray("items");
						SearchDietEntity entity;
						int length = array.length();
						// No matches shows a not-found toast and posts 500 so the footer is
						// removed.
						if (length == 0) {
							Toast toast = Toast.makeText(
									SearchDietActivity.this,
									getResources().getString(
											R.string.not_scan_related_food),
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER,
									toast.getXOffset() / 2,
									toast.getYOffset() / 2);
							toast.show();
							handler.sendEmptyMessage(500);
						} else if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject jsonObj = (JSONObject) array.opt(i);
								entity = new SearchDietEntity();
								entity.setId(jsonObj.getInt("id"));
								entity.setName(jsonObj.getString("name"));
								entity.setUrl(jsonObj.getString("url"));
								entity.setCalories(jsonObj
										.getString("calories"));
								entitys.add(entity);
								handler.sendEmptyMessage(4);
							}
							// count matches the rows now held and is compared with lastItem on the
							// next idle scroll.
							count = entitys.size();
						}

					} else {
						handler.sendEmptyMessage(500);
					}
				}
			} catch (JSONException e) {
				System.out.println("json解析异常");
				handler.sendEmptyMessage(500);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	     // Paging is considered only when the list is at least 500 pixels tall, the last loaded
	     // row is visible, scrolling has stopped and no footer is attached.
	     if (lv_search_diet.getHeight() >= 500 && lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
	    		 && lv_search_diet.getFooterViewsCount() == 0) {
			if ("false".equals(has_more)) {
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.have_no_load_data), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER,
						toast.getXOffset() / 2,
						toast.getYOffset() / 2);
				toast.show();
			} else {
				lv_search_diet.addFooterView(moreView, null, false);
				getData();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: 3 rows above the screen and 7 visible give 10, matching count when 10 rows are
		// loaded.
		lastItem = firstVisibleItem + visibleItemCount;
	}
}
