/*
 * Stand-in for the Google Mobile Ads SDK's AdListener, which no registry here serves: the ad
 * events that an AdView or InterstitialAd reports. Each does nothing until overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
