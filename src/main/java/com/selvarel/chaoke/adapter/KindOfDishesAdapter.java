/*
 * Shows KindOfDishesEntity rows in a ListView, inflating a row only when convertView is null and
 * refilling it otherwise. getCount and getItem read the caller's list directly, so the caller must
 * call notifyDataSetChanged after changing it.
 */
package com.selvarel.chaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvarel.chaoke.entity.KindOfDishesEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;

/**
 * Rows of the cuisines: name and number of dishes.
 */
public class KindOfDishesAdapter extends BaseAdapter {
	private TypefaceUtil util;
	private ArrayList<KindOfDishesEntity> lists;
	private Context context;

	public KindOfDishesAdapter(ArrayList<KindOfDishesEntity> lists, Context context) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.kinds_of_dishes_fragment_item, null);
		}
		TextView dishes_name = (TextView) convertView.findViewById(R.id.dishes_name);
		// totals is an int and is concatenated into text, e.g. "Sichuan" and 24 give "Sichuan
		// (24)"; passed alone to setText it would be taken as a resource id.
		dishes_name.setText(lists.get(position).getName() + " ("
				+ lists.get(position).getTotals() + ")");
		dishes_name.setTypeface(util.getmFaceKunlun());
		return convertView;
	}
}
