package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's tracker, which no package registry serves. It keeps the calls
 * the game makes and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, Context context) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String page) {
	}

	public boolean dispatch() {
		return false;
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return false;
	}

	public void stop() {
	}
}
