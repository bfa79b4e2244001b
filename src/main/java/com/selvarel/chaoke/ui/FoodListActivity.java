/*
 * Lists every food record returned by FoodDao.queryFoodData in a ListView through the inner
 * FoodAdapter. The adapter keeps the same list object as foodList, so changes made to foodList
 * show up once notifyDataSetChanged is called. Tapping a row opens FoodDetailActivity with that
 * record's id. A long press asks for confirmation, then deletes the record from the database and
 * from the shared list. The header icons open MenuActivity or FoodAddActivity.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.selvarel.chaoke.db.FoodDao;
import com.selvarel.chaoke.entity.FoodItemEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.List;

public class FoodListActivity extends Activity {

	private static final String TAG = "FoodListActivity";

	private ImageView back_btn;
	private ListView food_listview;
	private ImageView addfood_btn;
	private FoodAdapter adapter;
	private FoodDao dao;

	/**
	 * Raw list of FoodItemEntity; it is the same instance FoodAdapter reads from, and both the
	 * click and the delete handlers index into it by row position.
	 */
	private List foodList;

	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private TextView head_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodlist);
		InitView();
	}

	private void InitView() {

		ButtonListener listener = new ButtonListener();
		ListViewOnItemListener item_listener = new ListViewOnItemListener();
		back_btn = (ImageView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(listener);

		dao = new FoodDao(getApplicationContext());
		// Read once per activity instance; the other screens come back here by starting a new
		// instance, which reads the table again.
		foodList = dao.queryFoodData();

		adapter = new FoodAdapter(getApplicationContext(), foodList);
		food_listview = (ListView) findViewById(R.id.food_listview);
		food_listview.setAdapter(adapter);
		food_listview.setOnItemClickListener(item_listener);
		food_listview.setOnItemLongClickListener(LongClicklistener);

		addfood_btn = (ImageView) findViewById(R.id.addfood_btn);
		addfood_btn.setOnClickListener(listener);

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setTypeface(tfutil.getmFaceKunlun());
	}

	/**
	 * 长按点击事件
	 */
	private AdapterView.OnItemLongClickListener LongClicklistener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {

			// Nothing is deleted until the positive button is pressed; the negative button only
			// closes the dialog.
			new AlertDialog.Builder(FoodListActivity.this)
					.setTitle(getResources().getString(R.string.romovefood))
					// 设置对话框标题
					.setMessage(getResources().getString(R.string.yes_or_not_delete))
					// 设置显示的内容
					.setNegativeButton(getResources().getString(R.string.quxiao), new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog, int which) {// 添加取消
						}
					})
					.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {// 添加确定按钮

						public void onClick(
								DialogInterface dialog, int which) {// 确定按钮的响应事件

							// The position comes from the long press; because the adapter shows
							// this same list, it points at the row that was pressed.
							FoodItemEntity item = (FoodItemEntity) foodList.get(position);

							// Deletes by record id in the database first, then removes the same
							// object from the shared list, and notifyDataSetChanged redraws the
							// rows without a new query.
							dao.deleteFoodDataById(item.getId());
							foodList.remove(item);
							adapter.notifyDataSetChanged();
						}
					}).create()// 创建对话框

					.show();// 显示对话框

			// Returning true consumes the long press, so the ordinary item click does not also
			// fire and open the detail screen.
			return true;
		}
	};

	private class FoodAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		/**
		 * Same object as the activity's foodList, not a copy.
		 */
		List<FoodItemEntity> list;

		public FoodAdapter(Context context, List<FoodItemEntity> list) {

			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.list = list;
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

			// The row id is just the position, so the click listener reads the record id from the
			// list item, not from this value.
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			ViewHolder viewHolder = null;

			// A non-null view is a recycled row that was inflated earlier and already carries its
			// ViewHolder as a tag.
			if (view == null) {

				view = inflater.inflate(R.layout.foodlist_item, null);

				viewHolder = new ViewHolder();
				viewHolder.food_head = (ImageView) view.findViewById(R.id.food_head);
				viewHolder.food_name = (TextView) view.findViewById(R.id.food_name);
				viewHolder.kal_kg = (TextView) view.findViewById(R.id.kal_kg);
				viewHolder.arrow = (ImageView) view.findViewById(R.id.arrow);

				// Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Every field is set again on each call, because a recycled row still shows the
			// previous item's picture and text.
			Uri uri = Uri.parse(list.get(i).getHeadImgUrl());
			viewHolder.food_head.setImageURI(uri);

			viewHolder.food_name.setText(list.get(i).getFoodName());

			// Example: kal "120" and kg "0.5" give "120kal/0.5kg", as the detail screen shows it.
			String kal = list.get(i).getFoodKal() + "kal/";
			kal = kal + list.get(i).getFoodKg() + "kg";
			viewHolder.kal_kg.setText(kal);

			viewHolder.arrow.setBackgroundResource(R.drawable.ic_arrow_right);

			return view;
		}
	}

	/**
	 * Caches one row's child views.
	 */
	static class ViewHolder {
		ImageView food_head;
		TextView food_name;
		TextView kal_kg;
		ImageView arrow;
	}

	private class ListViewOnItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position matches the adapter's row because both read the same list.
			FoodItemEntity item = (FoodItemEntity) foodList.get(position);
			int temp_id = item.getId();

			Intent intent = new Intent(FoodListActivity.this, FoodDetailActivity.class);
			intent.putExtra("id", temp_id);
			startActivity(intent);

		}

	}

	private class ButtonListener implements View.OnClickListener {
		Intent intent;

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.back_btn:
					// Back starts MenuActivity as a new screen.
					intent = new Intent(FoodListActivity.this, MenuActivity.class);
					startActivity(intent);
					break;
				case R.id.addfood_btn:
					intent = new Intent(FoodListActivity.this, FoodAddActivity.class);
					startActivity(intent);
					break;
			}
		}

	}
}
