/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves. Loading
 * asks no ad server; it marks the ad loaded. show() opens a plain full-screen dialog; once that
 * closes the ad is used up and onAdClosed is reported.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class InterstitialAd {
	private final Context mContext;
	private String mAdUnitId = null;
	private AdListener mAdListener = null;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		mLoaded = true;
		if (mAdListener != null) {
			mAdListener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) {
			return;
		}
		Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView text = new TextView(mContext);
		text.setText("Ad");
		dialog.setContentView(text);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				mLoaded = false;
				if (mAdListener != null) {
					mAdListener.onAdClosed();
				}
			}
		});
		dialog.show();
		if (mAdListener != null) {
			mAdListener.onAdOpened();
		}
	}
}
