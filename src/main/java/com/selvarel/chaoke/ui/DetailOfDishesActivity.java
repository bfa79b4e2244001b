/*
 * Keeps the food detail's loading and add flow but uses the dishes layout. It shows "nutrition"
 * and puts "practice" where the food shows its description.
 */
package com.selvarel.chaoke.ui;

import android.widget.TextView;

import com.selvarel.trainingbox.ui.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dish of the catalogue: the food detail with the dish's facts, its nutrition and how it is
 * cooked.
 */
public class DetailOfDishesActivity extends DetailOfDietActivity {

	@Override
	protected int getLayout() {
		return R.layout.detail_of_dishes;
	}

	/**
	 * No eat-function view is filled here, so the dishes layout need not contain one.
	 */
	@Override
	protected void setFacts(JSONObject data) throws JSONException {
		((TextView) findViewById(R.id.detail_nutrition)).setText(data.getString("nutrition"));
		((TextView) findViewById(R.id.detail_description)).setText(data.getString("practice"));
	}
}
