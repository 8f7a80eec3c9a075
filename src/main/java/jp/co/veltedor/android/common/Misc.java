/*
 * Classifies the device as tablet or phone from its resource configuration; IsPhone negates
 * IsTablet, so each device is exactly one of the two.
 */
package jp.co.veltedor.android.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class Misc
{
	public static boolean IsPhone(Context context)
	{
		return !IsTablet(context);
	}

	// Before API 13 the screen size class is used, afterwards the smallest screen width
	@SuppressLint("NewApi")
	public static boolean IsTablet(Context context)
	{
		Configuration cfg = context.getResources().getConfiguration();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			return (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} else {
			// Smallest width ignores rotation, so the 600 dp test gives the same answer in either
			// orientation.
			return cfg.smallestScreenWidthDp >= 600;
		}
	}
}
