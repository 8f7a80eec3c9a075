/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves: it keeps the
 * test devices and the network extras that its Builder is given. No ad server is asked.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {
	private final List<String> mTestDevices;
	private final Map<Class<?>, Bundle> mNetworkExtras;

	private AdRequest(Builder builder) {
		mTestDevices = new ArrayList<>(builder.mTestDevices);
		mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
		return mNetworkExtras.get(adapterClass);
	}

	public static final class Builder {
		private final List<String> mTestDevices = new ArrayList<>();
		private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

		public Builder addTestDevice(String deviceId) {
			mTestDevices.add(deviceId);
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			mNetworkExtras.put(adapterClass, networkExtras);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
