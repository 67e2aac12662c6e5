package com.galmetra.util;

import android.app.Application;

/**
 * Counts the app's created activities for the analytics session and remembers the class last
 * tracked.
 */
public class GoogleAnalyticsSessionManager {
	private static GoogleAnalyticsSessionManager instance;
	private int activityCount;
	private Class trackedClass;

	public static synchronized GoogleAnalyticsSessionManager initialize(Application application) {
		if (instance == null) {
			instance = new GoogleAnalyticsSessionManager();
		}
		return instance;
	}

	public static GoogleAnalyticsSessionManager getInstance() {
		return instance;
	}

	public synchronized void incrementActivityCount() {
		activityCount++;
	}

	public synchronized void decrementActivityCount() {
		activityCount--;
	}

	public synchronized int getActivityCount() {
		return activityCount;
	}

	public Class getTrackedClass() {
		return trackedClass;
	}

	public void setTrackedClass(Class trackedClass) {
		this.trackedClass = trackedClass;
	}
}
