/*
 * Feeds a ListView straight from the caller's list: getCount, getItem and getView read it on every
 * call, so the caller must call notifyDataSetChanged after changing it. Every getView inflates a
 * new row and fills its three TextViews from one DietRecordItemEntity.
 */
package com.selvarel.chaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvarel.chaoke.entity.DietRecordItemEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;

/**
 * 饮食记录列表: one meal's diary rows, each with the food's name, amount with unit and calories.
 */
public class DietRecordAdapter extends BaseAdapter {
	private ArrayList<DietRecordItemEntity> lists;
	private Context context;
	private TypefaceUtil util;

	public DietRecordAdapter(ArrayList<DietRecordItemEntity> lists, Context context) {
		this.lists = lists;
		this.context = context;
		util = new TypefaceUtil(context);
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The record's own id is used rather than the position, so the id stays with the entry
		// when rows shift.
		return lists.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.diet_record_item, null);
		TextView record_food_name = (TextView) view.findViewById(R.id.record_food_name);
		TextView record_food_num_and_unit = (TextView) view.findViewById(R.id.record_food_num_and_unit);
		TextView record_food_calories = (TextView) view.findViewById(R.id.record_food_calories);
		DietRecordItemEntity entity = lists.get(position);
		record_food_name.setText(entity.getFood_name());
		// Amount and unit are joined with no separator, e.g. food_num "200" and unit "g" show
		// "200g".
		record_food_num_and_unit.setText(entity.getFood_num() + entity.getUnit());
		record_food_calories.setText(entity.getCalories());
		// Name and amount share one typeface; the calorie figure gets the other.
		record_food_name.setTypeface(util.getmFaceKunlun());
		record_food_num_and_unit.setTypeface(util.getmFaceKunlun());
		record_food_calories.setTypeface(util.getFaceZhang());
		return view;
	}
}
