/*
 * Plain holder for one bar's colour, name, value and optional label; BarGraph reads it both when
 * drawing and when matching taps.
 */
package com.selvarel.chaoke.ui.customview;

/**
 * One bar of a BarGraph.
 */
public class Bar {

	private int color;
	private String name;
	private float value;
	private String valueString;
	/**
	 * When true, BarGraph draws getValueString() above the bar; the default is false.
	 */
	private boolean setvaluetextenble;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	/**
	 * The text shown above the bar; the value itself until one is set.
	 */
	public String getValueString() {
		// Without a set text, a value of 3 shows as "3.0" through String.valueOf(float).
		if (valueString == null) {
			return String.valueOf(value);
		}
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	public boolean isSetvaluetextenble() {
		return setvaluetextenble;
	}

	public void setSetvaluetextenble(boolean setvaluetextenble) {
		this.setvaluetextenble = setvaluetextenble;
	}
}
