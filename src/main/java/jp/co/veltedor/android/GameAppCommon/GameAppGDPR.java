/*
 * Turns the consent SDK's status into ad and data-collection settings, and shows a consent form
 * when no choice has been made. requestConsentInfoUpdate asks the SDK for the user's status, and
 * checkConsentStatus then writes the enable and non-personalized flags on GameAppAdmob and the
 * analytics and crash flags on GameAppFirebase. Only when the request location is in the EEA or
 * unknown and the status is UNKNOWN or unlisted is the completion posted, which here shows the
 * form. The form's result goes back through checkConsentStatus: closing it without a choice
 * finishes the activity, while picking ad-free posts the registered ad-free callback.
 */
package jp.co.veltedor.android.GameAppCommon;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class GameAppGDPR {
    private static final String TAG = "GameAppGDPR";

    private static final boolean DEBUG_ENABLE_GDRP_FLG = false;

    /**
     * Sent as the only publisher ID when requesting the consent status.
     */
    protected static final String ADMOB_PUBLISHER_ID = "pub-0000000000000000";

    /**
     * Default privacy policy address handed to the consent form; setPlivacyPolicyUrl replaces it
     * for forms built afterwards.
     */
    protected static final String VELTEDOR_PRIVACY_POLICY_URL = "http://www.gamepublisher.example/privacypolicy/privacypolicy_mobileapp.html";

    protected Activity mActivity = null;

    protected Handler    mHandler = null;
    protected GameAppAdmob mGameAppAdmob = null;
    protected GameAppFirebase mGameAppFirebase = null;
    protected Runnable mAdFreeOptionCallback = null;

    /** プライバシーポリシーURL*/
    protected String mPlivacyPolicyUrl = VELTEDOR_PRIVACY_POLICY_URL;
    /**
     * Assigned in showConsentForm before load(); the loaded listener reads this field rather than
     * a local, so it shows whichever form was built last.
     */
    protected ConsentForm mConsentForm = null;

    /**
     * Any argument but the activity may be null: every use of the handler, GameAppAdmob and
     * GameAppFirebase checks for null and skips that step.
     */
    public GameAppGDPR(Activity activity, Handler handler, GameAppAdmob gameAppAdmob, GameAppFirebase gameAppFirebase) {
        mActivity   = activity;
        mHandler = handler;
        mGameAppAdmob = gameAppAdmob;
        mGameAppFirebase = gameAppFirebase;
    }

    public static boolean isRequestLocationInEeaOrUnknown(Activity activity) {

        boolean isRequestLocationInEeaOrUnknown = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();

        return isRequestLocationInEeaOrUnknown;
    }

    public void setAdFreeOptionCallback(Runnable callback) {
        mAdFreeOptionCallback = callback;
    }

    public void setPlivacyPolicyUrl(String plivacyPolicyUrl) {
        mPlivacyPolicyUrl = plivacyPolicyUrl;
    }

    /**
     * Outside the EEA-or-unknown area the status is ignored: ads are personalized, collection is
     * on and the callback never runs. Inside it, NON_PERSONALIZED for example enables ads with the
     * non-personalized flag but turns analytics and crash collection off, while UNKNOWN disables
     * ads.
     */
    protected void checkConsentStatus(ConsentStatus consentStatus, Runnable completeCallback) {

        boolean isRequestLocationInEeaOrUnknown = isRequestLocationInEeaOrUnknown(mActivity);

        if (isRequestLocationInEeaOrUnknown) {
            try {
                // A null status makes the enum switch throw NullPointerException, which the empty
                // catch swallows, leaving all flags as they were.
                switch (consentStatus) {
                    case PERSONALIZED://ユーザーが同意の再確認をして、認証：個別に広告を表示
                        if (mGameAppAdmob != null) {
                            mGameAppAdmob.setEnableAdmob(true);
                            mGameAppAdmob.setNonPersonalized(false);
                        }

                        if (mGameAppFirebase != null) {
                            mGameAppFirebase.setAnalyticsCollectionEnabled(true);
                            mGameAppFirebase.setCrashCollectionEnabled(true);
                        }

                        break;

                    case NON_PERSONALIZED://ユーザーが同意の再確認をして、非認証：非個別表示
                        if (mGameAppAdmob != null) {
                            mGameAppAdmob.setEnableAdmob(true);
                            mGameAppAdmob.setNonPersonalized(true);
                        }

                        if (mGameAppFirebase != null) {
                            mGameAppFirebase.setAnalyticsCollectionEnabled(false);
                            mGameAppFirebase.setCrashCollectionEnabled(false);
                        }

                        break;

                    // UNKNOWN and any other status land here, and this is the only branch that
                    // runs completeCallback, posted through the handler rather than called
                    // directly.
                    case UNKNOWN: //初回起動時、Admob非表示,AdMobへの同意求めず
                    default:
                        if (mGameAppAdmob != null) {
                            mGameAppAdmob.setEnableAdmob(false);
                            mGameAppAdmob.setNonPersonalized(true);
                        }

                        if (mGameAppFirebase != null) {
                            mGameAppFirebase.setAnalyticsCollectionEnabled(false);
                            mGameAppFirebase.setCrashCollectionEnabled(false);
                        }

                        if ((completeCallback != null) && (mHandler != null)) {
                            mHandler.post(completeCallback);
                        }

                        break;
                }

            } catch (Exception e) {

            }
        }
        else {
            Log.d(TAG, "==checkConsentStatus consentStatus=" + consentStatus + ", isRequestLocationInEea=" + isRequestLocationInEeaOrUnknown);

            try {
                //非GDPR 地域は個別に広告配信
                if (mGameAppAdmob != null) {
                    mGameAppAdmob.setEnableAdmob(true);
                    mGameAppAdmob.setNonPersonalized(false);
                }

                if (mGameAppFirebase != null) {
                    mGameAppFirebase.setAnalyticsCollectionEnabled(true);
                    mGameAppFirebase.setCrashCollectionEnabled(true);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Registers the same test device list that ad requests use, then asks asynchronously; results
     * arrive in the listener, and a failure is only logged, so the flags keep their previous
     * values.
     */
    public void requestConsentInfoUpdate() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity);
        String[] publisherIds = {ADMOB_PUBLISHER_ID};

        //Admob TestDeviceの設定
        ArrayList<String> testDevices = GameAppAdmob.getAdmobTestDevices();
        for (int index = 0; index < testDevices.size(); index++) {
            consentInformation.addTestDevice(testDevices.get(index));
        }

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                isRequestLocationInEeaOrUnknown(mActivity);

                // User's consent status successfully updated.
                checkConsentStatus(consentStatus, new Runnable() {
                    @Override
                    public void run() {
                        showConsentForm();
                    }
                });

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d(TAG, "==requestConsentInfoUpdate: onFailedToUpdateConsentInfo [failed] :" + errorDescription);
            }

        });
    }

    public void showConsentForm() {

        URL privacyUrl = null;
        try {
            // A malformed address is logged and privacyUrl stays null; the form is still built
            // with that null.
            privacyUrl = new URL(mPlivacyPolicyUrl);
        } catch (MalformedURLException e) {
            Log.d(TAG, "==showConsentForm Error:" + e.toString());
            e.printStackTrace();
        }

        ConsentFormListener consentFormListener = new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                // Consent form loaded successfully.
                mConsentForm.show();
            }

            @Override
            public void onConsentFormOpened() {
                // Consent form was displayed.
            }

            @Override
            public void onConsentFormClosed(
                    ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                Runnable completeCallback = null;
                // The finishing callback exists only when ad-free was not chosen, and
                // checkConsentStatus runs it only for UNKNOWN: closing the form without a choice
                // quits the app, whereas choosing PERSONALIZED or NON_PERSONALIZED ignores it.
                if (!userPrefersAdFree) {
                    completeCallback  = new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "==showConsentForm App finish!!");
                            mActivity.finish();
                        }
                    };
                }

                checkConsentStatus(consentStatus, completeCallback);

                // Runs after checkConsentStatus has applied the flags, which cannot finish the
                // activity here because completeCallback is null when ad-free was chosen.
                if (userPrefersAdFree) {
                    if ((mAdFreeOptionCallback != null) && (mHandler != null)) {
                        mHandler.post(mAdFreeOptionCallback);
                    }
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // Consent form error.
                Log.d(TAG, "==showConsentForm onConsentFormError:" + errorDescription);
            }
        };

        // The ad-free choice is offered only when a callback is registered to handle it.
        if (mAdFreeOptionCallback != null) {
            mConsentForm = new ConsentForm.Builder(mActivity, privacyUrl)
                    .withListener(consentFormListener)
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build();
        } else {
            mConsentForm = new ConsentForm.Builder(mActivity, privacyUrl)
                    .withListener(consentFormListener)
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();
        }

        // Loading is asynchronous; the form is shown from onConsentFormLoaded, and a load error is
        // only logged.
        mConsentForm.load();
    }
}
