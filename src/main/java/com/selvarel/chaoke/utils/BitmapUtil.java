/*
 * Reads and writes JPEG pictures in the Chaoke folder of external storage and makes resized
 * copies. saveBitmap and getBitmap use the same path, /Chaoke/share.jpg, so a screenshot saved by
 * one is read back by the other. Both scaling methods draw into a fresh ARGB_8888 bitmap.
 */
package com.selvarel.chaoke.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures kept on the SD card under /Chaoke, and scaling.
 */
public class BitmapUtil {

	private static final String TAG = BitmapUtil.class.getSimpleName();
	/** File name (under /Chaoke) of the saved share screenshot */
	public static final String SHARE_FILE_NAME = "share.jpg";

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** A picture under /Chaoke, or null when there is none */
	public static Bitmap getBitmap(String name) {
		File file = new File(getSDPath() + "/Chaoke/" + name);
		if (!file.exists()) {
			return null;
		}
		// decodeFile also returns null for a file that exists but cannot be decoded.
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Saves as JPEG to path, making the folders it needs */
	public static boolean save(Bitmap bitmap, String path) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100; the result is compress's own success flag. A FileNotFoundException from
			// opening the stream is an IOException, so it lands in the catch and gives false.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "save " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Saves the screenshot to be shared */
	public static boolean saveBitmap(Bitmap bitmap) {
		return save(bitmap, getSDPath() + "/Chaoke/" + SHARE_FILE_NAME);
	}

	/** Scaled to width x height; always a new bitmap, so the source may be recycled */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		Bitmap scaled = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(scaled);
		// A null source rectangle takes the whole bitmap, and the filter flag smooths the stretch.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/** Shrunk, keeping its proportions, to fit maxWidth x maxHeight (never enlarged) */
	public static Bitmap getScalBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		// For 1000x500 into 400x400 the scale is min(1, 0.4, 0.8) = 0.4, giving 400x200. A 100x50
		// picture keeps scale 1 and is copied at its own size.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		// Math.max keeps each side at least 1 pixel, since createBitmap rejects a zero size.
		return scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)));
	}
}
