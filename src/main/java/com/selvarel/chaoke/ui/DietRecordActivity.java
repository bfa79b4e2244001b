/*
 * Shows one day's diet records split into three meals, with each meal's calorie total and the
 * day's sum. It also lets the user page between days, delete an entry or open the add screen. On
 * start, getData finds the latest date that has any record, getArrayList fills the three meal
 * lists and totals for it, and setData binds the lists to their ListViews and writes the totals.
 * The day arrows repeat the same order of calls for the chosen date: initArrayList to reset,
 * getArrayList to load, setData to redraw. Deleting instead edits the matching list and total in
 * place and then calls setData.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.adapter.DietRecordAdapter;
import com.selvarel.chaoke.db.DietRecordDB;
import com.selvarel.chaoke.entity.DietRecordItemEntity;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.chaoke.utils.Utility;
import com.selvarel.trainingbox.ui.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * 饮食记录
 */
public class DietRecordActivity extends Activity {

	private ImageView add_record_am;
	private ImageView add_record_lun;
	private ImageView add_record_night;
	private TextView record_caloies_am;
	private TextView record_caloies_lun;
	private TextView record_caloies_night;
	private TextView record_caloies_all;
	private ListView lv_record_am;
	private ListView lv_record_lun;
	private ListView lv_record_night;
	private ImageView date_left;
	private ImageView date_right;
	private ImageView return_back;
	private ImageView add_record;
	private TextView diet_record_date;
	/* 未选择之前记录的日期 */
	private String date;
	/**
	 * Header text derived from date by uData.getWeek; the arrow handlers show the today or
	 * yesterday string instead for those days.
	 */
	private String ndate;
	/* 选择后记录的日期 */
	private String select_date;
	/* 食物名称 */
	private String food_name;
	/* 食物数量 */
	private String food_num;
	/* 饮食食用时间 */
	private String when_eat;
	/* 食物单位 */
	private String unit_name;
	/* 每单位重量 */
	private String quantities_per_unit;
	/* id */
	private int record_id;

	private DietRecordAdapter adapter;
	/* 饮食食用热量 */
	private String calories;
	/* 各餐次的饮食记录 */
	private ArrayList<DietRecordItemEntity> am_array;
	private ArrayList<DietRecordItemEntity> lun_array;
	private ArrayList<DietRecordItemEntity> night_array;

	/* 记录热量合计 */
	private int calor_am;
	private int calor_lun;
	private int calor_night;

