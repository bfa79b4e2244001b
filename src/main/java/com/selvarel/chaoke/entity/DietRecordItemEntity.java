/*
 * Plain holder. DietRecordAdapter reads the name, amount, unit and calories and uses id as the row
 * id; quantities_per_unit and date have setters only.
 */
package com.selvarel.chaoke.entity;

/**
 * 饮食记录条目实体类: one row of the diet diary as DietRecordActivity lists it.
 */
public class DietRecordItemEntity {

	/**
	 * Returned by DietRecordAdapter.getItemId, so it identifies the row when positions shift.
	 */
	private int id;//记录id
	private String food_name;//食物名称
	private String food_num;//食物数量
	private String unit;//食物单位
	private String quantities_per_unit;//每单位重量
	/**
	 * Text, so it goes straight to TextView.setText.
	 */
	private String calories;//热量文字
	private String date;//记录日期

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFood_name() {
		return food_name;
	}

	public void setFood_name(String food_name) {
		this.food_name = food_name;
	}

	public String getFood_num() {
		return food_num;
	}

	public void setFood_num(String food_num) {
		this.food_num = food_num;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setQuantities_per_unit(String quantities_per_unit) {
		this.quantities_per_unit = quantities_per_unit;
	}

	public String getCalories() {
		return calories;
	}

	public void setCalories(String calories) {
		this.calories = calories;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
