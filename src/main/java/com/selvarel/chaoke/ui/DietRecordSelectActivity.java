/*
 * Shows the stored foods from FoodDao in a list where tapping a row or its check icon selects it,
 * and keeps the choice in the static foodtemp so it outlives this screen. FoodAdapter.setChecked
 * is the one place that changes the selection: it toggles the tapped item and unmarks all others.
 * When a new food is picked it also resets AddPkActivity's static photo and calorie values. The
 * confirm button opens AddPkActivity only while foodtemp is set and otherwise shows a hint; the
 * back button clears foodtemp before opening AddPkActivity.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.db.FoodDao;
import com.selvarel.chaoke.entity.FoodItemEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.List;

@SuppressLint("NewApi")
public class DietRecordSelectActivity extends Activity {

	private static final String TAG = "DietRecordSelectActivity";

	private ImageView addfood_btn, back_btn;

	private TextView addfood_text,head_title_text;

	// 食物列表
	List foodList;

	// 列表
	private ListView food_listview;

	// 食物列表适配器
	private FoodAdapter adapter;
	
	/**
	 * The chosen food, or null when nothing is selected; setChecked and the back button write it,
	 * and the confirm button reads it.
	 */
	public static FoodItemEntity foodtemp;

	FoodDao dao;
	// 字体设置
	private TypefaceUtil tfutil = new TypefaceUtil(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dietrecordselect);
		
		InitView();
	}

	private void InitView() {

		ButtonListener listener = new ButtonListener();

		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(listener);

		addfood_btn = (ImageView) findViewById(R.id.addfood_btn);
		addfood_btn.setOnClickListener(listener);
	// 数据库操作实例
		dao = new FoodDao(getApplicationContext());
		// The list is loaded once here; nothing in this class reloads it later.
		foodList = dao.queryFoodData();
		adapter = new FoodAdapter(this, foodList);

		food_listview = (ListView) findViewById(R.id.food_listview);
		food_listview.setAdapter(adapter);

		food_listview.setOnItemClickListener(item_click);
		
		// 设置字体
		head_title_text = (TextView) findViewById(R.id.head_title_text);
		head_title_text.setTypeface(tfutil.getmFaceKunlun());
		addfood_text = (TextView) findViewById(R.id.addfood_text);
		addfood_text.setTypeface(tfutil.getmFaceKunlun());

	}

	private class ButtonListener implements View.OnClickListener {

		Intent intent;

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.back_btn:
				// Leaving without confirming discards the selection before AddPkActivity opens.
				foodtemp = null;
				intent = new Intent(DietRecordSelectActivity.this, AddPkActivity.class);
				startActivity(intent);
				break;
			case R.id.addfood_btn:
				// Confirming requires a selection; with none, a toast asks the user to choose one
				// and nothing opens.
				if(foodtemp!=null){
				intent = new Intent(DietRecordSelectActivity.this, AddPkActivity.class);
				startActivity(intent);
				}else{
					Toast.makeText(DietRecordSelectActivity.this, getResources().getString(R.string.choose_data), Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}

	};

	/***
	 * 点击事件
	 */
	private AdapterView.OnItemClickListener item_click = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			adapter.setChecked(position);
			adapter.notifyDataSetChanged();

		}

	};

	private class FoodAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater inflater;
		List<FoodItemEntity> list;
		private Context context;

		public FoodAdapter(Context context, List<FoodItemEntity> list) {
			inflater = LayoutInflater.from(context);
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Walks every row: the tapped one flips its select flag and every other row is unmarked,
		 * so after the call at most one item is marked. Example with three rows and row 1 marked:
		 * tapping row 1 unmarks it and sets foodtemp to null; tapping row 2 marks it, unmarks row
		 * 1 and makes foodtemp row 2's entity.
		 */
		public void setChecked(int position) {

			for (int i = 0; i < list.size(); i++) {
				if (position == i) {
					if (list.get(i).isSelect()) {
						list.get(i).setSelect(false);
						foodtemp = null;
					} else {
						
						list.get(i).setSelect(true);
						foodtemp = list.get(i);
						//同时要清空AddPkActivity中的值
						AddPkActivity.AddPK_photo=null;
						AddPkActivity.temp_kal="";
					}
					
				} else {
					list.get(i).setSelect(false);
				}
			}
			notifyDataSetChanged();

		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {

			ViewHolder viewHolder;

			// A recycled row reuses the ViewHolder from its tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (view == null) {

				view = inflater.inflate(R.layout.dietrecordselect_item, null);
				viewHolder = new ViewHolder();

				viewHolder.food_head = (ImageView) view
						.findViewById(R.id.food_head);
				viewHolder.food_name = (TextView) view
						.findViewById(R.id.food_name);
				viewHolder.kal_kg = (TextView) view.findViewById(R.id.kal_kg);
				viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);
				viewHolder.all_layout = (RelativeLayout) view
						.findViewById(R.id.all_layout);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			FoodItemEntity food = list.get(position);

			if (food != null) {
				// The icon is reset on every bind, because a recycled row still shows the icon of
				// the item it held before.
				if (food.isSelect()) {
					viewHolder.arrow
							.setBackgroundResource(R.drawable.sendyes);
				} else {
					viewHolder.arrow
							.setBackgroundResource(R.drawable.square);
				}
			}

			// The listener reads the arrow's id only at click time, and that id is set to the row
			// position just below, so tapping the icon acts like tapping the row.
			viewHolder.arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setChecked(v.getId());
				}
			});

			viewHolder.arrow.setId(position);


			Uri uri = Uri.parse(list.get(position).getHeadImgUrl());
			
			viewHolder.food_head.setImageURI(uri);
			viewHolder.food_name.setText(list.get(position).getFoodName());
			// Shown as "<kal>kal/<kg>kg", e.g. kal "120" and kg "0.1" give "120kal/0.1kg".
			viewHolder.kal_kg.setText(list.get(position).getFoodKal() + "kal"
					+ "/" + list.get(position).getFoodKg() + "kg");

			return view;
		}

		@Override
		public void onClick(View v) {

			if (v instanceof ImageView) {
				setChecked(v.getId());
			}

		}

	}

	/**
	 * Caches one row's child views so getView can rebind them without searching the layout again.
	 */
	static class ViewHolder {
		RelativeLayout all_layout;
		ImageView food_head, arrow;
		TextView food_name, kal_kg;
	}

}
