/*
 * Plain holder with getters and setters and no checks, so any field stays null until set.
 */
package com.selvarel.chaoke.entity;

/**
 * One food or dish of a ranked list: name, picture address, calorie text and the address of its
 * detail.
 */
public class DetailOfDietEntity {

	private int id;
	private String name;
	private String avatar;//图片地址
	private String url;//详情地址
	/**
	 * Kept as text because setText(int) would read a number as a resource id.
	 */
	private String calories;//热量

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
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
