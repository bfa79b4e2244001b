/*
 * Clips the drawable's bitmap to a circle by painting a circle through a BitmapShader, then
 * strokes up to two rings around it. The two border colour attributes decide how many rings there
 * are, with colour 0 meaning none. Each ring takes borderThickness off the picture's radius.
 * Drawables that are not bitmaps fall back to plain ImageView drawing.
 */
package com.selvarel.chaoke.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selvarel.trainingbox.ui.R;

/**
 * An ImageView drawn as a circle, with an optional inner and outer border of border_thickness
 * each (attrs roundedimageview).
 */
public class RoundImageView extends ImageView {

	private int borderThickness = 0;
	private int insideColor = 0;
	private int outsideColor = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		insideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		outsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderThickness);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Also waits for layout, since a zero size would give a zero radius.
		if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return;
		}
		int borders = 0;
		// Example: a 200x200 view with thickness 4 and both colours gives borders 2, outer 100 and
		// picture radius 92.
		if (insideColor != 0)
			borders++;
		if (outsideColor != 0)
			borders++;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float outer = Math.min(getWidth(), getHeight()) / 2f;
		float radius = outer - borders * borderThickness;

		// The picture is scaled to cover the circle and centred on it.
		float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, paint);

		// Strokes are centred on their circle, so the first ring is at 94 covering 92..96 and the
		// second at 98 covering 96..100, the view's edge.
		float ring = radius + borderThickness / 2f;
		if (insideColor != 0) {
			borderPaint.setColor(insideColor);
			canvas.drawCircle(cx, cy, ring, borderPaint);
			ring += borderThickness;
		}
		if (outsideColor != 0) {
			borderPaint.setColor(outsideColor);
			canvas.drawCircle(cx, cy, ring, borderPaint);
		}
	}
}
