/*
 * Plain holder read by KindOfDishesAdapter, which shows name and totals; id and version have
 * setters only.
 */
package com.selvarel.chaoke.entity;

/**
 * One cuisine of the catalogue: its name and the address of its dish list.
 */
public class KindOfDishesEntity {

	private int id;
	private String name;
	private String url;//菜品列表地址
	private String version;
	/**
	 * An int here, unlike KindOfDietEntity's text totals; the adapter's string concatenation
	 * handles both.
	 */
	private int totals;//菜品数量

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getTotals() {
		return totals;
	}

	public void setTotals(int totals) {
		this.totals = totals;
	}
}
