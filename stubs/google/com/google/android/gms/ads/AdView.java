/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView, which no registry here serves: a plain
 * view that keeps its unit id, size and listener. Loading asks no ad server; it marks the banner
 * loaded and reports onAdLoaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private static final int BANNER_HEIGHT_DP = 50;

	private String mAdUnitId = null;
	private AdSize mAdSize = null;
	private AdListener mAdListener = null;
	private boolean mLoaded = false;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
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

	/** As wide as it is let be, and a phone banner's height. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mLoaded = false;
		mAdListener = null;
	}
}
