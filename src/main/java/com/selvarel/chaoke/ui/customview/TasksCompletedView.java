/*
 * Draws a progress ring: a filled circle of the configured radius centred in the view, plus a
 * stroked arc just outside it once progress is above zero. The arc's sweep is progress/100 of a
 * full turn. Radius, stroke and colours are read from the TasksCompletedView styleable once, in
 * the constructor. setProgress clamps the value and requests a redraw through postInvalidate, so
 * it may be called from any thread.
 */
package com.selvarel.chaoke.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selvarel.trainingbox.ui.R;

/**
 * 圆环进度: a filled circle with a ring around it whose arc shows progress out of 100.
 */
public class TasksCompletedView extends View {

	private static final int TOTAL_PROGRESS = 100;

	private Paint circlePaint;
	private Paint ringPaint;
	private float radius;
	private float strokeWidth;
	private int circleColor;
	private int ringColor;
	private int progress;
	private RectF oval = new RectF();

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.TasksCompletedView, 0, 0);
		// getDimension returns pixels, so the 80 and 10 fallbacks are pixels, not dp.
		radius = typeArray.getDimension(R.styleable.TasksCompletedView_radius, 80);
		strokeWidth = typeArray.getDimension(R.styleable.TasksCompletedView_strokeWidth, 10);
		circleColor = typeArray.getColor(R.styleable.TasksCompletedView_circleColor, 0xFFFFFFFF);
		ringColor = typeArray.getColor(R.styleable.TasksCompletedView_ringColor, 0xFFFF0000);
		typeArray.recycle();

		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(circleColor);
		circlePaint.setStyle(Paint.Style.FILL);

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(ringColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, radius, circlePaint);
		if (progress > 0) {
			// A stroke is centred on its path. With radius 80 and stroke 10 the arc is drawn at 85
			// and covers 80..90, so it hugs the filled circle without overlapping it.
			float ringRadius = radius + strokeWidth / 2;
			oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
			// Starts at -90 degrees (twelve o'clock) and sweeps clockwise; progress 25 gives
			// 360*25/100 = 90 degrees, ending at three o'clock.
			canvas.drawArc(oval, -90, 360f * progress / TOTAL_PROGRESS, false, ringPaint);
		}
	}

	/**
	 * Progress out of 100; values outside 0..100 are held at the nearest end.
	 */
	public void setProgress(int progress) {
		// For example 150 becomes 100 and -5 becomes 0, so the sweep never exceeds one turn.
		this.progress = Math.max(0, Math.min(TOTAL_PROGRESS, progress));
		postInvalidate();
	}
}
