/*
 * Stand-in for the Google consent SDK's ConsentInformation, which no registry here serves: one per
 * app. There is no consent server to place the device, so its location stays unknown. The status
 * is the one saved on the device by the consent form, UNKNOWN until the form has been answered.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
	private static final String PREFS_NAME = "consent_information";
	private static final String PREF_CONSENT_STATUS = "consent_status";

	private static ConsentInformation sInstance = null;

	private final Context mContext;
	private final List<String> mTestDevices = new ArrayList<>();

	private ConsentInformation(Context context) {
		mContext = context;
	}

	public static synchronized ConsentInformation getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new ConsentInformation(app);
		}
		return sInstance;
	}

	public void addTestDevice(String deviceId) {
		mTestDevices.add(deviceId);
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return true;
	}

	/**
	 * Answers on the main thread with the saved status.
	 */
	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		final ConsentStatus consentStatus = getConsentStatus();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentInfoUpdated(consentStatus);
			}
		});
	}

	public ConsentStatus getConsentStatus() {
		String name = prefs().getString(PREF_CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
		return ConsentStatus.valueOf(name);
	}

	public void setConsentStatus(ConsentStatus consentStatus) {
		prefs().edit().putString(PREF_CONSENT_STATUS, consentStatus.name()).commit();
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
