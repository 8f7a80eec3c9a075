/*
 * Stand-in for Firebase Analytics, which no registry here serves: one per app, keeping the
 * collection flag that it is given. Nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance = null;

	private boolean mAnalyticsCollectionEnabled = true;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		mAnalyticsCollectionEnabled = enabled;
	}

	public boolean isAnalyticsCollectionEnabled() {
		return mAnalyticsCollectionEnabled;
	}
}
