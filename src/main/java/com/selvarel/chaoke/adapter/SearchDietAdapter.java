/*
 * Shows SearchDietEntity hits in a ListView, reusing convertView when one is given. The adapter
 * reads the caller's list directly, so a new search must replace that list's contents and then
 * call notifyDataSetChanged. The detail address stays in the entity for click handlers, which get
 * it through getItem.
 */
package com.selvarel.chaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvarel.chaoke.entity.SearchDietEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;

/**
 * Rows of the search hits: name and calorie text.
 */
public class SearchDietAdapter extends BaseAdapter {
	private TypefaceUtil util;
	private ArrayList<SearchDietEntity> lists;
	private Context context;

	public SearchDietAdapter(ArrayList<SearchDietEntity> lists, Context context) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.search_diet_item, null);
		}
		TextView search_name = (TextView) convertView.findViewById(R.id.search_name);
		TextView search_calories = (TextView) convertView.findViewById(R.id.search_calories);
		search_name.setText(lists.get(position).getName());
		// calories is a String, so this is setText(CharSequence) and the text is shown unchanged.
		search_calories.setText(lists.get(position).getCalories());
		search_name.setTypeface(util.getmFaceKunlun());
		// The calorie text uses a different typeface from the name.
		search_calories.setTypeface(util.getFaceZhang());
		return convertView;
	}
}
