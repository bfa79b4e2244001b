/*
 * Makes the ImageView square: after the normal measure pass, the height is replaced by the
 * measured width.
 */
package com.selvarel.chaoke.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square picture frame: the height always follows the measured width, matching the 1:1 crop
 * of the photos it shows.
 */
public class myImageView extends ImageView {

	public myImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Must follow super.onMeasure, which sets the width read above; whatever height the spec
		// asked for is ignored.
		setMeasuredDimension(width, width);
	}
}
