/*
 * Sets up one NumberPicker in one of two modes and converts the chosen value back to an amount on
 * OK. In gram mode it shows 100 gram labels over indices 0 to 99; otherwise it shows plain counts
 * 1 to 99. The ke flag drives both the setup and that conversion, so the two branches must stay in
 * step.
 */
package com.selvarel.chaoke.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.selvarel.trainingbox.ui.R;

/**
 * 设置食物数量: picks how many units were eaten. Extras in: "number" (the current amount) and
 * "ke" when the unit is 克, which offers 10 g steps up to 1000 g instead of 1 to 99 units.
 * OK returns result code 10 with "number"; cancel returns nothing.
 */
public class DialogSetNumber extends Activity {

	private static final int MAX_COUNT = 99;
	private static final int GRAM_STEP = 10;
	private static final int MAX_GRAM = 1000;
	private NumberPicker numberPicker;
	private Button ok, cancel;
	private boolean ke;//单位为克

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setweight);
		numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
		ok = (Button) findViewById(R.id.numberPickerok);
		cancel = (Button) findViewById(R.id.numberPickercanle);
		Intent intent = getIntent();
		int number = intent.getIntExtra("number", 1);
		// Gram mode is on only when the extra equals the string "ke"; a missing extra means
		// counts.
		ke = "ke".equals(intent.getStringExtra("ke"));
		if (ke) {
			// 1000 / 10 gives 100 labels, "10" to "1000"; label i stands for (i + 1) * 10 g.
			String[] values = new String[MAX_GRAM / GRAM_STEP];
			for (int i = 0; i < values.length; i++) {
				values[i] = (i + 1) * GRAM_STEP + "";
			}
			numberPicker.setMinValue(0);
			numberPicker.setMaxValue(values.length - 1);
			numberPicker.setDisplayedValues(values);
			// The nearest step to the current amount, e.g. 1 g shows 10 g and 254 g shows 250 g.
			int index = Math.round(number / (float) GRAM_STEP) - 1;
			// Out-of-range amounts go to the ends: 0 g gives index -1 and shows 10, and 5000 g
			// gives 499 and shows 1000.
			numberPicker.setValue(Math.max(0, Math.min(values.length - 1, index)));
		} else {
			numberPicker.setMinValue(1);
			numberPicker.setMaxValue(MAX_COUNT);
			// Counts are clamped the same way, e.g. 150 shows 99 and 0 shows 1.
			numberPicker.setValue(Math.max(1, Math.min(MAX_COUNT, number)));
		}
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				int value = numberPicker.getValue();
				// Index 24 in gram mode returns 250; in count mode the picker value is the count
				// itself.
				data.putExtra("number", ke ? (value + 1) * GRAM_STEP : value);
				setResult(10, data);
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
				finish();
			}
		});
	}
}
