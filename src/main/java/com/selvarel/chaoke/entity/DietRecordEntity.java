/*
 * Serializable so an ArrayList of units can travel inside an Intent extra. DietRecordUnitAdapter
 * shows only unit_name and leaves the other fields to whoever handles the chosen item.
 */
package com.selvarel.chaoke.entity;

import java.io.Serializable;

/**
 * 饮食单位实体类: one measuring unit of a food, passed to AddDietRecordActivity as the "unit" extra
 * (an ArrayList of these).
 */
public class DietRecordEntity implements Serializable {

	/**
	 * A fixed value keeps serialized units readable after recompiling; it should change only when
	 * the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	private String unit_id;//单位id
	private String unit_name;//单位名称
	/**
	 * Weight of one unit as a whole number in text, e.g. "100" for a 100 g bowl and "1" for 克;
	 * DietRecordActivity parses it with Integer.parseInt.
	 */
	private String quantities_per_unit;//每单位重量

	public String getUnit_id() {
		return unit_id;
	}

	public void setUnit_id(String unit_id) {
		this.unit_id = unit_id;
	}

	public String getUnit_name() {
		return unit_name;
	}

	public void setUnit_name(String unit_name) {
		this.unit_name = unit_name;
	}

	public String getQuantities_per_unit() {
		return quantities_per_unit;
	}

	public void setQuantities_per_unit(String quantities_per_unit) {
		this.quantities_per_unit = quantities_per_unit;
	}
}
