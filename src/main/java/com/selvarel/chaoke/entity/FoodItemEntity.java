/*
 * Holds one food's display data (image link, name, energy text, grams-per-unit text and
 * description) plus an integer id and a selection flag. Both value constructors set the same five
 * strings, and the one without an id leaves it at 0. Every field has a plain getter and setter
 * with no checks, so null or empty strings pass through unchanged.
 */
package com.selvarel.chaoke.entity;

/**
 * 食物数据实体类
 */
public class FoodItemEntity {

    /**
     * Starts false and is not touched by either value constructor, so only setSelect changes it
     * after creation.
     */
    private boolean isSelect = false; //是否被选中标记
    private int id;
    private String headImgUrl;//食物头像图片链接
    private String foodName;//食物名称
    /**
     * Kept as text rather than a number, so any arithmetic on energy or grams needs the caller to
     * parse it first.
     */
    private String foodKal;//热量
    private String foodKg;//每单位包含的克数
    private String foodDetail;//详细描述

    public FoodItemEntity(){}

    public FoodItemEntity(int id, String headImgUrl, String foodName, String foodKal, String foodKg, String foodDetail){
        this.id = id;
        this.headImgUrl = headImgUrl;
        this.foodName = foodName;
        this.foodKal = foodKal;
        this.foodKg = foodKg;
        this.foodDetail = foodDetail;
    }

    public FoodItemEntity(String headImgUrl, String foodName, String foodKal, String foodKg, String foodDetail){
        this.headImgUrl = headImgUrl;
        this.foodName = foodName;
        this.foodKal = foodKal;
        this.foodKg = foodKg;
        this.foodDetail = foodDetail;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getFoodName() {
        return foodName;
    }

    public void setFoodName(String foodName) {
        this.foodName = foodName;
    }

    public String getFoodKal() {
        return foodKal;
    }

    public void setFoodKal(String foodKal) {
        this.foodKal = foodKal;
    }

    public String getFoodKg() {
        return foodKg;
    }

    public void setFoodKg(String foodKg) {
        this.foodKg = foodKg;
    }

    public String getFoodDetail() {
        return foodDetail;
    }

    public void setFoodDetail(String foodDetail) {
        this.foodDetail = foodDetail;
    }
}
