/*
 * Stand-in for Firebase crash reporting, which no registry here serves: it keeps the collection
 * flag that it is given. Nothing is sent anywhere.
 */
package com.google.firebase.crash;

public final class FirebaseCrash {
	private static boolean sCrashCollectionEnabled = true;

	private FirebaseCrash() {
	}

	public static void setCrashCollectionEnabled(boolean enabled) {
		sCrashCollectionEnabled = enabled;
	}

	public static boolean isCrashCollectionEnabled() {
		return sCrashCollectionEnabled;
	}
}
