/*
 * Shows a paged list of items from the URL given to the constructor, ordered by popular_ranking,
 * and loads the next page when the user scrolls to the end. getData builds the parameters from
 * auth_token and the current page, then runs MyTask. MyTask fetches in the background and, in
 * onPostExecute, appends the parsed items to entitys and updates page, has_more and count. The
 * handler, on message 4, creates the adapter once and registers the scroll listener. After every
 * message the handler removes the footer, and onScrollStateChanged only asks for another page
 * while no footer is present, so that footer keeps requests one at a time. Clicking an item opens
 * a detail screen with the item's url, the token and the add flag.
 */
package com.selvarel.chaoke.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selvarel.chaoke.adapter.DetailOfDietAdapter;
import com.selvarel.chaoke.entity.DetailOfDietEntity;
import com.selvarel.chaoke.ui.DetailOfDietActivity;
import com.selvarel.chaoke.ui.DetailOfDishesActivity;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PopularDetailFragment extends Fragment implements AbsListView.OnScrollListener {
	private String auth_token;// 用户认证标识
	private String url;// 请求餐点数据的目标网址
	private String action;// 是餐点还是菜点的标识
	private String addValue;// 是添加餐点还是菜点的标识
	private ListView lv_diet;// 建立ListView实例
	private ArrayList<DetailOfDietEntity> entitys;// 建立餐点列表的实例
	private Context context;// 建立上下文实例
	/**
	 * Reassigned by every setItem call; any action other than "diet" opens DetailOfDishesActivity.
	 */
	private Intent intent = null;// 建立页面跳转的实体
	/**
	 * Next page to request; starts at 1 and is replaced by next_page only when the server reports
	 * has_more as "true".
	 */
	private int page;// 网络请求参数
	private DetailOfDietAdapter adapter;// 建立详细餐点Adapter实例
	private View moreView;// 添加底部加载Loading界面
	private ArrayList<BasicNameValuePair> lists;// 建立网络请求参数集合类
	/**
	 * The scroll listener is only registered after a successful response, which has already
	 * replaced this value with the server's has_more.
	 */
	private String has_more = "false";// 判断后面是否还有数据的标识
	/**
	 * onScroll sets this to firstVisibleItem + visibleItemCount; with 20 rows and no footer, first
	 * visible 12 and 8 visible gives 20, which equals count and means the last row is on screen.
	 */
	private int lastItem;// ListView最后一项的索引
	/**
	 * Set to entitys.size() after each page is parsed, so it grows as pages are added, e.g. 20
	 * then 40 with 20 items per page.
	 */
	private int count;// ListView中所有项的数目
	private Map<String, SoftReference<Bitmap>> caches;// 建立软引用实例

	public PopularDetailFragment(String auth_to, String ur, String act, String add) {
		addValue = add;
		action = act;
		url = ur;
		auth_token = auth_to;
		lists = new ArrayList<BasicNameValuePair>();
	}

	private void setItem(int position) {
		if ("diet".equals(action))
			intent = new Intent(context, DetailOfDietActivity.class);
		else
			intent = new Intent(context, DetailOfDishesActivity.class);
		// 打包目标网址
		intent.putExtra("url", entitys.get(position).getUrl());
		// 打包用户认证标识
		intent.putExtra("auth_token", auth_token);
		// 打包是添加餐点还是菜点的标识
		intent.putExtra("add", addValue);
		// 跳转到详细餐点界面
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 判断状态是否异常
		if (savedInstanceState != null) {
			// 状态异常时保存原有状态
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			mShownCheckPosition = savedInstanceState.getInt("shownChoice", -1);
		} else {
			// 获取上下文
			context = getActivity();
			// 给page（ListView页数）赋初值
			page = 1;
		}
	}

	private int mCurCheckPosition = 0;
	private int mShownCheckPosition = -1;// 保存的内容状态
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
		outState.putInt("shownChoice", mShownCheckPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.popular_detail_of_diet, container,
				false);
		// 根据View实例来获取由id标识的ListView组件
		lv_diet = (ListView) v.findViewById(R.id.lv_diet_popular);
		// 建立软引用实例
		caches = new HashMap<String, SoftReference<Bitmap>>();
		// 初始化集合类；视图重建时从第一页重新加载，并为新列表建立新的Adapter
		entitys = new ArrayList<DetailOfDietEntity>();
		// A rebuilt view starts again from page 1 with an empty list, and adapter is nulled so the
		// handler creates a new adapter bound to that new list.
		page = 1;
		adapter = null;
		// 初始化底部布局为moreView实例
		moreView = getActivity().getLayoutInflater().inflate(R.layout.load,
				null);
		// 为ListView添加底部布局
		lv_diet.addFooterView(moreView, null, false);
		// 设置按钮隐藏
		moreView.setVisibility(View.GONE);
		// 向服务器请求餐点数据
		getData();
		// 将web服务发送来的数据进行适配
		lv_diet.setAdapter(adapter);
		// 给ListView的条目设置监听事件
		lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 设置ListView条目的点击事件
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				setItem(position);
			}
		});
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				// The adapter is created only once; later pages are appended to the same entitys
				// list that it already holds.
				if (adapter == null)
					// 将web服务发送来的数据进行适配
					lv_diet.setAdapter(adapter = new DetailOfDietAdapter(entitys, context, null, null));
				// Registering the scroll listener here means paging can only start after the first
				// page has loaded.
				lv_diet.setOnScrollListener(PopularDetailFragment.this);
				lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// 设置ListView条目的点击事件
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						setItem(position);
					}
				});
				break;
			}
			// 移除底部加载布局
			lv_diet.removeFooterView(moreView);
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 判断ListView是否已经处于底部，且滚动已停止
		// 底部加载布局仍在时上一页尚未加载完，不再重复请求
		if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lv_diet.getFooterViewsCount() == 0) {
			// 如果has_more值为false（数据请求已完毕）
			if ("false".equals(has_more)) {
				// 设置Toast提醒
				Toast toast = Toast.makeText(context, getResources()
						.getString(R.string.have_no_load_data),
						Toast.LENGTH_SHORT);
				// 设置Toast位置
				toast.setGravity(Gravity.CENTER,
						toast.getXOffset() / 2, toast.getYOffset() / 2);
				// 显示Toast提醒
				toast.show();
				return;
			}
			// 为ListView添加底部布局
			lv_diet.addFooterView(moreView, null, false);
			if (adapter == null)
				// 将web服务发送来的数据进行适配
				lv_diet.setAdapter(adapter);
			// 设置按钮显示
			moreView.setVisibility(View.VISIBLE);
			// 请求餐点数据
			getData();
		}
	}

	/**
	 * 请求餐点数据的方法
	 */
	private void getData() {
		// The list is cleared so earlier parameters do not pile up; page is read here, so it must
		// already hold the value set by the previous response.
		lists.clear();
		lists.add(new BasicNameValuePair("auth_token", auth_token));
		lists.add(new BasicNameValuePair("order_by",
				"popular_ranking"));
		lists.add(new BasicNameValuePair("page", page + ""));

		// 判断用户认证标识是否为空
		if ("".equals(auth_token)) {
			// 设置Toast提醒
			Toast toast = Toast.makeText(getActivity(), getResources()
					.getString(R.string.login_first), Toast.LENGTH_LONG);
			// 设置Toast位置
			toast.setGravity(Gravity.CENTER,
					toast.getXOffset() / 2, toast.getYOffset() / 2);
			// 显示Toast提醒
			toast.show();
		} else {
			MyTask task = new MyTask();
			// 将目标网址作为参数传递进去
			task.execute(url);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 当滚动时调用
		lastItem = firstVisibleItem + visibleItemCount;
	}

	/**
	 * 在后台获取餐点数据的异步任务
	 */
	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Network failures are reported to the handler as 1 for a timeout and 0 for other I/O
		 * errors, and the method then returns null.
		 */
		protected String doInBackground(String... params) {
			String result = null;
			// 定义，设置和返回有关错误的异常信息
			try {
				// 请求网络返回数据，并将请求的数据转换为字符串
				result = HttpService.toString(HttpService.getEntity(params[0], lists, HttpService.GET));
			} catch (ConnectTimeoutException e) {
				// Caught before IOException because ConnectTimeoutException is one of its
				// subclasses.
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
			return result;
		}

		protected void onPostExecute(String result) {
			// 请求失败时没有可解析的数据
			if (result == null)
				return;
			try {
				System.out.println(result);
				// 根据result的值，转换成json数据
				JSONObject json = new JSONObject(result);
				// 判断返回的json数据中是否有错误，没有错误在进行下一步
				if ("1".equals(json.get("success") + "")) {
					// 将json中data的值在转换成json数据
					JSONObject dataJson = new JSONObject(json.getString("data"));
					//获取has_more的值
					has_more = dataJson.getString("has_more");
					// 如果有数据的话，则将下一页的值赋给page供使用
					if ("true".equals(has_more))
						page = dataJson.getInt("next_page");
					// 根据dataJson的值，取items的值
					JSONArray array = dataJson.getJSONArray("items");
					int length = array.length();
					if (length > 0) {
						// 循环取得服务器发送的数据
						for (int i = 0; i < length; i++) {
							JSONObject jsonObj = (JSONObject) array.opt(i);
							DetailOfDietEntity entity = new DetailOfDietEntity();
							// 利用实体类存储Json数据
							entity.setAvatar(jsonObj.getString("avatar"));
							entity.setId(jsonObj.getInt("id"));
							entity.setName(jsonObj.getString("name"));
							entity.setUrl(jsonObj.getString("url"));
							entity.setCalories(jsonObj.getString("calories"));
							// 将实体类放进集合类中
							entitys.add(entity);
						}
						// count must match the number of list rows for the end-of-list check in
						// onScrollStateChanged to succeed.
						count = entitys.size();
						// 通知界面更新
						handler.sendEmptyMessage(4);
						return;
					}
					// An empty items array sends 400, which only makes the handler remove the
					// footer.
					handler.sendEmptyMessage(400);
				}
			} catch (JSONException e) {
				System.out.println("json解析异常");
				handler.sendEmptyMessage(400);
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}
}
