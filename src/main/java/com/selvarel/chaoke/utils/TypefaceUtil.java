/*
 * Loads Typeface objects from the app's assets through the stored context.
 */
package com.selvarel.chaoke.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's two fonts from assets/fonts.
 */
public class TypefaceUtil {
	private final Context context;

	public TypefaceUtil(Context context) {
		this.context = context;
	}

	public Typeface getmFaceKunlun() {
		// Each call reads the font file again and returns a new Typeface; nothing is cached.
		return Typeface.createFromAsset(context.getAssets(), "fonts/kunlun_bak.ttf");
	}

	public Typeface getFaceZhang() {
		return Typeface.createFromAsset(context.getAssets(), "fonts/zhs.ttf");
	}
}
