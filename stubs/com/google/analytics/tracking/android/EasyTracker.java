/*
 * The activity calls do nothing here, unlike Google Analytics' real tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for Google Analytics' EasyTracker, which can't be had here: it takes the activity
 * starts and stops and sends nothing.
 */
public class EasyTracker {

	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
