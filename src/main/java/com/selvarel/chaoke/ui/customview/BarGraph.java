/*
 * Draws the bars in equal slots across the padded width, scaled by maxValue so the tallest bar or
 * the line reaches 1/1.2 of the plot height. Names go below the bars, optional value text above
 * them, and a dashed line marks line. setBars and setLine replace state and call postInvalidate,
 * so they work from any thread. Taps are resolved on ACTION_UP with the same barRect as drawing,
 * so hit areas follow the drawn bars.
 */
package com.selvarel.chaoke.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Bar chart: each bar has a colour, a name under it and a value; an optional target line; a tap on
 * a bar reports its index.
 */
public class BarGraph extends View {

	private ArrayList<Bar> mBars = new ArrayList<Bar>();
	private float line = 0;
	private OnBarClickedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public interface OnBarClickedListener {
		void onClick(int index);
	}

	public BarGraph(Context context) {
		this(context, null);
	}

	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBars(ArrayList<Bar> bars) {
		// The list is kept by reference, so later changes to it show on the next redraw.
		mBars = bars;
		postInvalidate();
	}

	/**
	 * The value the target line is drawn at (none when 0).
	 */
	public void setLine(float line) {
		this.line = line;
		postInvalidate();
	}

	public void setOnBarClickedListener(OnBarClickedListener listener) {
		this.listener = listener;
	}

	private float textSize() {
		// 12 density-independent pixels, scaled to the screen.
		return 12 * density;
	}

	/**
	 * Top of the scale: the larger of the highest bar and the line, plus a fifth.
	 */
	private float maxValue() {
		float max = line;
		for (Bar bar : mBars) {
			max = Math.max(max, bar.getValue());
		}
		// For example, a top value of 50 gives 60, so that bar fills 5/6 of the plot. When
		// everything is 0 the result is 1, which keeps valueY from dividing by zero.
		return max > 0 ? max * 1.2f : 1;
	}

	private float bottomY() {
		// Two text heights are reserved below for names, and topY reserves two above for value
		// labels.
		return getHeight() - getPaddingBottom() - textSize() * 2;
	}

	private float topY() {
		return getPaddingTop() + textSize() * 2;
	}

	private float valueY(float value) {
		return bottomY() - (bottomY() - topY()) * value / maxValue();
	}

	private RectF barRect(int index) {
		// Each bar takes the middle half of its slot. For example, a 400-pixel width with 4 bars
		// gives slots of 100, so bar 1 spans 125 to 175.
		float slot = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / mBars.size();
		float left = getPaddingLeft() + slot * index + slot / 4;
		return new RectF(left, valueY(mBars.get(index).getValue()), left + slot / 2, bottomY());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBars.isEmpty()) {
			return;
		}
		paint.setTextSize(textSize());
		for (int i = 0; i < mBars.size(); i++) {
			Bar bar = mBars.get(i);
			RectF rect = barRect(i);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(bar.getColor());
			canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, paint);
			paint.setColor(Color.DKGRAY);
			if (bar.getName() != null) {
				// The name's baseline sits 1.5 text heights below the plot bottom, inside the
				// reserved band.
				canvas.drawText(bar.getName(), rect.centerX(), bottomY() + textSize() * 1.5f, paint);
			}
			if (bar.isSetvaluetextenble()) {
				canvas.drawText(bar.getValueString(), rect.centerX(), rect.top - textSize() / 2, paint);
			}
		}
		if (line > 0) {
			float y = valueY(line);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(density);
			paint.setColor(Color.parseColor("#f29b38"));
			paint.setPathEffect(new DashPathEffect(new float[] { 6 * density, 4 * density }, 0));
			canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, paint);
			// Reset so the shared paint carries no dash into later drawing.
			paint.setPathEffect(null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Claiming DOWN is what makes the matching UP reach this view.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = 0; i < mBars.size(); i++) {
				// Only x and the bottom edge are tested against the same rect onDraw uses, so a
				// tap anywhere above a drawn bar also selects it.
				RectF rect = barRect(i);
				// An empty day has no bar to tap
				if (mBars.get(i).getValue() > 0 && event.getX() >= rect.left && event.getX() <= rect.right
						&& event.getY() <= rect.bottom) {
					if (listener != null) {
						listener.onClick(i);
					}
					invalidate();
					return true;
				}
			}
		}
		// Other actions, and UPs that hit no bar, get View's default handling.
		return super.onTouchEvent(event);
	}
}
