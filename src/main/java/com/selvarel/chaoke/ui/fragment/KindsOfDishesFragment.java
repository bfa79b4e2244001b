/*
 * Fetches cuisine groups from the server on a background thread and shows them in two side-by-side
 * lists. The thread, started in onCreate, runs only when auth_token is non-empty, parses the
 * "data" array and splits it by index between entitys and entitys2. It then sends message 4 to the
 * handler, which does all view work on the main thread. The handler first hides the loading layout
 * that onCreateView inflated. For message 4 it then fills both lists and wires clicks that open
 * the chosen group with its url and name, the token, action "dishes" and the add flag.
 */
package com.selvarel.chaoke.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvarel.chaoke.adapter.KindOfDishesAdapter;
import com.selvarel.chaoke.entity.KindOfDishesEntity;
import com.selvarel.chaoke.ui.KindsOfDietActivityGroup;
import com.selvarel.chaoke.ui.KindsOfDietFragmentActivity;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.chaoke.utils.Utility;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class KindsOfDishesFragment extends Fragment {
	/**
	 * Both positions are only written to and read back from the instance-state bundle under
	 * "curChoice" and "shownChoice"; nothing else in the class reads them.
	 */
	private int mCurCheckPosition = 0;
	private int mShownCheckPosition = -1;// 保存的内容状态
	private ListView lv_dishes;// 建立ListView实例
	private ListView lv_dishes2;// 建立ListView实例
	/**
	 * Filled once in the constructor with only the auth_token pair and reused unchanged as the
	 * query parameters of the single request.
	 */
	private ArrayList<BasicNameValuePair> lists;// 建立网络请求参数集合类
	private String addValue;// 是添加种类还是菜系种类
	private String auth_token;// 用户认证标识
	private LinearLayout ly_kinds_of_dishes;// 建立界面布局
	private ArrayList<KindOfDishesEntity> entitys;// 建立KindOfDishesEntity的集合类
	private ArrayList<KindOfDishesEntity> entitys2;// 建立KindOfDishesEntity的集合类
	private Context context;// 建立上下文实例

	/**
	 * Arguments come through a constructor rather than a Bundle, which is why the class suppresses
	 * the ValidFragment lint check; the parameter list is built here so it is ready before
	 * onCreate starts the thread.
	 */
	public KindsOfDishesFragment(String auth_token, String addValue) {
		this.addValue = addValue;
		this.auth_token = auth_token;
		lists = new ArrayList<BasicNameValuePair>();
		lists.add(new BasicNameValuePair("auth_token", this.auth_token));
	}

	/**
	 * 处理网络请求结果并更新界面
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// Runs for every message, so error codes 0, 1 and 400, which have no case of their
			// own, still hide the loading layout.
			ly_kinds_of_dishes.setVisibility(LinearLayout.GONE);
			switch (msg.what) {
			case 4:
				// 左边餐点
				KindOfDishesAdapter adapter = new KindOfDishesAdapter(entitys,
						context);
				System.out.println(entitys.size() + "entitys");
				Utility util = new Utility();
				lv_dishes.setAdapter(adapter);
				// 动态计算ListView高度
				util.setListViewHeightBasedOnChildren(lv_dishes);
				lv_dishes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Left-column clicks open KindsOfDietFragmentActivity while right-column
						// clicks open KindsOfDietActivityGroup; both send the same extras, and
						// position indexes that column's own list.
						Intent intent = new Intent(context,
								KindsOfDietFragmentActivity.class);
						intent.putExtra("url", entitys.get(position).getUrl());
						intent.putExtra("auth_token", auth_token);
						intent.putExtra("name", entitys.get(position).getName());
						intent.putExtra("action", "dishes");
						intent.putExtra("add", addValue);
						startActivity(intent);
					}
				});
				
				// 右边餐点
				KindOfDishesAdapter adapter2 = new KindOfDishesAdapter(entitys2,
						context);
				Utility util2 = new Utility();
				lv_dishes2.setAdapter(adapter2);
				// 动态计算ListView高度
				util2.setListViewHeightBasedOnChildren(lv_dishes2);
				lv_dishes2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(context, KindsOfDietActivityGroup.class);
						intent.putExtra("url", entitys2.get(position).getUrl());
						intent.putExtra("auth_token", auth_token);
						intent.putExtra("name", entitys2.get(position).getName());
						intent.putExtra("action", "dishes");
						intent.putExtra("add", addValue);
						startActivity(intent);
					}
				});				
				break;
			}
		}
	};
	
	/**
	 * 获取网络数据
	 */
	private Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// 判断用户认证标识是否为空
				if (!("".equals(auth_token))) {
					// 请求目标网址
					String targetUrl = "https://www.foodservice.example/api/foods/cuisines/groups";
					// 请求网络返回数据，并将请求的数据转换为字符串
					String result = HttpService.toString(HttpService.getEntity(targetUrl,
							lists, HttpService.GET));
					// 定义，设置和返回有关错误的异常信息
					try {
						// 根据result的值，转换成json数据
						JSONObject json = new JSONObject(result);
						// 判断返回的json数据中是否有错误，没有错误在进行下一步
						if ("1".equals(json.get("success") + "")) {
							JSONArray array = json.getJSONArray("data");
							int n = array.length();
							if (n > 0) {
								// The lists are only created when the array has items, so an empty
								// array sends no message and leaves the loader showing.
								entitys = new ArrayList<KindOfDishesEntity>();
								entitys2 = new ArrayList<KindOfDishesEntity>();
								for (int i = 0; i < n; i++) {
									JSONObject jsonObj = (JSONObject) array
											.opt(i);
									KindOfDishesEntity entity = new KindOfDishesEntity();

									// 将菜系的数据存放到实体类中
									entity.setId(jsonObj.getInt("id"));
									entity.setName(jsonObj.getString("name"));
									entity.setUrl(jsonObj.getString("url"));
									entity.setVersion(jsonObj
											.getString("version"));
									entity.setTotals(jsonObj.getInt("totals"));

									// Even indices go left and odd ones right: with five items, 0,
									// 2 and 4 go to entitys and 1 and 3 to entitys2, so the left
									// column is one longer when the count is odd.
									if(i % 2 == 0)
										entitys.add(entity);// 将实体类放进集合类中
									else
										entitys2.add(entity);// 将实体类放进集合类中
								}
								// Sent only after both lists are complete, because the handler
								// reads them as soon as it runs.
								handler.sendEmptyMessage(4);
							}
						}
					} catch (JSONException e) {
						System.out.println("json解析异常");
						handler.sendEmptyMessage(400);
					}
				}
			} catch (ConnectTimeoutException e) {
				// ConnectTimeoutException is a subclass of IOException, so it has to be caught
				// first to get its own code 1.
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}
		}
	});

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 判断状态是否异常
		if (savedInstanceState != null) {
			// 状态异常时保存原有状态
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			mShownCheckPosition = savedInstanceState.getInt("shownChoice", -1);
		} else { // 状态未发生异常时，执行以下代码
			// 获取上下文
			context = getActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", mCurCheckPosition);
		outState.putInt("shownChoice", mShownCheckPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.kinds_of_dishes_fragment, container,
				false);
		// 根据View实例来获取由id标识的ListView组件
		lv_dishes = (ListView) v.findViewById(R.id.lv_dishes);
		lv_dishes2 = (ListView) v.findViewById(R.id.lv_dishes2);
		ly_kinds_of_dishes = (LinearLayout) v
				.findViewById(R.id.ly_kinds_of_dishes);
		// The loading layout goes into ly_kinds_of_dishes and stays visible until the first
		// handler message hides it.
		getActivity().getLayoutInflater().inflate(R.layout.loadsing,
				ly_kinds_of_dishes);
		ly_kinds_of_dishes.setVisibility(LinearLayout.VISIBLE);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 调用线程发送请求，获取服务器数据
		thread.start();
	}
}
