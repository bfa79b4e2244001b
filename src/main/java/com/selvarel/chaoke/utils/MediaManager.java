/*
 * Holds a context and starts the main activity of whichever app handles CATEGORY_APP_MUSIC.
 */
package com.selvarel.chaoke.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the phone's own music player.
 */
public class MediaManager {
	private Context context;

	public MediaManager(Context context) {
		this.context = context;
	}

	public void openSystemMediaPalyer() {
		// Throws ActivityNotFoundException when no app handles the music category.
		context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
	}
}
