/*
 * Stand-in for the Google Mobile Ads SDK's AdSize, which no registry here serves. A negative
 * width or height means the banner takes the full width or its own height.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
