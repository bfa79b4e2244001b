package com.selvarel.chaoke.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the phone's own music player.
 */
public class MediaManager {
	private static final String TAG = "MediaManager";
	private Context context;

	public MediaManager(Context context) {
		this.context = context;
	}

	public void openSystemMediaPalyer() {
		Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no music player", e);
		}
	}
}
