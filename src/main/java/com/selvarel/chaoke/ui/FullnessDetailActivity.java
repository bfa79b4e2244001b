/*
 * Shows a paged list of diet entries from a server, sorted by the value getOrder returns, and
 * opens a detail screen for a tapped row. onCreate binds views and reads the intent extras in
 * init, then setInit sends the first page request through MyTask. On the main thread,
 * onPostExecute parses the JSON, appends rows to entitys, updates has_more and nextPage, and posts
 * message 4 to handler, which creates or refreshes the adapter. When the list is idle at its end,
 * the scroll callbacks attach the loading footer and call getData for nextPage. handler removes
 * that footer after every message, which allows the next page request.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selvarel.chaoke.adapter.DetailOfDietAdapter;
import com.selvarel.chaoke.entity.DetailOfDietEntity;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullnessDetailActivity extends Activity implements
		AbsListView.OnScrollListener {
	private int mCurCheckPosition = 0;
	private int mShownCheckPosition = -1;
	private Intent intent = null;
	private String auth_token;
	private ListView lv_diet;
	private String url;
	private String action;
	/**
	 * Total rows loaded so far, set after each parsed page and compared with lastItem to detect
	 * the end of the list.
	 */
	private int count;
	/**
	 * One past the last visible row index, set by onScroll.
	 */
	private int lastItem;
	/**
	 * Query parameters for the next request, rebuilt before each one and read by doInBackground on
	 * a worker thread.
	 */
	private ArrayList<BasicNameValuePair> lists;
	private ArrayList<DetailOfDietEntity> entitys;
	private DetailOfDietAdapter adapter;
	/**
	 * Holds the server's has_more field as text, so only the exact strings "true" and "false"
	 * change loading.
	 */
	private String has_more = "false";
	private String addValue;
	/**
	 * Starts at 0, so the first request sends page=0; later it takes next_page only from responses
	 * whose has_more is "true".
	 */
	private int nextPage;
	/**
	 * Runs on the main thread: 0 shows the network error toast, 1 the timeout toast, and 4 shows
	 * the rows; other codes such as 400 only reach the footer removal below.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(
						FullnessDetailActivity.this,
						FullnessDetailActivity.this.getResources().getString(
								R.string.main_menu_network_connection_exception),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(
						FullnessDetailActivity.this,
						FullnessDetailActivity.this.getResources().getString(
								R.string.main_menu_network_connection_timeout),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// The first batch creates the adapter; later batches pass the same growing entitys
				// list to setChanged.
				if (adapter == null) {
					adapter = new DetailOfDietAdapter(entitys,
							FullnessDetailActivity.this, mImageLoader, options);
					lv_diet.setAdapter(adapter);
				} else {
					lv_diet.requestLayout();
					adapter.setChanged(entitys);
					System.out.println(nextPage);
				}
				break;

			default:
				break;
			}
			// 移除底部加载视图
			lv_diet.removeFooterView(moreView);
		}

	};
	private LinearLayout ly;
	private View moreView;
	/** ImageLoader **/
	private ImageLoader mImageLoader;

	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popular_detail_of_diet);
		// On restore the two positions are read back; the views are bound and the first page is
		// requested again either way.
		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			mShownCheckPosition = savedInstanceState.getInt("shownChoice", -1);
		}
		init();
		setInit();

	}

	/**
	 * Unlike getData, it shows the loading layout ly and attaches the footer hidden. The attached
	 * footer keeps onScrollStateChanged from sending a second request before the first answer
	 * arrives.
	 */
	private void setInit() {
		lists.add(new BasicNameValuePair("auth_token", auth_token));
		lists.add(new BasicNameValuePair("order_by", getOrder()));
		lists.add(new BasicNameValuePair("page", nextPage + ""));
		// Only an empty token shows the login prompt; a missing extra gives null, which is not
		// equal to "", so the request is still sent.
		if ("".equals(auth_token)) {
			Toast toast = Toast.makeText(FullnessDetailActivity.this,
					getResources().getString(R.string.login_first),
					Toast.LENGTH_LONG);
			// Halving the default offsets moves the centered toast only slightly off the middle.
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		} else {
			lv_diet.addFooterView(moreView, null, false);
			moreView.setVisibility(View.GONE);

			ly.setVisibility(View.VISIBLE);
			MyTask task = new MyTask();
			task.execute(url);
		}

	}

	/** The order_by value sent with each page. */
	protected String getOrder() {
		return "fullness";
	}

	private void init() {

		ly = (LinearLayout) findViewById(R.id.ly);
		// The loading layout is inflated into ly, which stays visible until the first response is
		// handled.
		getLayoutInflater().inflate(R.layout.loadsing, ly);

		lists = new ArrayList<BasicNameValuePair>();
		entitys = new ArrayList<DetailOfDietEntity>();
		lv_diet = (ListView) findViewById(R.id.lv_diet_popular);
		// Inflated without a parent, because it is attached to the list only while a page loads.
		moreView = this.getLayoutInflater().inflate(R.layout.load, null);
		Intent intent = this.getIntent();
		auth_token = intent.getStringExtra("auth_token");
		url = intent.getStringExtra("url");
		action = intent.getStringExtra("action");
		addValue = intent.getStringExtra("str");
		lv_diet.setOnScrollListener(this);
		lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 设置ListView Item点击时的响应
				setItem(position);
			}
		});
		// Every creation of this screen sets up the shared image loader again with the
		// configuration below.
		mImageLoader = initImageLoader(this, mImageLoader);
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory()
				.cacheOnDisc().build();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
		outState.putInt("shownChoice", mShownCheckPosition);
	}

	/**
	 * There is no header view, so the list position is also the index into entitys. The footer is
	 * added as not selectable.
	 */
	private void setItem(int position) {

		if ("diet".equals(action)) {
			intent = new Intent(FullnessDetailActivity.this,
					DetailOfDietActivity.class);
		} else {
			intent = new Intent(FullnessDetailActivity.this,
					DetailOfDishesActivity.class);
		}
		intent.putExtra("url", entitys.get(position).getUrl());
		intent.putExtra("auth_token", auth_token);
		intent.putExtra("add", addValue);
		startActivity(intent);
	}

	/**
	 * The same list object is cleared before refilling, so each request carries the current
	 * nextPage, for example page=2 after a response with next_page 2.
	 */
	private void getData() {
		lists.clear();
		lists.add(new BasicNameValuePair("auth_token", auth_token));
		lists.add(new BasicNameValuePair("order_by", getOrder()));
		lists.add(new BasicNameValuePair("page", nextPage + ""));
		if ("".equals(auth_token)) {
			Toast toast = Toast.makeText(FullnessDetailActivity.this,
					getResources().getString(R.string.login_first),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		} else {
			MyTask task = new MyTask();
			task.execute(url);
		}
	}

	/**
	 * The result string is null when the request failed, and doInBackground has then already
	 * posted message 0 or 1.
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				result = HttpService.toString(HttpService.getEntity(params[0],
						lists, HttpService.GET));
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// 解析json数据
			try {
				// The first-load layout is hidden on every outcome, including failures.
				ly.setVisibility(View.GONE);
				System.out.println(result + "");
				// 请求失败时没有数据可解析
				if (result == null) {
					return;
				}
				JSONObject json = new JSONObject(result);
				// Concatenating with "" accepts success given either as the number 1 or as the
				// string "1".
				if ("1".equals("" + json.get("success"))) {
					JSONObject dataJson = new JSONObject(
							json.getString("data"));
					has_more = dataJson.getString("has_more");
					if ("true".equals(has_more)) {
						nextPage = dataJson.getInt("next_page");
					}
					JSONArray array = dataJson.getJSONArray("items");
					int length = array.length();
					if (length > 0) {
						for (int j = 0; j < length; j++) {
							JSONObject jsonObj = (JSONObject) array.opt(j);
							DetailOfDietEntity entity = new DetailOfDietEntity();
							entity.setAvatar(jsonObj.getString("avatar"));
							entity.setId(jsonObj.getInt("id"));
							entity.setName(jsonObj.getString("name"));
							entity.setUrl(jsonObj.getString("url"));
							entity.setCalories(jsonObj.getString("calories"));
							entitys.add(entity);
						}
						// For example, after pages of 20 and 20 rows, count is 40, so the next
						// load waits until lastItem reaches 40.
						count = entitys.size();
						handler.sendEmptyMessage(4);
					} else {
						// An empty page and a response without success 1 both end here, so the
						// handler only removes the footer.
						handler.sendEmptyMessage(400);
					}
				} else {
					handler.sendEmptyMessage(400);
				}
			} catch (JSONException e) {
				System.out.println("json解析异常");
				handler.sendEmptyMessage(400);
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The list is at its end when the last visible index reaches count. For example, first
		// visible 15 plus 5 visible makes 20, which equals 20 loaded rows.
		// While the footer is attached a page is still loading, so no second request is sent.
		if (lastItem == count && scrollState == SCROLL_STATE_IDLE && lv_diet.getFooterViewsCount() == 0) {
			if ("false".equals(has_more)) {
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.have_no_load_data), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
						toast.getYOffset() / 2);
				toast.show();
			} else {
				// The visible footer shows progress and also serves as the guard checked in the
				// condition above until handler removes it.
				lv_diet.addFooterView(moreView, null, false);
				moreView.setVisibility(View.VISIBLE);
				getData();
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		lastItem = firstVisibleItem + visibleItemCount;
	}

	/**
	 * The parameter is replaced by the library singleton. An instance that is already initialized
	 * is destroyed first, so the new configuration takes effect.
	 */
	private ImageLoader initImageLoader(Context context, ImageLoader imageLoader) {
		imageLoader = ImageLoader.getInstance();

		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}

		imageLoader.init(initImageLoaderConfig(context));

		return imageLoader;
	}

	/**
	 * Three loader threads run below normal priority, and only one size of each image is kept in
	 * memory. Disc files are named by the MD5 of the image URI, and LIFO loads the most recently
	 * requested images first.
	 */
	private ImageLoaderConfiguration initImageLoaderConfig(Context context) {
		return new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
	}

}
