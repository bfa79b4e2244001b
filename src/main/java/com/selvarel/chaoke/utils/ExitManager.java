/*
 * One shared list of registered activities: screens add themselves, and remove or exit finish
 * them.
 */
package com.selvarel.chaoke.utils;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;

/**
 * Keeps the open activities so that a screen can close one of them or all at once.
 */
public class ExitManager {
	private static ExitManager instance;
	private final List<Activity> activities = new LinkedList<Activity>();

	/**
	 * Synchronized so that two threads cannot create two instances.
	 */
	public static synchronized ExitManager getInstance() {
		if (instance == null) {
			instance = new ExitManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void remove(Activity activity) {
		activities.remove(activity);
		// Finishes the activity even if it was never added.
		activity.finish();
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
