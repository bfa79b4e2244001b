/*
 * Compound LinearLayout that shows one exercise figure as an icon, a main data text and two unit
 * labels. The constructor inflates layout_but_motiondata into itself, finds the four child views
 * and gives them TypefaceUtil faces. Only after that does it call initAttrs, because initAttrs
 * writes into views that must already be found. Afterwards, callers change the icon, colour and
 * texts through the setters, which act directly on the child views.
 */
package com.selvarel.chaoke.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

//表示运动数据的控件
public class MotionDataBut extends LinearLayout {

	private ImageView iv_icon;
	private TextView tv_unit, tv_unit_down, tv_data;
	private String unit;
	private String unit_down;

	/**
	 * Constructor for creating the view in code: it delegates with null attributes, so no XML
	 * values reach initAttrs.
	 */
	public MotionDataBut(Context context) {
		this(context, null);

	}

	/**
	 * Reads unit_text, unit_text_down and icon from the styled attributes and pushes them into the
	 * already-found child views.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.MotionDataBut, 0, 0);

		unit = typeArray.getString(R.styleable.MotionDataBut_unit_text);
		unit_down = typeArray.getString(R.styleable.MotionDataBut_unit_text_down);
		Drawable icon = typeArray.getDrawable(R.styleable.MotionDataBut_icon);
		// The TypedArray is released as soon as the three values are copied into the field and
		// locals, and is not touched again.
		typeArray.recycle();

		tv_unit.setText(unit);
		// The lower label starts empty; setUnitViewNum fills it later.
		tv_unit_down.setText("");
		
		// Without an icon attribute, the image from the inflated layout stays.
		if (icon != null) {
			iv_icon.setImageDrawable(icon);
		}
	}

	public MotionDataBut(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypefaceUtil typefaceUtil = new TypefaceUtil(context);
		Typeface kunlunFace = typefaceUtil.getmFaceKunlun();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout under this LinearLayout, so the
		// findViewById calls below search it.
		inflater.inflate(R.layout.layout_but_motiondata, this);
		
		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		tv_unit = (TextView) findViewById(R.id.tv_unit);
		tv_unit.setTypeface(kunlunFace);
		tv_unit_down = (TextView) findViewById(R.id.tv_unit_down);
		tv_unit_down.setTypeface(kunlunFace);
		tv_data = (TextView) findViewById(R.id.tv_data);
		tv_data.setTypeface(typefaceUtil.getFaceZhang());
		initAttrs(context, attrs);
		

	}
	
	public void setIcon(int icon){
		this.iv_icon.setImageResource(icon);
	}
	
	/**
	 * Applies one colour to all three labels so they always match.
	 */
	public void setFaceColor(int color){
		this.tv_unit.setTextColor(color);
		this.tv_data.setTextColor(color);
		this.tv_unit_down.setTextColor(color);
	}
	
	public void setUnitViewText(String unit){
		this.tv_unit.setText(unit);
	}
	
	public String getUnitViewText(){
		return (String) this.tv_unit.getText();
	}
	
	public String getDateText(){
		return (String) this.tv_data.getText();
	}
	
	public void setDataViewText(String data){
		this.tv_data.setText(data);
	}
	
	public void setUnitViewNum(String num){
		this.tv_unit_down.setText(num);
	}
	

}
