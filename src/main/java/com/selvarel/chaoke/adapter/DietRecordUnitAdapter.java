/*
 * Lists the DietRecordEntity units the caller passes in, showing only each unit's name. unit_id
 * and quantities_per_unit stay in the entity for whoever reads it back through getItem. Every
 * getView inflates a new row.
 */
package com.selvarel.chaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvarel.chaoke.entity.DietRecordEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;

/**
 * 饮食单位列表: the units a food can be recorded in, one name a row.
 */
public class DietRecordUnitAdapter extends BaseAdapter {
	private ArrayList<DietRecordEntity> lists;
	private Context context;
	private TypefaceUtil util;

	public DietRecordUnitAdapter(ArrayList<DietRecordEntity> lists, Context context) {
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
		// The position serves as the id; the String unit_id is not used here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.diet_record_unit_item, null);
		TextView unit_name = (TextView) view.findViewById(R.id.unit_name);
		// getItem returns this same entity, so a click handler can read its quantities_per_unit.
		unit_name.setText(lists.get(position).getUnit_name());
		unit_name.setTypeface(util.getmFaceKunlun());
		return view;
	}
}
