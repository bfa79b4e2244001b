/*
 * Plain holder read by SearchDietAdapter, which shows name and calories. url stays for whoever
 * handles a tapped hit, and id has a setter only.
 */
package com.selvarel.chaoke.entity;

/**
 * One search hit, a food or a dish: name, calorie text and the address of its detail.
 */
public class SearchDietEntity {

	private int id;
	private String name;
	private String url;//详情地址
	private String calories;//热量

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

	public String getCalories() {
		return calories;
	}

	public void setCalories(String calories) {
		this.calories = calories;
	}
}
