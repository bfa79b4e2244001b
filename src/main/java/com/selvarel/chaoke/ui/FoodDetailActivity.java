/*
 * Shows one food record, picked by the int extra "id" from the launching intent. InitView looks
 * the record up through FoodDao and copies its fields into string fields. A worker thread then
 * posts a message with arg1 1 to mhandler, which fills the image and text views on the main
 * thread. The back icon opens the list screen and the pen icon opens the edit screen for the same
 * id.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarel.chaoke.db.FoodDao;
import com.selvarel.chaoke.entity.FoodItemEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

public class FoodDetailActivity extends Activity {

	private static final String TAG = "FoodDetailActivity";

	private ImageView back_btn;
	private ImageView pen_update;
	private ImageView food_head;
	private TextView food_name;
	private TextView kal_kg;
	private TextView food_detail;

	String food_head_url;
	String food_name_str;
	String food_kal_str;
	String food_kg_str;
	String food_detail_str;

	FoodDao dao;
	FoodItemEntity food;
	int id;

	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private TextView head_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fooddetail);

		InitView();
	}

	private void InitView() {

		ButtonListener listener = new ButtonListener();
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(listener);

		food_head = (ImageView) findViewById(R.id.food_head);
		food_name = (TextView) findViewById(R.id.food_name);
		kal_kg = (TextView) findViewById(R.id.kal_kg);
		food_detail = (TextView) findViewById(R.id.food_detail);

		pen_update = (ImageView) findViewById(R.id.pen_update);
		pen_update.setOnClickListener(listener);

		// 拿到id
		Intent intent = getIntent();
		// The launching intent must carry extras with an int "id"; FoodListActivity puts the
		// tapped record's getId() there.
		id = intent.getExtras().getInt("id");

		// 通过id查询到实体类
		dao = new FoodDao(getApplicationContext());
		// The DAO lookup takes the id as a string, so id 7 is passed as "7".
		food = dao.findFoodData(id + "");

		// These copies are what mhandler reads later, after the worker thread's message arrives.
		food_head_url = food.getHeadImgUrl();
		food_name_str = food.getFoodName();
		food_kal_str = food.getFoodKal();
		food_kg_str = food.getFoodKg();
		food_detail_str = food.getFoodDetail();

		// 发送处理
		new Thread() {

			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.arg1 = 1;// 成功
				mhandler.sendMessage(msg);
			}
		}.start();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setTypeface(tfutil.getmFaceKunlun());
	}

	/**
	 * Built as a field initializer, so the handler is tied to the main thread's looper, and the
	 * views can be touched here even though the message comes from another thread. Only arg1 1
	 * does anything.
	 */
	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.arg1) {

				case 1:
					Uri uri = Uri.parse(food_head_url);
					food_head.setImageURI(uri);
					food_name.setText(food_name_str);
					// Example: kal "300" and kg "1" give "300kal/1kg".
					String kal = food_kal_str + "kal/";
					kal = kal + food_kg_str + "kg";
					kal_kg.setText(kal);
					food_detail.setText(food_detail_str);
					break;
			}
		}

	};

	private class ButtonListener implements View.OnClickListener {
		Intent intent;

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.back_btn:
					// Starts a new list screen instead of finishing this one, so the list is read
					// again from the database.
					intent = new Intent(FoodDetailActivity.this, FoodListActivity.class);
					startActivity(intent);
					break;
				case R.id.pen_update:
					intent = new Intent(FoodDetailActivity.this, FoodUpdateDataActivity.class);
					// Passes the same id on, so the edit screen loads this same record.
					intent.putExtra("id", id);
					startActivity(intent);
					break;
			}
		}

	}
}
