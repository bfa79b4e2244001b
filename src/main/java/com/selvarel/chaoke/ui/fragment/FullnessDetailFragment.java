/*
 * Fragment that lists diet or dish entries ordered by fullness from a list URL given at
 * construction. onCreate starts a worker thread that GETs the URL with auth_token,
 * order_by=fullness and page=1, then parses data.items into DetailOfDietEntity objects and posts
 * message 4. onCreateView wires the list and its click listener first, and the handler later
 * replaces both with an adapter over the parsed items. Both listeners route through setItem, which
 * picks DetailOfDietActivity or DetailOfDishesActivity by action and passes the entry's url, the
 * token and addValue.
 */
package com.selvarel.chaoke.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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
public class FullnessDetailFragment extends Fragment {

	private Context context;

	private int mCurCheckPosition = 0;
	private int mShownCheckPosition = -1;
	private DetailOfDietAdapter adapter;
	private Map<String, SoftReference<Bitmap>> caches;
	private ListView lv_diet;
	private ArrayList<DetailOfDietEntity> entitys;
	private ArrayList<BasicNameValuePair> lists;
	private String auth_token;
	/**
	 * The page is copied into the parameter list at construction, so changing this field later
	 * does not alter the request.
	 */
	private int page = 1;
	private String url;
	private String action;
	private String addValue;
	/**
	 * Holds the Intent last built by setItem; each click overwrites it.
	 */
	private Intent intent = null;
	/**
	 * Arguments: a token sent with the request, the list URL, an action that picks the detail
	 * screen, and a value passed through as the "add" extra.
	 */
	public FullnessDetailFragment(String auth_token, String url, String action, String addValue){
		this.addValue = addValue ;
		this.action = action ;
		this.url = url;
		this.auth_token = auth_token;
		this.lists = new ArrayList<BasicNameValuePair>();
		lists.add(new BasicNameValuePair("auth_token", this.auth_token));
		lists.add(new BasicNameValuePair("order_by", "fullness"));
		lists.add(new BasicNameValuePair("page", page + ""));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On restore only the two positions are read back; context and caches are assigned only on
		// a fresh start.
		if (savedInstanceState != null) {

			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			mShownCheckPosition = savedInstanceState.getInt("shownChoice", -1);
		} else {
			context = getActivity();
			caches = new HashMap<String, SoftReference<Bitmap>>();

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
		View v = inflater.inflate(R.layout.popular_detail_of_diet, container, false);
		lv_diet = (ListView) v.findViewById(R.id.lv_diet_popular);
		// adapter holds whatever the handler last built, or null, in which case the list shows
		// nothing until message 4 installs the parsed data.
		lv_diet.setAdapter(adapter);
		lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setItem(position);
			}
		});
		return v;
	}
	
	/**
	 * Shared by both click listeners. position must fall inside entitys, which holds because the
	 * adapter is built from that same list.
	 */
	private void setItem(int position){
		if("diet".equals(action)){
			intent = new Intent(context,
					DetailOfDietActivity.class);
		}else{
			intent = new Intent(context,
					DetailOfDishesActivity.class);
		}
		intent.putExtra("url", entitys.get(position).getUrl());
		intent.putExtra("auth_token", auth_token);
		intent.putExtra("add", addValue);
		startActivity(intent);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only code 4 (items parsed) is handled; the 1 and 0 codes posted for timeout and
			// other I/O failure fall to default and change nothing.
			switch (msg.what) {
			case 4:
				// The adapter is rebuilt on the main thread from the list the worker filled, and
				// the listener is set again so clicks still reach setItem.
				lv_diet.setAdapter(adapter = new DetailOfDietAdapter(entitys, context, null, null));
				lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						setItem(position);
					}
				});
				break;

			default:
				break;
			}
		};
	};

	/**
	 * The thread is created with the fragment but started only in onCreate; a Thread can run once,
	 * so there is one fetch per fragment instance.
	 */
	private Thread thread = new Thread(new Runnable() {

		@Override
		public void run() {

			try {
				// An empty token skips the request, and no message is sent.
				if (!"".equals(auth_token)) {
					String result = HttpService.toString(HttpService.getEntity(
							url, lists, HttpService.GET));
					try {
						System.out.println(result);
						JSONObject jsonObject = new JSONObject(result);
						// success is compared as text, so both a numeric 1 and the string "1"
						// pass; for example {"success":1} gives "1".
						if ("1".equals(jsonObject.get("success") + "")) {
							// data is read as a string and parsed again, so it may arrive as an
							// object or as its string form.
							JSONObject json_data = new JSONObject(
									jsonObject.getString("data"));
							JSONArray json_array = json_data
									.getJSONArray("items");
							int n = json_array.length();
							// An empty items array sends no message and leaves entitys unset.
							if (n > 0) {
								entitys = new ArrayList<DetailOfDietEntity>();
								for (int i = 0; i < n; i++) {
									JSONObject jsonObject2 = (JSONObject) json_array
											.opt(i);
									DetailOfDietEntity entity = new DetailOfDietEntity();
									entity.setAvatar(jsonObject2
											.getString("avatar"));
									entity.setId(jsonObject2.getInt("id"));
									entity.setName(jsonObject2.getString("name"));
									entity.setUrl(jsonObject2.getString("url"));
									entity.setCalories(jsonObject2
											.getString("calories"));
									entitys.add(entity);
								}

								// Posted only after every item is parsed; if any item lacks a
								// field, a JSONException is thrown and nothing is shown.
								handler.sendEmptyMessage(4);
							}
						}

					} catch (JSONException e) {
						System.out.println("json解析异常");

					}

				}
			} catch (ConnectTimeoutException e) {
				// ConnectTimeoutException is an IOException, so it has to be caught first to post
				// the separate code 1.
				handler.sendEmptyMessage(1);
			} catch (IOException e) {
				handler.sendEmptyMessage(0);
			}

		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fetch begins as soon as the fragment is created, before its view exists.
		thread.start();
	}

}
