/*
 * Stand-in for the Google consent SDK's ConsentForm, which no registry here serves. It loads
 * nothing from the network: show() opens a plain dialog offering the options that the Builder
 * asked for. A choice is saved on the device; closing the dialog without one reports the saved
 * status.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

public class ConsentForm {
	private final Context mContext;
	private final URL mPrivacyUrl;
	private final ConsentFormListener mListener;
	private final boolean mPersonalizedAdsOption;
	private final boolean mNonPersonalizedAdsOption;
	private final boolean mAdFreeOption;
	private boolean mChosen = false;

	private ConsentForm(Builder builder) {
		mContext = builder.mContext;
		mPrivacyUrl = builder.mPrivacyUrl;
		mListener = builder.mListener;
		mPersonalizedAdsOption = builder.mPersonalizedAdsOption;
		mNonPersonalizedAdsOption = builder.mNonPersonalizedAdsOption;
		mAdFreeOption = builder.mAdFreeOption;
	}

	/**
	 * Calls onConsentFormLoaded at once on the calling thread and fetches nothing, whereas the
	 * SDK's form loads its page in a web view and reports loaded only when that page is ready.
	 */
	public void load() {
		mListener.onConsentFormLoaded();
	}

	/**
	 * Shows the dialog whether or not load() ran; the SDK's form calls onConsentFormError instead
	 * when it has not finished loading.
	 */
	public void show() {
		final ConsentInformation consentInformation = ConsentInformation.getInstance(mContext);
		mChosen = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle("Ads and your data")
				.setMessage("How may ads use your data? Privacy policy: " + mPrivacyUrl);
		if (mPersonalizedAdsOption) {
			builder.setPositiveButton("Personalized ads", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					choose(consentInformation, ConsentStatus.PERSONALIZED);
				}
			});
		}
		if (mNonPersonalizedAdsOption) {
			builder.setNegativeButton("Non-personalized ads", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					choose(consentInformation, ConsentStatus.NON_PERSONALIZED);
				}
			});
		}
		if (mAdFreeOption) {
			builder.setNeutralButton("Ad-free", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mChosen = true;
					mListener.onConsentFormClosed(consentInformation.getConsentStatus(), true);
				}
			});
		}
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!mChosen) {
					mListener.onConsentFormClosed(consentInformation.getConsentStatus(), false);
				}
			}
		});
		builder.show();
		mListener.onConsentFormOpened();
	}

	private void choose(ConsentInformation consentInformation, ConsentStatus consentStatus) {
		mChosen = true;
		consentInformation.setConsentStatus(consentStatus);
		mListener.onConsentFormClosed(consentStatus, false);
	}

	public static class Builder {
		private final Context mContext;
		private final URL mPrivacyUrl;
		private ConsentFormListener mListener = null;
		private boolean mPersonalizedAdsOption = false;
		private boolean mNonPersonalizedAdsOption = false;
		private boolean mAdFreeOption = false;

		public Builder(Context context, URL privacyUrl) {
			mContext = context;
			mPrivacyUrl = privacyUrl;
		}

		public Builder withListener(ConsentFormListener listener) {
			mListener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			mPersonalizedAdsOption = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			mNonPersonalizedAdsOption = true;
			return this;
		}

		public Builder withAdFreeOption() {
			mAdFreeOption = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
