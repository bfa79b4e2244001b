/*
 * Fragment that lists food groups from a fixed endpoint and opens a group screen on click.
 * onCreateView puts a loading layout into ly_kinds_of_diet and shows it. onCreate starts a worker
 * thread that GETs the groups with the auth token, parses the data array into KindOfDietEntity
 * objects and posts message 4, or 400 when the reply is unsuccessful, empty or malformed. The
 * handler hides the loader for any message; only on 4 does it build the adapter, sharing the
 * bitmap cache, and wire clicks that start KindsOfDietActivityGroup.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selvarel.chaoke.adapter.KindOfDietAdapter;
import com.selvarel.chaoke.entity.KindOfDietEntity;
import com.selvarel.chaoke.ui.KindsOfDietActivityGroup;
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
public class KindsOfDietFragment extends Fragment {

	private Context context;
	private int mCurCheckPosition = 0;
	private int mShownCheckPosition = -1;
	private ArrayList<KindOfDietEntity> entitys;
	private ListView lv_diet;
	private ArrayList<BasicNameValuePair> lists;
	private String auth_token;
	private LinearLayout ly_kinds_of_diet;
	private Map<String ,SoftReference<Bitmap>> caches;
	private String addValue ;
	/**
	 * The token is the only request parameter; there is no ordering or paging for the group list.
	 */
	public KindsOfDietFragment(String auth_token, String addValue){
		this.addValue = addValue ;
		this.auth_token = auth_token ;
		this.lists = new ArrayList<BasicNameValuePair>();
		this.lists.add(new BasicNameValuePair("auth_token", this.auth_token));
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
		View v = inflater.inflate(R.layout.kinds_of_diet_fragment, container, false);
		lv_diet = (ListView) v.findViewById(R.id.lv_diet);
		ly_kinds_of_diet = (LinearLayout) v.findViewById(R.id.ly_kinds_of_diet);
		// The loading layout is inflated into the container, which stays visible until the handler
		// gets its first message.
		getActivity().getLayoutInflater().inflate(R.layout.loadsing, ly_kinds_of_diet);
		
		ly_kinds_of_diet.setVisibility(View.VISIBLE);
		
		return v;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The loader is hidden before the switch, so every code, including 0, 1 and 400,
			// removes it even when the list stays empty.
			ly_kinds_of_diet.setVisibility(View.GONE);
			switch (msg.what) {
			case 4:
				// The adapter receives caches, the map of soft-referenced bitmaps created in
				// onActivityCreated.
				KindOfDietAdapter adapter = new KindOfDietAdapter(entitys,context,caches);
				lv_diet.setAdapter(adapter);
				lv_diet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The group screen gets the group's url and name, the token, a fixed
						// action of "diet" and the add value.
						final Intent intent = new Intent(context,
								KindsOfDietActivityGroup.class);
						intent.putExtra("url", entitys.get(position).getUrl());
						intent.putExtra("auth_token", auth_token);
						intent.putExtra("name", entitys.get(position).getName());
						intent.putExtra("action", "diet");
						intent.putExtra("add", addValue);
						startActivity(intent);
						
						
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
				// An empty token skips the request, sends no message, and leaves the loader
				// showing.
				if (!"".equals(auth_token)) {
					String result = HttpService.toString(HttpService.getEntity(
							"https://www.foodapp.example/api/foods/groups", lists,
							HttpService.GET));
					try {
						JSONObject jsonObject = new JSONObject(result);
						// success is compared as text, so both a numeric 1 and the string "1"
						// pass.
						if ("1".equals(jsonObject.get("success") + "")) {
							JSONArray json_array = jsonObject
									.getJSONArray("data");
							int n = json_array.length();
							if (n > 0) {
								entitys = new ArrayList<KindOfDietEntity>();
								for (int i = 0; i < n; i++) {
									JSONObject jsonObject2 = (JSONObject) json_array
											.opt(i);
									KindOfDietEntity entity = new KindOfDietEntity();
									entity.setAvatar(jsonObject2
											.getString("avatar"));
									entity.setId(jsonObject2.getInt("id"));
									entity.setName(jsonObject2.getString("name"));
									entity.setUrl(jsonObject2.getString("url"));
									entity.setVersion(jsonObject2
											.getString("version"));
									entity.setTotals(jsonObject2
											.getString("totals"));
									
									entitys.add(entity);
								}

								handler.sendEmptyMessage(4);
								// Returning here skips the 400 below, so 400 is sent only for a
								// success value other than "1" or an empty data array.
								return;
							}

						}
						handler.sendEmptyMessage(400);

					} catch (JSONException e) {
						System.out.println("json解析异常");
						// A parse failure, including a missing field in any item, also posts 400
						// so the loader is hidden.
						handler.sendEmptyMessage(400);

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
		thread.start();
	}

}
