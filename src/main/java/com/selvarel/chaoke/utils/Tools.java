/*
 * Checks the external storage state before files there are read or written.
 */
package com.selvarel.chaoke.utils;

import android.os.Environment;

public class Tools {

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
