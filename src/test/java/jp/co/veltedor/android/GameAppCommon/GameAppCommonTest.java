/*
 * Checks the consent rules of GameAppGDPR and the ads requests of GameAppAdmob on a plain
 * Robolectric activity, with no game screen. JUnit builds a new instance for each test method, so
 * each test gets its own admob and gdpr.
 */
package jp.co.veltedor.android.GameAppCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.firebase.crash.FirebaseCrash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent status rules and the ad request that follows from them. */
@RunWith(RobolectricTestRunner.class)
public class GameAppCommonTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();
	private final GameAppAdmob admob = new GameAppAdmob();
	/**
	 * The consent form request for UNKNOWN arrives as work posted to this main-looper handler,
	 * which is why the first test idles the looper before counting it.
	 */
	private final GameAppGDPR gdpr = new GameAppGDPR(activity, new Handler(Looper.getMainLooper()), admob, new GameAppFirebase(activity));

	@Test
	public void consentStatusSetsAdsAndCollection() {
		// A one-element array lets the lambda count calls, since a local int could not be changed
		// from inside it.
		final int[] formRequests = {0};
		Runnable showForm = () -> formRequests[0]++;

		gdpr.checkConsentStatus(ConsentStatus.PERSONALIZED, showForm);
		assertTrue(admob.isEnableAdmob());
		assertFalse(admob.isNonPersonalized());
		assertTrue(FirebaseCrash.isCrashCollectionEnabled());

		// A null status leaves the earlier PERSONALIZED result in place rather than turning ads
		// off.
		gdpr.checkConsentStatus(null, showForm);
		assertTrue(admob.isEnableAdmob());

		// UNKNOWN turns ads and crash collection off and asks for the form exactly once.
		gdpr.checkConsentStatus(ConsentStatus.UNKNOWN, showForm);
		assertFalse(admob.isEnableAdmob());
		assertFalse(FirebaseCrash.isCrashCollectionEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, formRequests[0]);
	}

	@Test
	public void adRequestOnlyWhileEnabledWithNpaWhenNotPersonalised() {
		// While ads are off, no request is built at all.
		assertNull(admob.getAdmobRequest());
		admob.setEnableAdmob(true);
		assertNull(admob.getAdmobRequest().getNetworkExtrasBundle(AdMobAdapter.class));
		admob.setNonPersonalized(true);
		// A non-personalised request carries the AdMob extras bundle with npa set to the string
		// "1".
		assertEquals("1", admob.getAdmobRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
	}
}
