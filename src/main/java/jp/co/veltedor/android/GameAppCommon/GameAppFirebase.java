/*
 * Passes two collection switches on to Firebase: analytics through the instance tied to the held
 * activity, and crash reporting through a static setting.
 */
package jp.co.veltedor.android.GameAppCommon;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Passes the consent's collection settings on to Firebase Analytics and crash reporting.
 */
public class GameAppFirebase {

    protected Activity mActivity = null;

    public GameAppFirebase(Activity activity) {
        mActivity = activity;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        FirebaseAnalytics.getInstance(mActivity).setAnalyticsCollectionEnabled(enabled);
    }

    public void setCrashCollectionEnabled(boolean enabled) {
        // Crash collection is a static setting, so it holds for the whole process and not for this
        // instance alone.
        FirebaseCrash.setCrashCollectionEnabled(enabled);
    }
}
