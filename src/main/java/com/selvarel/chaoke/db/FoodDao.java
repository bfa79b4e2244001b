/*
 * Adds, lists, finds, updates and deletes rows of foodtable in the separate food.db file. The
 * constructor opens one writable handle through FoodNoteDBHelper, and every method reuses it;
 * nothing in this class closes it. Rows are copied field by field into FoodItemEntity, with _id as
 * the key.
 */
package com.selvarel.chaoke.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvarel.chaoke.entity.FoodItemEntity;

import java.util.ArrayList;
import java.util.List;

public class FoodDao {

	private Context context;
	private FoodNoteDBHelper sqliteDBHelper;
	private SQLiteDatabase sqliteDatabase;

	public FoodDao(Context cxt) {
		super();
		this.context = cxt;
		sqliteDBHelper = new FoodNoteDBHelper(context);
		// The first call runs FoodNoteDBHelper.onCreate, so foodtable exists before any method
		// here uses the handle.
		sqliteDatabase = sqliteDBHelper.getWritableDatabase();
	}

	//增
	public void insertFoodData(FoodItemEntity food) {
		// _id is left out because autoincrement assigns it.
		sqliteDatabase.execSQL(
				"insert into foodtable(headimgurl,foodname,foodkal,foodkg,fooddetail) values(?,?,?,?,?)",
				new Object[] {
						food.getHeadImgUrl(),
						food.getFoodName(),
						food.getFoodKal(),
						food.getFoodKg(),
						food.getFoodDetail() });
	}

	//删
	public void deleteFoodDataById(int id) {
		// Deleting an id that has no row changes nothing and raises no error.
		sqliteDatabase.execSQL("delete from foodtable where _id=?",
				new Object[] { id });
	}

	//查
	public List<FoodItemEntity> queryFoodData() {
		// Returns an empty list when the table has no rows.
		List<FoodItemEntity> list = new ArrayList<FoodItemEntity>();
		FoodItemEntity food;
		Cursor cursor = sqliteDatabase.rawQuery("select * from foodtable",
				null);
		while (cursor.moveToNext()) {
			food = new FoodItemEntity();
			food.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			food.setHeadImgUrl(cursor.getString(cursor
					.getColumnIndex("headimgurl")));
			food.setFoodName(cursor.getString(cursor.getColumnIndex("foodname")));
			food.setFoodKal(cursor.getString(cursor.getColumnIndex("foodkal")));
			food.setFoodKg(cursor.getString(cursor.getColumnIndex("foodkg")));
			food.setFoodDetail(cursor.getString(cursor
					.getColumnIndex("fooddetail")));
			list.add(food);
		}
		cursor.close();
		return list;
	}

	//查
	public FoodItemEntity findFoodData(String id) {
		FoodItemEntity food = null;
		// The id is bound as text; the method returns null when no row has it.
		Cursor cursor = sqliteDatabase.rawQuery(
				"select * from foodtable where _id=?", new String[] { id });
		if (cursor.moveToFirst()) {
			food = new FoodItemEntity();
			food.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			food.setHeadImgUrl(cursor.getString(cursor
					.getColumnIndex("headimgurl")));
			food.setFoodName(cursor.getString(cursor.getColumnIndex("foodname")));
			food.setFoodKal(cursor.getString(cursor.getColumnIndex("foodkal")));
			food.setFoodKg(cursor.getString(cursor.getColumnIndex("foodkg")));
			food.setFoodDetail(cursor.getString(cursor
					.getColumnIndex("fooddetail")));
		}
		cursor.close();
		return food;
	}

	//改
	public void updateFoodData(FoodItemEntity food){
		// Overwrites all five columns from the entity, matching the row by its id.
		sqliteDatabase.execSQL(
				"update foodtable set headimgurl=?,foodname=?,foodkal=?,foodkg=?,fooddetail=? where _id=?",
				new Object[] {
						food.getHeadImgUrl(),
						food.getFoodName(),
						food.getFoodKal(),
						food.getFoodKg(),
						food.getFoodDetail(),
						food.getId()});
	}
	
}
