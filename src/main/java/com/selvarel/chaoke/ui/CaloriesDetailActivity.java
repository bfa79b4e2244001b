/*
 * Reuses the inherited fullness list, returning "calories" from getOrder.
 */
package com.selvarel.chaoke.ui;

/**
 * The fullness list ordered by calories instead.
 */
public class CaloriesDetailActivity extends FullnessDetailActivity {

	@Override
	protected String getOrder() {
		return "calories";
	}
}
