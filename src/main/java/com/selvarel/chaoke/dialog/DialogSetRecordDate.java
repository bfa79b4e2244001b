/*
 * Presets year, month and day pickers from the "date" extra, or from today when it is absent. The
 * day limit is recomputed whenever the year or month changes, and the three values go back as ints
 * on OK. Focus is blocked on all pickers, so values change only by scrolling.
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
 * 设置记录日期: picks the day a diet record belongs to. Extra in: "date" as yyyy-MM-dd (today when
 * absent). OK returns result code 40 with "year", "month" (1-12) and "day".
 */
public class DialogSetRecordDate extends Activity {

	private NumberPicker year, month, day;
	private Button ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datedialog);
		year = (NumberPicker) findViewById(R.id.year);
		month = (NumberPicker) findViewById(R.id.month_number);
		day = (NumberPicker) findViewById(R.id.day_number);
		ok = (Button) findViewById(R.id.ok);
		Calendar c = Calendar.getInstance();
		int thisYear = c.get(Calendar.YEAR);
		int uyear = thisYear;
		int umonth = c.get(Calendar.MONTH) + 1;
		int uday = c.get(Calendar.DAY_OF_MONTH);
		// Each part must parse as an int; "2024-02-09" and "2024-2-9" both work.
		String date = getIntent().getStringExtra("date");
		if (date != null) {
			String[] s = date.split("-");
			uyear = Integer.parseInt(s[0]);
			umonth = Integer.parseInt(s[1]);
			uday = Integer.parseInt(s[2]);
		}
		// The diary shows only the last seven days, so last year is offered for the first days
		// of January.
		year.setMinValue(thisYear - 1);
		year.setMaxValue(thisYear);
		year.setValue(uyear);
		month.setMinValue(1);
		month.setMaxValue(12);
		month.setValue(umonth);
		day.setMinValue(1);
		// The day's maximum is set before its value so a preset such as the 31st fits when the
		// month has 31 days.
		setMaxDay();
		day.setValue(uday);
		// Blocking descendants keeps each picker's text field from taking focus and opening a
		// keyboard.
		year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		day.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				setMaxDay();
			}
		};
		year.setOnValueChangedListener(listener);
		month.setOnValueChangedListener(listener);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// These are ints, unlike DialogSetDate1's Strings, so the caller must read them
				// with getIntExtra.
				data.putExtra("year", year.getValue());
				data.putExtra("month", month.getValue());
				data.putExtra("day", day.getValue());
				// 40 is the same value as DialogSetDate1.RESULT_DATE.
				setResult(40, data);
				finish();
			}
		});
	}

	/**
	 * Limits the day picker to the length of the chosen month, e.g. 29 for February 2024.
	 */
	private void setMaxDay() {
		Calendar c = Calendar.getInstance();
		// clear() drops today's time fields; the month is shifted to Calendar's 0-based count
		// before the lookup.
		c.clear();
		c.set(year.getValue(), month.getValue() - 1, 1);
		day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
}
