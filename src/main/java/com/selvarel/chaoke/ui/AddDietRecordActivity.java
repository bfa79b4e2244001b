/*
 * Records one food intake for the user. The launching intent supplies the food's unit list, image,
 * name, calorie text, food id and an entry tag, and the screen lets the user pick a meal, a unit,
 * a quantity and a date before writing one row through DietRecordDB. Quantity and date are edited
 * in separate dialog activities whose results come back through onActivityResult. The unit is
 * chosen in an AlertDialog that is built afresh on each tap. After saving, the entry tag decides
 * whether ExitManager exits or DietRecordActivity is opened.
 */
package com.selvarel.chaoke.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.chaoke.adapter.DietRecordUnitAdapter;
import com.selvarel.chaoke.db.DietRecordDB;
import com.selvarel.chaoke.dialog.DialogSetNumber;
import com.selvarel.chaoke.dialog.DialogSetRecordDate;
import com.selvarel.chaoke.entity.DietRecordEntity;
import com.selvarel.chaoke.utils.ExitManager;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.chaoke.utils.UtcTime;
import com.selvarel.trainingbox.ui.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * 添加饮食记录
 */
@SuppressLint("NewApi")
public class AddDietRecordActivity extends Activity {
	
	/**
	 * addValue is compared with "am", "lun", "night" and "all". The first three also pick the
	 * starting meal in onCreate, while any other value, including null, keeps the morning default
	 * and makes Save open DietRecordActivity.
	 */
	private String addValue,user_id,food_id;//进入来源，用户id,饮食信息的id
	private AlertDialog dialog;//弹出框
	private Button ok,cancel;//确定和取消
	private ArrayList<DietRecordEntity> entitys;//单位
	private ListView lv_unit;//饮食单位列表
	private TextView tv4,tv1,tv2,tv3,titleview;
	private TextView tv_number,tv_unit,tv_date;//数量，单位，日期
	private static final String FILENAME = "chaoke";//标识符，用来获取数据
	/**
	 * Index into entitys of the unit currently applied; it changes only when the unit dialog's OK
	 * copies clicked into it, and Save reads it.
	 */
	private int posion = 0;//单位列表下标
	private int clicked;//弹出框中点中的单位下标，按确定后才生效
	/**
	 * Meal code stored as-is by the insert: "1" morning, "3" noon, "5" evening, set only by setAm,
	 * setLunch and setNight.
	 */
	private String when_eat = "1";//进餐时间，上午，中午，晚上
	private ImageView return_back,save;//返回和保存按钮
	private TextView diet_record_am,diet_record_lunch,diet_record_night;//上午，中午，晚上
	private TextView diet_record_name,diet_record_calories;//食材名称，每单位热量
	private ImageView diet_record_avatar;//头像
	/**
	 * Seeded from the layout's initial text in tv_number and afterwards from the DialogSetNumber
	 * result.
	 */
	private int number;//数量
	private String date;//日期
	private View view,selectedRow;
	private SharedPreferences share=null;
	private TypefaceUtil util = new TypefaceUtil(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_diet_record);
		ExitManager.getInstance().addActivity(this);
		init();
		setType();
		// Read after init, so user_id is "" when no "uid" has been saved; that empty id is what
		// Save passes to the insert.
		share = super.getSharedPreferences(FILENAME, MODE_PRIVATE);
		user_id=share.getString("uid", "");
		// Morning is highlighted up front to match when_eat's initial "1".
		diet_record_am.setBackground(getResources().getDrawable(R.color.bg_diet_record_on));
		date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar
				.getInstance().getTime());
		// Splitting the yyyy-MM-dd text on "-" gives year, zero-padded month and day, so this
		// label has the same padding that getDate produces later.
		String[] s = date.split("-");
		tv_date.setText(s[0]+"年"+s[1]+"月"+s[2]+"日");
		// parseInt throws if the layout's initial text is not a plain integer.
		number = Integer.parseInt(tv_number.getText().toString());
		// entitys was filled by setData during init; index 0 needs the intent to have supplied at
		// least one unit.
		tv_unit.setText(entitys.get(posion).getUnit_name());
		// Gram units get the count label and every other unit gets the portion label; the OK
		// handler in the unit dialog repeats this check, so both places must change together.
		if("克".equals(entitys.get(posion).getUnit_name())){
			//每单位份数：
			tv4.setText(getResources().getString(R.string.count)+":");
		}else{
			tv4.setText(getResources().getString(R.string.deal)+":");
		}
		if("am".equals(addValue)){
			setAm();
		}else if("lun".equals(addValue)){
			setLunch();
		}else if("night".equals(addValue)){
			setNight();
		}
	}
	/**
	 * 设置字体
	 */
	private void setType() {
		titleview.setTypeface(util.getmFaceKunlun());
		tv1.setTypeface(util.getmFaceKunlun());
		tv2.setTypeface(util.getmFaceKunlun());
		tv3.setTypeface(util.getmFaceKunlun());
		tv4.setTypeface(util.getmFaceKunlun());
		tv_date.setTypeface(util.getFaceZhang());
		tv_number.setTypeface(util.getFaceZhang());
		tv_unit.setTypeface(util.getmFaceKunlun());
		
		//上午
		diet_record_am.setTypeface(util.getmFaceKunlun());
		//中午
		diet_record_lunch.setTypeface(util.getmFaceKunlun());
		//晚上
		diet_record_night.setTypeface(util.getmFaceKunlun());
		
		diet_record_name.setTypeface(util.getmFaceKunlun());
		diet_record_calories.setTypeface(util.getmFaceKunlun());
		
	}
	private void init(){
		titleview  = (TextView)findViewById(R.id.titleview);
		tv1  = (TextView)findViewById(R.id.tv1);
		tv2  = (TextView)findViewById(R.id.tv2);
		tv3  = (TextView)findViewById(R.id.tv3);
		//每单位份量:
		tv4  = (TextView)findViewById(R.id.tv4);
		tv_number = (TextView) findViewById(R.id.diet_record_number);
		tv_unit = (TextView) findViewById(R.id.diet_record_unit);
		tv_date = (TextView) findViewById(R.id.diet_record_date);
		//上午
		diet_record_am = (TextView) findViewById(R.id.diet_record_am);
		//中午
		diet_record_lunch = (TextView) findViewById(R.id.diet_record_lunch);
		//晚上
		diet_record_night = (TextView) findViewById(R.id.diet_record_night);
		return_back = (ImageView) findViewById(R.id.return_btn);
		save = (ImageView) findViewById(R.id.diet_record_save);
		tv_unit.setOnClickListener(new OnClickListenerImpl());
		tv_number.setOnClickListener(new OnClickListenerImpl());
		tv_date.setOnClickListener(new OnClickListenerImpl());
		return_back.setOnClickListener(new OnClickListenerImpl());
		save.setOnClickListener(new OnClickListenerImpl());
		diet_record_am.setOnClickListener(new OnClickListenerImpl());
		diet_record_lunch.setOnClickListener(new OnClickListenerImpl());
		diet_record_night.setOnClickListener(new OnClickListenerImpl());

		diet_record_avatar = (ImageView) findViewById(R.id.diet_record_avatar);
		diet_record_name = (TextView) findViewById(R.id.diet_record_name);
		diet_record_calories = (TextView) findViewById(R.id.diet_record_calories);
		setData();
	}
	
	/**
	 * The "unit" extra is cast unchecked to ArrayList<DietRecordEntity>. The name and calories set
	 * here are read back from their views when saving.
	 */
	private void setData(){
		Intent intent = getIntent();
		if(intent!=null){
			//接收饮食单位信息:
			entitys = (ArrayList<DietRecordEntity>) intent.getSerializableExtra("unit");
			//设置头像
			diet_record_avatar.setImageBitmap((Bitmap) intent.getParcelableExtra("bitmap"));
			diet_record_name.setText(intent.getStringExtra("name"));
			diet_record_calories.setText(intent.getStringExtra("calories"));
			food_id = intent.getStringExtra("food_id");
			// addValue decides both the starting meal and where Save goes afterwards.
			addValue = intent.getStringExtra("add");//单纯用来记录哪次进入这个界面
		}
	}
	
	/**
	 * 携带数据跳转
	 */
	private class OnClickListenerImpl implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Stays null for actions handled in place; only cases that assign it end up starting
			// an activity below.
			Intent intent = null;
			switch (v.getId()) {
				//返回
				case R.id.return_btn:
					finish();
					break;
				//保存
				case R.id.diet_record_save:
					// The row combines the unit at posion with the current number, when_eat and
					// the date string, plus the name and calories text shown on screen.
					DietRecordEntity entity = entitys.get(posion);
					DietRecordDB db = new DietRecordDB(AddDietRecordActivity.this);
					db.insert(user_id,
							food_id,
							diet_record_name.getText().toString(),
							when_eat,
							number,
							entity.getUnit_id(),
							entity.getUnit_name(),
							entity.getQuantities_per_unit(),
							diet_record_calories.getText().toString(),
							date);
					db.close();
					Toast toast =Toast.makeText(AddDietRecordActivity.this,
							getResources().getString(R.string.save_success), Toast.LENGTH_SHORT);
					// Places the toast in the centre of the screen, with half of its default
					// offsets.
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();
					//当目标是饮食记录时：
					if("am".equals(addValue)||"lun".equals(addValue)
							||"night".equals(addValue)||"all".equals(addValue)){
						//保存饮食记录并返回主界面:
						ExitManager.getInstance().exit();
					}else{
						//保存以后跳转到饮食记录界面：
						intent = new Intent(AddDietRecordActivity.this,DietRecordActivity.class);
					}
					break;
				//记录日期
				case R.id.diet_record_date:
					// The date dialog starts from the current yyyy-MM-dd string and answers with
					// result code 40.
					intent = new Intent(AddDietRecordActivity.this,DialogSetRecordDate.class);
					intent.putExtra("date", date);
					break;
				//上午早餐
				case R.id.diet_record_am:
					setAm();
					break;
					//中午
				case R.id.diet_record_lunch:
					setLunch();
					break;
				//晚上
				case R.id.diet_record_night:
					setNight();
					break;
				//单位
				case R.id.diet_record_unit:
					// A fresh dialog view is inflated on each open, but selectedRow still points at
					// the row highlighted in an earlier list.
					view = getLayoutInflater().inflate(R.layout.diet_record_unit, null);//加载弹出框
					lv_unit = (ListView) view.findViewById(R.id.lv_unit);
					ok = (Button) view.findViewById(R.id.diet_record_ok);
					cancel = (Button) view.findViewById(R.id.diet_record_cancel);
					// Seeding clicked with posion means OK without tapping a row keeps the current
					// unit, and Cancel simply drops whatever clicked became.
					clicked = posion;
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							posion = clicked;
							tv_unit.setText(entitys.get(posion).getUnit_name()); 
							if("克".equals(entitys.get(posion).getUnit_name())){
								//每单位份数：
								tv4.setText(getResources().getString(R.string.count)+":");
							}else{
								tv4.setText(getResources().getString(R.string.deal)+":");
							}
							dialog.cancel();
						}
					});
					
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					DietRecordUnitAdapter adapter = new DietRecordUnitAdapter(entitys, AddDietRecordActivity.this);
					lv_unit.setAdapter(adapter);
					lv_unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Un-highlights the previously tapped row so that only the latest tap
							// stays coloured.
							if(selectedRow!=null){
								selectedRow.setBackground(getResources().getDrawable(R.color.diet_record_unit));
							}
							view.setBackground(getResources().getDrawable(R.color.diet_record_unit_on));
							selectedRow = view;
							clicked  = position;
						}
					});
					// show() builds and displays the dialog in one step; it is kept in a field so
					// the OK and Cancel handlers can close it.
					dialog = new AlertDialog.Builder(AddDietRecordActivity.this).setView(view).show();
					break;
				//数量
				case R.id.diet_record_number:
					intent = new Intent(AddDietRecordActivity.this,DialogSetNumber.class);
					intent.putExtra("number", number);
					// The "ke" extra tells DialogSetNumber that the unit is grams; trim keeps
					// stray whitespace from hiding that.
					if ("克".equals(tv_unit.getText().toString().trim()) ) {
						intent.putExtra("ke", "ke");
					}
					break;

				default:
					break;
			}
			if(intent!=null){
				// The date, number and DietRecordActivity launches all use request code 200, so
				// onActivityResult tells the results apart by resultCode alone.
				startActivityForResult(intent, 200);
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int uyear ,umonth ,uday ;
		// 40 carries a date and 10 carries a quantity; any other result code leaves the screen's
		// state unchanged.
		if (40 == resultCode) {
			//日期:
			uyear = data.getIntExtra("year", 1);
			umonth = data.getIntExtra("month", 1);
			uday = data.getIntExtra("day", 1);
			date = UtcTime.setDate(uyear, umonth, uday);
			tv_date.setText(getDate(uyear, umonth, uday));
		} else if (10 == resultCode) {
			//单位数量
			number = data.getIntExtra("number", 1);
			tv_number.setText(number+"");
		}
	}
	
	/**
	 * Pads month and day below 10 with a leading zero: month 3 and day 7 give "03月07日" after the
	 * year, and month 11 with day 5 gives "11月05日".
	 */
	private String getDate(int year,int month,int day){
		String date;
		if(day < 10&&month>=10){
			date=year+"年"+month+"月0"+day+"日";
		}else if(day < 10&&month<10){
			date=year+"年0"+month+"月0"+day+"日";
		}else if(day >= 10&&month<10){
			date=year+"年0"+month+"月"+day+"日";
		}else{
			date=year+"年"+month+"月"+day+"日";
		}
		return date;
	}
	
	/**
	 * Like setLunch and setAm, it highlights one meal view, resets the other two, and sets the
	 * matching when_eat code.
	 */
	private void setNight() {
		diet_record_am.setBackground(getResources().getDrawable(R.color.bg_diet_record));
		diet_record_lunch.setBackground(getResources().getDrawable(R.color.bg_diet_record));
		diet_record_night.setBackground(getResources().getDrawable(R.color.bg_diet_record_on));
		when_eat = "5";
		
	}

	private void setLunch() {
		diet_record_am.setBackground(getResources().getDrawable(R.color.bg_diet_record));
		diet_record_lunch.setBackground(getResources().getDrawable(R.color.bg_diet_record_on));
		diet_record_night.setBackground(getResources().getDrawable(R.color.bg_diet_record));
		when_eat = "3";
		
	}

	private  void setAm() {
		diet_record_am.setBackground(getResources().getDrawable(R.color.bg_diet_record_on));
		diet_record_lunch.setBackground(getResources().getDrawable(R.color.bg_diet_record));
		diet_record_night.setBackground(getResources().getDrawable(R.color.bg_diet_record));
		when_eat = "1";
	}
	
}
