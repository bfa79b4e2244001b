/*
 * Shows a paged list of popular diet or dish entries and opens a detail screen for the tapped one.
 * The source address, token, action and an extra value come from the launching Intent. MyTask
 * fetches a page off the UI thread, appends the parsed items to the shared entitys list and posts
 * a code to the handler, which creates or refreshes the adapter and always removes the loading
 * footer. Scrolling to the end while idle with no footer attached requests the next page, so a
 * page must come back before another can start.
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

public class PopularDetailActivity extends Activity implements
		AbsListView.OnScrollListener {

	private String auth_token;
	private String addValue;

	/**
	 * Written in onSaveInstanceState and read back in onCreate under "curChoice" and
	 * "shownChoice"; the defaults 0 and -1 apply on a fresh launch.
	 */
	private int mCurCheckPosition = 0;
	private int mShownCheckPosition = -1;

	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	private ListView lv_diet;

	private DetailOfDietAdapter adapter;

	private ArrayList<BasicNameValuePair> lists;
	private ArrayList<DetailOfDietEntity> entitys;

	private String url;
	private String action;
	private Intent intent = null;

	/**
	 * Number of entries loaded so far, set after each parsed page and compared with lastItem to
	 * tell that the list end is on screen.
	 */
	private int count;
	private int lastItem;
	/**
	 * Sent as the page parameter; starts at 0 for the first request and is replaced by the
	 * server's next_page only when has_more is "true".
	 */
	private int page;
	private View moreView;
	private String has_more = "false";// 判断是否加载更多数据
	private LinearLayout ly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.popular_detail_of_diet);
		// The bundle is null on first creation, so the field defaults stay in place then.
		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			mShownCheckPosition = savedInstanceState.getInt("shownChoice", -1);
		}
		// init must run first: setInit uses lists, lv_diet, moreView, ly and url, which init
		// creates or reads.
		init();
		setInit();
	}

	private void setInit() {
		lists.add(new BasicNameValuePair("auth_token", auth_token));
		lists.add(new BasicNameValuePair("order_by", "popular_ranking"));
		lists.add(new BasicNameValuePair("page", page + ""));
		// Only an empty token shows the login prompt; any other value, null included, sends the
		// request.
		if (!"".equals(auth_token)) {
			// The footer is attached but hidden while the full-screen loader ly is shown; because
			// it is attached, onScrollStateChanged ignores scrolling until the handler removes it.
			lv_diet.addFooterView(moreView, null, false);
			moreView.setVisibility(View.GONE);
			ly.setVisibility(View.VISIBLE);
			MyTask task = new MyTask();
			task.execute(new String[] { url });
		} else {
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.login_first), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,
					toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	}

	private void init() {
		ly = (LinearLayout) this.findViewById(R.id.ly);
		this.getLayoutInflater().inflate(R.layout.loadsing, ly);
		lists = new ArrayList<BasicNameValuePair>();
		entitys = new ArrayList<DetailOfDietEntity>();

		lv_diet = (ListView) this.findViewById(R.id.lv_diet_popular);

		// Inflated with no parent so it can later be attached and detached as the list footer.
		moreView = getLayoutInflater().inflate(R.layout.load, null);
		Intent intent = this.getIntent();

		auth_token = intent.getStringExtra("auth_token");
		url = intent.getStringExtra("url");
		action = intent.getStringExtra("action");
		addValue = intent.getStringExtra("str");

		lv_diet.setOnScrollListener(this);

		lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				setItem(position);

			}
		});
		// Reinitialises the shared loader with this screen's configuration before any row asks for
		// an image.
		mImageLoader = initImageLoader(this, mImageLoader);
		// The launcher icon stands in while an image loads, when its address is empty and when
		// loading fails; loaded images are cached in memory and on disc.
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
	 * The position indexes entitys directly; the footer is added as not selectable, so only real
	 * rows reach here. An action of "diet" opens DetailOfDietActivity, anything else
	 * DetailOfDishesActivity.
	 */
	private void setItem(int position) {
		if ("diet".equals(action)) {
			intent = new Intent(this, DetailOfDietActivity.class);
		} else {
			intent = new Intent(this, DetailOfDishesActivity.class);
		}

		intent.putExtra("url", entitys.get(position).getUrl());
		intent.putExtra("auth_token", auth_token);
		intent.putExtra("add", addValue);
		this.startActivity(intent);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(
						PopularDetailActivity.this,
						getResources().getString(
								R.string.main_menu_network_connection_exception),
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(
						PopularDetailActivity.this,
						getResources().getString(
								R.string.main_menu_network_connection_timeout),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// The first batch builds the adapter; later batches pass the same, now longer,
				// list to setChanged so the rows already shown stay in place.
				if (adapter == null) {
					adapter = new DetailOfDietAdapter(entitys,
							PopularDetailActivity.this, mImageLoader, options);
					lv_diet.setAdapter(adapter);
				} else {
					lv_diet.requestLayout();
					adapter.setChanged(entitys);
					System.out.println(page);
				}
				break;
			}
			// Runs for every code, so after a failure or an empty page the footer is gone and a
			// later scroll can try again.
			lv_diet.removeFooterView(moreView);
		}
	};

	/**
	 * Rebuilds the parameters each time because page has moved on since the previous request.
	 */
	private void getData() {
		lists.clear();
		lists.add(new BasicNameValuePair("auth_token", auth_token));
		lists.add(new BasicNameValuePair("order_by", "popular_ranking"));
		lists.add(new BasicNameValuePair("page", page + ""));
		if (!"".equals(auth_token)) {
			MyTask task = new MyTask();
			task.execute(new String[] { url });
		} else {
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.login_first), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,
					toast.getXOffset() / 2,
					toast.getYOffset() / 2);
			toast.show();
		}
	}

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
				// Runs on a worker thread. The timeout catch comes first because
				// ConnectTimeoutException is a subclass of IOException and would otherwise be
				// caught as a general I/O error.
				result = HttpService.toString(HttpService.getEntity(params[0],
						lists, HttpService.GET));
			} catch (ConnectTimeoutException e) {
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			// Stays null after either failure, so onPostExecute only hides the loader and the
			// handler's message shows the error.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				ly.setVisibility(View.GONE);
				System.out.println(result + "");
				if (result != null) {
					JSONObject json = new JSONObject(result);
					// Comparing the string form accepts both a numeric 1 and the text "1".
					if ("1".equals(json.get("success") + "")) {
						JSONObject dataJson = new JSONObject(json.getString("data"));
						has_more = dataJson.getString("has_more");
						if ("true".equals(has_more)) {
							page = dataJson.getInt("next_page");
						}
						JSONArray array = dataJson.getJSONArray("items");
						DetailOfDietEntity entity;
						int length = array.length();
						if (length > 0) {
							// A page of 10 items adds 10 entities, so count goes from 20 to 30
							// before code 4 is posted.
							for (int i = 0; i < length; i++) {
								JSONObject jsonObj = (JSONObject) array.opt(i);
								entity = new DetailOfDietEntity();
								entity.setAvatar(jsonObj.getString("avatar"));
								entity.setId(jsonObj.getInt("id"));
								entity.setName(jsonObj.getString("name"));
								entity.setUrl(jsonObj.getString("url"));
								entity.setCalories(jsonObj
										.getString("calories"));
								entitys.add(entity);
							}
							count = entitys.size();
							handler.sendEmptyMessage(4);
						} else {
							// An empty page or a failed response posts 400 only to get the footer
							// removed.
							handler.sendEmptyMessage(400);
						}
					} else {
						handler.sendEmptyMessage(400);
					}
				}
			} catch (JSONException e) {
				System.out.println("json解析异常");
				handler.sendEmptyMessage(400);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While the footer is attached a page is still loading, so no second request is sent.
		if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lv_diet.getFooterViewsCount() == 0) {
			if ("false".equals(has_more)) {
				Toast toast = Toast.makeText(this, getResources().getString(
						R.string.have_no_load_data), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER,
						toast.getXOffset() / 2,
						toast.getYOffset() / 2);
				toast.show();
			} else {
				lv_diet.addFooterView(moreView, null, false);
				moreView.setVisibility(View.VISIBLE);
				getData();
			}

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index just past the last visible row, for example 12 + 8 = 20.
		lastItem = firstVisibleItem + visibleItemCount;
	}

	private ImageLoader initImageLoader(Context context,
			ImageLoader imageLoader) {
		// The loader is a process-wide singleton and is inited only once, so destroying it first
		// lets this configuration take effect.
		imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		imageLoader.init(initImageLoaderConfig(context));
		return imageLoader;
	}

	private ImageLoaderConfiguration initImageLoaderConfig(Context context) {

		// Three download threads at below-normal priority; LIFO order serves the most recently
		// requested images first, which are the rows just scrolled into view.
		return new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)// 设置线程的优先级
				.threadPoolSize(3)// 设置线程池中线程的数量
				.denyCacheImageMultipleSizesInMemory()// 内存中不缓存同一图片的多个尺寸
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				// 设置加载显示图片队列进程以什么方式进行
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
	}
}