	/* 数量 */
	private int num;
	/* 热量 */
	private double calor;
	/**
	 * Per-unit weight parsed from quantities_per_unit; with num and calor it is a scratch value
	 * rewritten for each row in getArrayList.
	 */
	private int weight;

	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	private TextView tv7;
	private TextView tv8;
	private TextView tv9;
	/**
	 * Built in a field initializer with the activity as argument, so it exists before onCreate
	 * runs; only its typeface getters are used, from init.
	 */
	private TypefaceUtil tfutil = new TypefaceUtil(this);
	private DateUtil uData = new DateUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diet_record);
		// init only looks up views and attaches listeners; data loading is left to onStart so that
		// it runs again each time the activity becomes visible, such as on return from
		// DietFragmentActivity.
		init();
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void onStart() {
		super.onStart();
		// Lists and totals are reset before loading, otherwise each return to this screen would
		// append the same rows again and add onto the old totals.
		initArrayList();
		getData();
		// getArrayList sets select_date whenever rows are loaded, so this falls back to today's
		// yyyy-MM-dd date only when no load or arrow press has set it yet.
		if (select_date == null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
			Date nowDate = new Date();
			select_date = df.format(nowDate);
		}
		// The three dash-separated parts are joined with 年, 月 and 日 into the text form the arrow
		// handlers compare and shift; a string without two dashes would throw here.
		String[] s = select_date.split("-");
		date = s[0] + "年" + s[1] + "月" + s[2] + "日";
		ndate = uData.getWeek(date);
		diet_record_date.setText(ndate);
	}

	/**
	 * Builds a new adapter for each meal list on every call, so the adapter field ends up holding
	 * the night adapter; the long-click listeners read the list fields when clicked, so they see
	 * lists replaced by initArrayList.
	 */
	private void setData() {

		// 为ListView添加Adapter
		adapter = new DietRecordAdapter(am_array, this);
		lv_record_am.setAdapter(adapter);
		adapter = new DietRecordAdapter(lun_array, this);
		lv_record_lun.setAdapter(adapter);
		adapter = new DietRecordAdapter(night_array, this);
		lv_record_night.setAdapter(adapter);
		// 为ListView添加长按删除事件
		lv_record_am.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				deleteId(am_array.get(position).getId(), position, am_array,
						"am");
				// Returning false does not mark the long press as handled; no item click listener
				// is set on these lists, so nothing else reacts.
				return false;
			}
		});
		lv_record_lun.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				deleteId(lun_array.get(position).getId(), position, lun_array,
						"lun");
				return false;
			}
		});
		lv_record_night.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				deleteId(night_array.get(position).getId(), position,
						night_array, "night");
				return false;
			}
		});
		Utility util = new Utility();
		util.setListViewHeightBasedOnChildren(lv_record_am);
		util.setListViewHeightBasedOnChildren(lv_record_lun);
		util.setListViewHeightBasedOnChildren(lv_record_night);
		record_caloies_am.setText(calor_am + "");
		record_caloies_lun.setText(calor_lun + "");
		record_caloies_night.setText(calor_night + "");
		// The day total is recomputed from the three meal totals, so it stays consistent after
		// deleteId subtracts from one of them.
		record_caloies_all.setText((calor_am + calor_lun + calor_night) + "");
	}

	private void getData() {

		DietRecordDB record_db = new DietRecordDB(this);
		String[] key = { "record_date" };
		// 获取所有的日期数据
		Cursor cursor = record_db.select(key, null, null, "record_date", null,
				"record_date desc", null);
		// str_date[0] is then taken as the latest recorded day, relying on the descending
		// record_date order passed to select.
		int n = cursor.getCount();
		if (n >= 1) {
			String[] str_date = new String[n];
			// 循环取出日期数据
			int i = 0;
			while (cursor.moveToNext()) {
				str_date[i] = cursor
						.getString((cursor.getColumnIndex("record_date")));
				i++;
			}
			cursor.close();
			// 获取最近一天的饮食记录
			getArrayList(record_db, str_date[0]);
			record_db.close();
			// 显示所有记录数据
			setData();
		} else {

			cursor.close();
			record_db.close();
			// With no records nothing is bound; the ListViews keep any earlier adapters and the
			// total views keep whatever text they had.
			System.out.println(n);
		}
	}

	/**
	 * Appends each row stored for the given day to the meal list chosen by when_eat and adds its
	 * calories to that meal's total; callers must reset lists and totals first. select_date is
	 * overwritten with each row's date, which is how getData hands the loaded day to onStart.
	 */
	private void getArrayList(DietRecordDB db, String str) {

		// 定义当日饮食记录的列名
		String[] key2 = { " id ", " food_name ", " food_num ", " when_eat ",
				" unit_name ", " quantities_per_unit ", " calories ",
				" record_date " };
		// 添加查找条件
		String where = "record_date = " + "'" + str + "'";
		// 查找对应日期的饮食记录
		Cursor cursor2 = db.select(key2, where, null, null, null, null, null);
		// 循环记录当日的饮食信息
		while (cursor2.moveToNext()) {
			DietRecordItemEntity entity = new DietRecordItemEntity();
			select_date = cursor2.getString((cursor2
					.getColumnIndex("record_date")));
			food_name = cursor2
					.getString((cursor2.getColumnIndex("food_name")));
			calories = cursor2.getString((cursor2.getColumnIndex("calories")));
			when_eat = cursor2.getString((cursor2.getColumnIndex("when_eat")));
			quantities_per_unit = cursor2.getString((cursor2
					.getColumnIndex("quantities_per_unit")));
			unit_name = cursor2.getString((cursor2.getColumnIndex("unit_name")));
			food_num = cursor2.getString((cursor2.getColumnIndex("food_num")));
			quantities_per_unit = cursor2.getString((cursor2
					.getColumnIndex("quantities_per_unit")));
			record_id = cursor2.getInt((cursor2.getColumnIndex("id")));

			entity.setFood_name(food_name);
			entity.setFood_num(food_num);
			entity.setDate(select_date);
			entity.setQuantities_per_unit(quantities_per_unit);
			// 数据计算
			num = Integer.parseInt(food_num);
			// calories holds a number followed by text starting with 大; that number is divided by
			// 100, so a stored 250 gives calor 2.5. A value with no 大 makes indexOf return -1 and
			// substring throw.
			calor = Double.parseDouble(calories.substring(0, calories.indexOf("大"))) / 100;
			weight = Integer.parseInt(quantities_per_unit);
			// Item calories are count × weight per unit × calor, truncated toward zero. For example,
			// 3 units of 40 at 2.5 gives 300, and 0.7 per unit gives 84 rather than 84.0 rounded.
			// The product is taken in whole hundredths first, so 2 × 200 at 1.16 gives 464, not the
			// 463 that truncating 463.99999… would give.
			int itemCalories = (int) (Math.round(num * weight * calor * 100) / 100);
			// deleteId parses this text back up to the first "大" to subtract it from the meal
			// total. The calorie_num suffix must therefore start with that character, and the
			// number must stay the integer itemCalories.
			entity.setCalories(itemCalories + getResources().getString(R.string.calorie_num));
			entity.setUnit(unit_name);
			entity.setId(record_id);
			System.out.println(record_id);
			// 判断餐次将每餐的信息分别存入各自的集合
			if ("1".equals(when_eat)) {
				am_array.add(entity);
				calor_am += itemCalories;
			} else if ("3".equals(when_eat)) {
				lun_array.add(entity);
				calor_lun += itemCalories;
			} else if ("5".equals(when_eat)) {
				night_array.add(entity);
				calor_night += itemCalories;

			}
		}
		// 关闭游标
		cursor2.close();

	}

	/**
	 * Looks up the views, applies the typefaces and gives each button its own OnClickListenerImpl,
	 * which dispatches on the clicked view's id.
	 */
	private void init() {
		add_record_am = (ImageView) findViewById(R.id.add_record_am);
		add_record_lun = (ImageView) findViewById(R.id.add_record_lun);
		add_record_night = (ImageView) findViewById(R.id.add_record_night);
		add_record_am.setOnClickListener(new OnClickListenerImpl());
		add_record_lun.setOnClickListener(new OnClickListenerImpl());
		add_record_night.setOnClickListener(new OnClickListenerImpl());

		record_caloies_am = (TextView) findViewById(R.id.record_caloies_am);
		record_caloies_lun = (TextView) findViewById(R.id.record_caloies_lun);
		record_caloies_night = (TextView) findViewById(R.id.record_caloies_night);
		record_caloies_all = (TextView) findViewById(R.id.record_caloies_all);
		lv_record_am = (ListView) findViewById(R.id.lv_record_am);
		lv_record_lun = (ListView) findViewById(R.id.lv_record_lun);
		lv_record_night = (ListView) findViewById(R.id.lv_record_night);
		date_left = (ImageView) findViewById(R.id.diet_record_date_left);
		date_right = (ImageView) findViewById(R.id.diet_record_date_right);
		return_back = (ImageView) findViewById(R.id.return_btn);
		add_record = (ImageView) findViewById(R.id.add_diet_record);
		diet_record_date = (TextView) findViewById(R.id.diet_record_date);
		diet_record_date.setTypeface(tfutil.getmFaceKunlun());
		tv1 = (TextView) findViewById(R.id.titleview);
		tv2 = (TextView) findViewById(R.id.diet_record_tv2);
		tv3 = (TextView) findViewById(R.id.diet_record_tv3);
		tv4 = (TextView) findViewById(R.id.diet_record_tv4);
		tv5 = (TextView) findViewById(R.id.diet_record_tv5);
		tv6 = (TextView) findViewById(R.id.diet_record_tv6);
		tv7 = (TextView) findViewById(R.id.diet_record_tv7);
		tv8 = (TextView) findViewById(R.id.diet_record_tv8);
		tv9 = (TextView) findViewById(R.id.diet_record_tv9);
		tv1.setTypeface(tfutil.getmFaceKunlun());
		tv2.setTypeface(tfutil.getmFaceKunlun());
		tv3.setTypeface(tfutil.getmFaceKunlun());
		tv4.setTypeface(tfutil.getmFaceKunlun());
		tv5.setTypeface(tfutil.getmFaceKunlun());
		tv6.setTypeface(tfutil.getmFaceKunlun());
		tv7.setTypeface(tfutil.getmFaceKunlun());
		tv8.setTypeface(tfutil.getmFaceKunlun());
		tv9.setTypeface(tfutil.getmFaceKunlun());
		record_caloies_am.setTypeface(tfutil.getFaceZhang());
		record_caloies_lun.setTypeface(tfutil.getFaceZhang());
		record_caloies_night.setTypeface(tfutil.getFaceZhang());
		record_caloies_all.setTypeface(tfutil.getFaceZhang());
		date_left.setOnClickListener(new OnClickListenerImpl());
		date_right.setOnClickListener(new OnClickListenerImpl());
		return_back.setOnClickListener(new OnClickListenerImpl());
		add_record.setOnClickListener(new OnClickListenerImpl());
	}

	/**
	 * Replaces the lists with new empty ones instead of clearing them, so adapters bound earlier
	 * keep the old lists until setData binds the new ones.
	 */
	private void initArrayList() {
		am_array = new ArrayList<DietRecordItemEntity>();
		lun_array = new ArrayList<DietRecordItemEntity>();
		night_array = new ArrayList<DietRecordItemEntity>();
		calor_am = 0;
		calor_lun = 0;
		calor_night = 0;
	}

	/**
	 * Return finishes the activity, each add button opens DietFragmentActivity with an add extra
	 * naming the meal or all, and the arrows step date by one day, refusing at today on the right
	 * and at seven days before today on the left.
	 */
	private class OnClickListenerImpl implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.return_btn:
				finish();
				break;
			case R.id.add_diet_record:
				intent = new Intent(DietRecordActivity.this,
						DietFragmentActivity.class);
				intent.putExtra("add", "all");
				break;
			case R.id.diet_record_date_left:
				// Equality rather than ordering is used, so the step is refused only when date is
				// exactly seven days back; the match relies on date and the value from
				// uData.StringDataNoWeek having the same text form.
				if (date.equals(DateUtil.getDateStr(uData.StringDataNoWeek(), -7))) {
					Toast toast = Toast.makeText(DietRecordActivity.this,
							getResources().getString(R.string.save_seven_day), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,
							toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				} else {
					date = DateUtil.getDateStr(date, -1);
					ndate = uData.getWeek(date);
					
					// When going back, yesterday is the only special label checked; other days
					// show the week text from getWeek.
					if (date.equals(DateUtil.getDateStr(uData.StringDataNoWeek(), -1))) {
						diet_record_date.setText(getResources().getString(R.string.yesterday));
					} else {
						diet_record_date.setText(ndate);
					}

					initArrayList();
					// 获取选择后的日期
					select_date = DateUtil.getSelectDate(date);
					DietRecordDB db = new DietRecordDB(DietRecordActivity.this);
					getArrayList(db, select_date);
					db.close();
					setData();
				}
				break;
			case R.id.diet_record_date_right:
				if (date.equals(uData.StringDataNoWeek())) {
					Toast toast = Toast.makeText(DietRecordActivity.this,
							getResources().getString(R.string.is_first_day), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER,
							toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
				} else {
					date = DateUtil.getDateStr(date, 1);
					ndate = uData.getWeek(date);
					// Going forward can land on today or yesterday, so both labels are checked
					// before falling back to the week text.
					if (date.equals(uData.StringDataNoWeek())) {
						diet_record_date.setText(getResources().getString(R.string.today));
					} else if (date.equals(DateUtil.getDateStr(uData.StringDataNoWeek(), -1))) {
						diet_record_date.setText(getResources().getString(R.string.yesterday));
					} else {
						diet_record_date.setText(ndate);
					}
					initArrayList();
					// 获取选择后的日期
					select_date = DateUtil.getSelectDate(date);
					DietRecordDB db = new DietRecordDB(DietRecordActivity.this);
					getArrayList(db, select_date);
					db.close();
					setData();
				}
				break;
			case R.id.add_record_am:
				intent = new Intent(DietRecordActivity.this,
						DietFragmentActivity.class);
				intent.putExtra("add", "am");
				break;
			case R.id.add_record_lun:
				intent = new Intent(DietRecordActivity.this,
						DietFragmentActivity.class);
				intent.putExtra("add", "lun");
				break;
			case R.id.add_record_night:
				intent = new Intent(DietRecordActivity.this,
						DietFragmentActivity.class);
				intent.putExtra("add", "night");
				break;
			}
			// Only the add buttons set intent; return and the arrows leave it null, so no activity
			// is started for them.
			if (intent != null)
				startActivity(intent);
		}

	}

	/**
	 * @param id
	 *            :记录的id号
	 * @param position
	 *            : ListView的索引值
	 * @param lists
	 *            :传入的ArrayList集合，以便动态的从集合内删除对应的实体对象
	 * 
	 */
	private void deleteId(final int id, final int position,
			final ArrayList<DietRecordItemEntity> lists, final String str) {
		// Asks for confirmation before touching anything; position and lists are captured at
		// long-press time, so position indexes the list as it was when the dialog opened.
		new AlertDialog.Builder(DietRecordActivity.this)
				.setMessage(getResources().getString(R.string.is_delete_diet_data))
				.setPositiveButton(getResources().getString(R.string.done),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								DietRecordDB db = new DietRecordDB(
										DietRecordActivity.this);
								// Only a result of exactly one deleted row updates totals, list
								// and views; any other result leaves them unchanged, and the
								// database is still closed below.
								if (db.delete(id) == 1) {
									// 从热量合计和集合中去掉被删除对象
									if ("am".endsWith(str)) {
										// The entry's calorie text is parsed back to the integer
										// that getArrayList added, so after subtracting it the
										// meal total equals the sum of the remaining entries.
										calor_am = calor_am
												- Integer.parseInt(lists
														.get(position)
														.getCalories()
														.substring(
																0,
																lists.get(
																		position)
																		.getCalories()
																		.indexOf(
																				"大")));
									} else if ("lun".equals(str)) {
										calor_lun = calor_lun
												- Integer.parseInt(lists
														.get(position)
														.getCalories()
														.substring(
																0,
																lists.get(
																		position)
																		.getCalories()
																		.indexOf(
																				"大")));
									} else if ("night".equals(str)) {
										calor_night = calor_night
												- Integer.parseInt(lists
														.get(position)
														.getCalories()
														.substring(
																0,
																lists.get(
																		position)
																		.getCalories()
																		.indexOf(
																				"大")));
									}
									// Removed only after the total is adjusted, because the
									// subtraction above reads the entry at position.
									lists.remove(position);
									
									// setData binds new adapters to the edited lists and rewrites
									// all four total views, including the day sum.
									setData();
									Toast toast = Toast.makeText(
											DietRecordActivity.this, getResources().getString(R.string.delete_success),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER,
											toast.getXOffset() / 2,
											toast.getYOffset() / 2);
									toast.show();
								}
								// 关闭数据库
								db.close();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel), null).create().show();
	}
}
