/*
 * Plain holder read by KindOfDietAdapter. name and totals make the row text, and avatar is both
 * the download address and the picture cache key, so rows with the same address share one bitmap.
 */
package com.selvarel.chaoke.entity;

/**
 * One food group of the catalogue: its name, picture and the address of its food list.
 */
public class KindOfDietEntity {

	private int id;
	private String name;
	private String avatar;//图片地址
	private String url;//食物列表地址
	/**
	 * id and version have setters only.
	 */
	private String version;
	private String totals;//食物数量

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

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTotals() {
		return totals;
	}

	public void setTotals(String totals) {
		this.totals = totals;
	}
}
