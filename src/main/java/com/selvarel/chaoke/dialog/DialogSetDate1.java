/*
 * Shows three NumberPickers preset from the caller's date and returns the choice through
 * setResult. The day picker's maximum is recomputed whenever the year or month changes, and
 * setMaxValue pulls a larger day down. For example, March 31 moved to February 2023 becomes the
 * 28th. Changing the day alone needs no recomputation.
 */
package com.selvarel.chaoke.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import com.selvarel.trainingbox.ui.R;

import java.util.Calendar;

/**
 * 选择日期: starts at the "date" extra ("y-M-d") and returns result code 40 with the chosen
 * "year", "month" (1-12) and "day" as strings.
 */
public class DialogSetDate1 extends Activity {
	public static final int RESULT_DATE = 40;

	private NumberPicker yearPicker, monthPicker, dayPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setdate);
		yearPicker = (NumberPicker) findViewById(R.id.year);
		monthPicker = (NumberPicker) findViewById(R.id.month);
		dayPicker = (NumberPicker) findViewById(R.id.day);

		// The caller must pass "date"; without it getStringExtra returns null and split throws.
		// Each part must parse as an int, e.g. "2023-7-5".
		String[] parts = getIntent().getStringExtra("date").split("-");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		// The range is widened to include the given year, e.g. 1965 gives 1965 to 2100, so
		// setValue always lands inside it.
		yearPicker.setMinValue(Math.min(year, 1970));
		yearPicker.setMaxValue(Math.max(year, 2100));
		yearPicker.setValue(year);
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(month);
		dayPicker.setMinValue(1);
		// The day's maximum is set before its value so a day such as the 31st is accepted in a
		// 31-day month.
		setDayRange();
		dayPicker.setValue(day);

		NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				setDayRange();
			}
		};
		yearPicker.setOnValueChangedListener(changed);
		monthPicker.setOnValueChangedListener(changed);

		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Values go back as Strings, unlike DialogSetRecordDate, which returns ints under
				// the same keys.
				data.putExtra("year", String.valueOf(yearPicker.getValue()));
				data.putExtra("month", String.valueOf(monthPicker.getValue()));
				data.putExtra("day", String.valueOf(dayPicker.getValue()));
				setResult(RESULT_DATE, data);
				finish();
			}
		});
	}

	/**
	 * Limits the day to the length of the chosen month.
	 */
	private void setDayRange() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() drops the current time fields, and the month moves to Calendar's 0-based count.
		// Picker month 2 becomes 1, February, so getActualMaximum gives 28 in 2023.
		c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
		dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}
