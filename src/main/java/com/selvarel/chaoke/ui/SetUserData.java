/*
 * Edits the profile. onCreate loads saved values into the fields. onClick closes the screen, opens
 * a date picker seeded from birthday, or saves. save requires weight, height and target to be
 * positive numbers and the birthday to give an age of 0 or more. It then writes every key in one
 * commit and closes. The birthday field is shared between the picker and save, and getAge reads it
 * by fixed character positions.
 */
package com.selvarel.chaoke.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 个人资料: weight, height, target weight, birthday and sex, kept in the "chaoke" preferences where
 * the scale, rope, dumbbell screens and the Bluetooth service read them: user_weight, user_height,
 * target_weight (strings of numbers), age (int, from the birthday), gender ("true" for male).
 */
public class SetUserData extends Activity implements View.OnClickListener {

	private static final String FILENAME = "chaoke";
	private SharedPreferences share = null;

	private TextView titleview, year;
	private ImageView return_btn;
	private EditText weight, height, targetweight;
	private RadioGroup selectsex;
	private RadioButton man, woman;
	private Button savebutton;
	/** 生日 yyyy-MM-dd, empty until chosen */
	private String birthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_data_info);
		share = super.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		init();
		weight.setText(share.getString("user_weight", ""));
		height.setText(share.getString("user_height", ""));
		targetweight.setText(share.getString("target_weight", ""));
		// The default is "", so birthday is never null here and later length checks are safe.
		birthday = share.getString("birthday", "");
		year.setText(birthday);
		// The default is "true", so any stored value other than "false" selects male.
		if ("false".equals(share.getString("gender", "true"))) {
			woman.setChecked(true);
		} else {
			man.setChecked(true);
		}
	}

	private void init() {
		titleview = (TextView) findViewById(R.id.titleview);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		weight = (EditText) findViewById(R.id.weight);
		height = (EditText) findViewById(R.id.height);
		targetweight = (EditText) findViewById(R.id.targetweight);
		year = (TextView) findViewById(R.id.year);
		selectsex = (RadioGroup) findViewById(R.id.selectsex);
		man = (RadioButton) findViewById(R.id.man);
		woman = (RadioButton) findViewById(R.id.woman);
		savebutton = (Button) findViewById(R.id.savebutton);
		return_btn.setOnClickListener(this);
		year.setOnClickListener(this);
		savebutton.setOnClickListener(this);
		TypefaceUtil tu = new TypefaceUtil(this);
		titleview.setTypeface(tu.getmFaceKunlun());
		savebutton.setTypeface(tu.getmFaceKunlun());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_btn:
			finish();
			break;
		case R.id.year:
			Calendar c = Calendar.getInstance();
			// With no saved birthday the picker opens 25 years back, on January 1; month 0 is
			// January in Calendar and DatePicker.
			int y = c.get(Calendar.YEAR) - 25, m = 0, d = 1;
			// A length of 10 means a saved yyyy-MM-dd string. The month has 1 subtracted because
			// the picker counts months from 0.
			if (birthday.length() == 10) {
				y = Integer.parseInt(birthday.substring(0, 4));
				m = Integer.parseInt(birthday.substring(5, 7)) - 1;
				d = Integer.parseInt(birthday.substring(8, 10));
			}
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int y, int m, int d) {
					// m + 1 turns the 0-based month back to 1-based. Zero padding makes month
					// index 2 "03" and day 5 "05", so the string is always 10 characters, as
					// getAge and the check above require. Locale.US keeps the digits ASCII for
					// parseInt.
					birthday = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
					year.setText(birthday);
				}
			}, y, m, d).show();
			break;
		case R.id.savebutton:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		String w = weight.getText().toString().trim();
		String h = height.getText().toString().trim();
		String t = targetweight.getText().toString().trim();
		// Gives -1 when no birthday was chosen, which the check below rejects.
		int age = getAge(birthday);
		// isPositive rejects empty text, non-numbers, zero and negatives alike, so any one bad
		// field blocks the whole save.
		if (!isPositive(w) || !isPositive(h) || !isPositive(t) || age < 0) {
			Toast toast = Toast.makeText(this, getResources().getString(R.string.complete_info), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			return;
		}
		SharedPreferences.Editor edit = share.edit();
		edit.putString("user_weight", w);
		edit.putString("user_height", h);
		edit.putString("target_weight", t);
		edit.putString("birthday", birthday);
		edit.putInt("age", age);
		// Stored as the string "true" or "false"; onCreate always checks one of the two buttons.
		edit.putString("gender", String.valueOf(selectsex.getCheckedRadioButtonId() == R.id.man));
		// commit writes synchronously, so screens opened after finish read the new values.
		edit.commit();
		Toast.makeText(this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
		finish();
	}

	private static boolean isPositive(String number) {
		try {
			return Float.parseFloat(number) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** 周岁 on today's date; -1 without a birthday or for one in the future */
	static int getAge(String birthday) {
		if (birthday == null || birthday.length() != 10) {
			return -1;
		}
		Calendar now = Calendar.getInstance();
		// Fixed offsets match the yyyy-MM-dd layout that the picker writes.
		int y = Integer.parseInt(birthday.substring(0, 4));
		int m = Integer.parseInt(birthday.substring(5, 7));
		int d = Integer.parseInt(birthday.substring(8, 10));
		// Counts completed years. For example, with a birthday in month 6 on day 15 and today in
		// month 6 on day 10, the year difference is reduced by 1. A birthday later this year gives
		// 0 - 1 = -1, and one in a later year gives less, so save rejects both.
		int age = now.get(Calendar.YEAR) - y;
		// Calendar.MONTH counts from 0, so 1 is added to compare with the 1-based stored month.
		int month = now.get(Calendar.MONTH) + 1;
		if (month < m || (month == m && now.get(Calendar.DAY_OF_MONTH) < d)) {
			age--;
		}
		return age;
	}
}
