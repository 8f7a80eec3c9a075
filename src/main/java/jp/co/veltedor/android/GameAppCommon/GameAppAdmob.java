/*
 * Configures AdMob banner and interstitial ads, gated by two flags that another class sets:
 * whether ads are enabled and whether requests ask for non-personalized ads. initAdmob stores the
 * context, view and ad unit IDs, then sets up both ad types. Both load through getAdmobRequest,
 * which returns null while ads are disabled, so nothing is requested unless setEnableAdmob(true)
 * came before the load. Banner events post a layout-update Runnable through a Handler, the
 * interstitial requests a fresh ad after each close, and the last show time lives in a static
 * field shared by all instances.
 */
package jp.co.veltedor.android.GameAppCommon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class GameAppAdmob {

    private static final String TAG = "GameAppAdmob";

    private static final boolean  DEBUG_DISABLE_ADMOB = false; //falseに固定

    /** AdMobインターステシャル広告を表示してよいかを判定するための間隔時間(秒) 	*/
    /** デフォルト：3600秒（1時間） 		*/
    protected static double sInterstitialAdIntervalTime = 3600.0;

    /**  最後にインターステシャル広告を表示した時間 */
    protected static double sInterstitialAdSaveTime = 0;

    protected Context mContext = null;

    /** 広告用アドビュー */
    protected AdView mAdView = null;

    protected String mBannerID = null;
    protected String mInterstitalID = null;

    /** 広告用InterstitialAdView */
    protected InterstitialAd mInterstitialAd = null;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object, which must have one; posted layout callbacks run on that thread.
     */
    protected Handler mHandler = new Handler();
    protected Runnable mUpdateAdViewLayoutCallback = null;

    protected boolean mEnableAdmob = false;
    protected boolean mIsNonPersonalized = false;

    public static void setInterstitialAdIntervalTime(double interstitialAdIntervalTime) {
        sInterstitialAdIntervalTime = interstitialAdIntervalTime;
    }

    public static double getInterstitialAdIntervalTime() {
        return sInterstitialAdIntervalTime;
    }

    public void setNonPersonalized(boolean isNonPersonalized) {
        mIsNonPersonalized = isNonPersonalized;
    }

    public boolean isNonPersonalized() {
        return mIsNonPersonalized;
    }

    public void setEnableAdmob(boolean enableAdmob) {
        mEnableAdmob = enableAdmob;
    }

    public boolean isEnableAdmob() {
        return mEnableAdmob;
    }

    public void initAdmob(Context context, AdView adView, String bannerID, String interstitalID) {
        // Compared by reference: a repeat call with the same context and view does nothing even if
        // the ad unit IDs differ, so the IDs only change together with the view or context.
        if (  (mContext != context) || (mAdView != adView) ) {
            mContext      = context;
            mAdView       = adView;
            mBannerID     = bannerID;
            mInterstitalID = interstitalID;

            /** 広告用AdViewの設定を行う */
            initAdmobBannerView();

            /** 広告用InterstitialAdViewの設定を行う */
            initInterstitialAdView();
        }
    }

    public void setUpdateAdviewLayoutCallback(Runnable callback) {
        mUpdateAdViewLayoutCallback = callback;
    }

    /**
     * Posts rather than runs the callback, so it executes on the handler's thread after the
     * current message finishes; with no callback set this is a no-op.
     */
    public void updateAdviewLayout() {
        if (mUpdateAdViewLayoutCallback != null) {
            mHandler.post(mUpdateAdViewLayoutCallback);
        }
    }

    /**
     * 広告用AdViewの設定を行う
     */
    public void initAdmobBannerView() {
        // A layout with no ad container hands in no view, and then there is no banner to set up.
        if (mAdView == null) {
            return;
        }
        mAdView.setAdUnitId(mBannerID);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdListener(new ToastAdListener(mContext));

        AdRequest AdmobRequest = getAdmobRequest();
        if (AdmobRequest != null) {
            mAdView.loadAd(AdmobRequest);
        }
    }

    /**
     * AdMobインターステシャル広告を表示する.
     *
     * @param handler　ハンドラー
     * @param runnable 実行するタスク
     * @return 表示した場合には、true, 表示しなかった場合は false
     */
    public boolean showAdMobInterstitialAd(Handler handler, Runnable runnable) {

        boolean isShowAdView = false;

        // Unless an interstitial exists and has finished loading, nothing is shown, the runnable
        // is not posted and the time is not recorded.
        if ((mInterstitialAd != null) &&(mInterstitialAd.isLoaded())) {
            if (handler != null && runnable != null) {
                // インターステシャル広告表示直前の処理
                handler.post(runnable);
            }

            // The runnable above is only queued, so it runs after this method returns, not before
            // show() is called.
            mInterstitialAd.show();

            isShowAdView = true;

            sInterstitialAdSaveTime = System.currentTimeMillis();
        }

        return isShowAdView;
    }

    /**
     * Admob TestDeviceの設定
     */
    public static ArrayList<String> getAdmobTestDevices() {

        ArrayList<String> testDevices = new ArrayList<>();

        /** ADMOB用 TESTDEVICESを登録 */
        testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");//xxx:Device_id
        testDevices.add("04A17E1B7765AFD6CB01D3E220273CB4");//xxx:Device_id
        testDevices.add("CCF02BE10E88AD34307FD27ECC59EBBB");//xxx:Device_id
        testDevices.add("E4D7096E92D7819B4F3031795601507C");//xxx:Device_id
        testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDevices.add("047DEB67231E3B4A994F9D1AD2FE65A1");
        testDevices.add("FC580C887DA28C0E8894D1437B037165");
        testDevices.add("59E2C97166187A8EA21E7211A8C253C9");
        testDevices.add("2445EA542AE2DDE555CE339EDBE7584B");
        testDevices.add("2D1B88E1095D61F8CBE2BCCEB0C7900D");

        return testDevices;
    }

    /**
     * Every ID from getAdmobTestDevices is registered as a test device; when non-personalized is
     * set, an npa extra of "1" is attached through the AdMob adapter's network extras bundle.
     */
    public AdRequest getAdmobRequest() {
        AdRequest admobRequest = null;
        if (isEnableAdmob()) {
            AdRequest.Builder builder = new AdRequest.Builder();

            /** ADMOB用 TESTDEVICESを登録 */
            ArrayList<String> testDevices = getAdmobTestDevices();
            for (int index = 0; index < testDevices.size(); index++) {
                builder = builder.addTestDevice(testDevices.get(index));
            }

            if (isNonPersonalized()) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            admobRequest = builder.build();
        }
        return admobRequest;
    }

    private void initInterstitialAdView() {
        // The first call creates the interstitial, loads it and installs a close listener that
        // reloads; later calls only reload the existing object, which keeps its original context
        // and ad unit ID.
        if(mInterstitialAd == null ) {
            mInterstitialAd = new InterstitialAd(mContext);

            mInterstitialAd.setAdUnitId(mInterstitalID);

            requestNewInterstitial();

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
        }
        else {
            requestNewInterstitial();
        }
    }


    private void requestNewInterstitial() {
        if(mInterstitialAd != null ) {
            AdRequest admobRequest = getAdmobRequest();
            if (admobRequest != null) {
                mInterstitialAd.loadAd(admobRequest);
            }
        }
    }

    /**
     * Inner rather than static, so its callbacks reach the enclosing instance's
     * updateAdviewLayout; load, open, close and leaving the app each trigger it, while a failed
     * load does nothing.
     */
    public class ToastAdListener extends AdListener {

        private Context mContext;

        public ToastAdListener(Context context) {
            mContext = context;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
        }

        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            updateAdviewLayout();
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when the ad is displayed.
            updateAdviewLayout();
        }

        @Override
        public void onAdClosed() {
            updateAdviewLayout();
        }

        @Override
        public void onAdLeftApplication() {
            updateAdviewLayout();
        }
    }
}
