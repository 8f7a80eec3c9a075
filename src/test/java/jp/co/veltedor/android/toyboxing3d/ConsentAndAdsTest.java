/*
 * Drives the full game screen through the GameAppTestBase helpers. It checks the consent form
 * shown at start and how each answer sets ads and data collection. It also covers the options and
 * popup menus, the About dialog, and the banner and interstitial ads. Dialogs are reached through
 * Robolectric's latest-dialog shadow, and the main looper is idled after each answer so that the
 * posted results land before the asserts.
 */
package jp.co.veltedor.android.toyboxing3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import jp.co.veltedor.android.gles2.ShadowGLES2IF;

/** Consent, ads, menus and About on the game screen. */
public class ConsentAndAdsTest extends GameAppTestBase {

	@Test
	public void consentFormAtStartPersonalisedTurnsAdsAndCollectionOnAndIsKept() {
		start();
		// With no consent stored, the form is the latest dialog right after start.
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The choice takes effect through posted work, so the looper is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.mGameAppAdmob.isEnableAdmob());
		assertFalse(activity.mGameAppAdmob.isNonPersonalized());
		assertTrue(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());
		assertTrue(FirebaseCrash.isCrashCollectionEnabled());

		// closeScreen tears the first screen down but the stored consent survives. The second
		// start therefore shows no new form, and the latest dialog is still the old one.
		closeScreen();
		start();
		assertSame(form, ShadowDialog.getLatestDialog());
		assertTrue(activity.mGameAppAdmob.isEnableAdmob());
	}

	@Test
	public void consentFormNonPersonalisedAsksForNpaAndTurnsCollectionOff() {
		start();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Non-personalised consent still shows ads, but flagged npa, while both analytics and
		// crash collection go off.
		assertTrue(activity.mGameAppAdmob.isEnableAdmob());
		assertTrue(activity.mGameAppAdmob.isNonPersonalized());
		assertFalse(FirebaseAnalytics.getInstance(activity).isAnalyticsCollectionEnabled());
		assertFalse(FirebaseCrash.isCrashCollectionEnabled());
	}

	@Test
	public void consentFormClosedWithoutAChoiceFinishesTheGame() {
		start();
		// Dismissing the form without pressing a button counts as a refusal and ends the activity.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menusOfferAboutAndGdprWhoseItemOpensTheConsentForm() {
		start();
		Menu options = shadowOf(activity).getOptionsMenu();
		assertTrue(options.findItem(R.id.menu_about).isVisible());
		assertTrue(options.findItem(R.id.menu_gdpr).isVisible());

		// Kept so that the check below can tell a newly opened form from the one shown at start.
		Dialog startForm = ShadowDialog.getLatestDialog();
		click(R.id.game_menu_layout, "Menu");
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(popup.getMenu().findItem(R.id.menu_gdpr).isVisible());
		// The popup's click listener is called directly, as a tap on the GDPR item would call it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_gdpr));
		assertTrue(ShadowDialog.getLatestDialog() != startForm && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutShowsNameVersionAndLinks() {
		start();
		click(R.id.game_menu_layout, "About");
		Dialog about = ShadowDialog.getLatestDialog();
		// The label joins the app name with the version name that GameRulesTest shows
		// getVersionName returns.
		assertEquals("Boxing 3D ver 1.0.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.libjpeg_url_text)).getText().toString().contains("http://www.ijg.org/"));
	}

	@Test
	public void bannerLoadsOnlyWhileAdsAreEnabled() {
		start();
		// Three seconds let the delayed banner setup run. Without stored consent the banner view
		// is added but never loaded.
		advance(3);
		LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
		assertFalse(((AdView) adLayout.getChildAt(0)).isLoaded());
		// Pausing removes the banner view from the ad layout.
		controller.pause();
		assertEquals(0, adLayout.getChildCount());
	}

	@Test
	public void bannerIsSetUpOnlyOnAResumedScreenWithAnAdLayout() {
		start();
		controller.pause();
		// While the screen is paused the delayed setup adds nothing. After resume, another three
		// seconds add exactly one view.
		advance(3);
		LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
		assertEquals(0, adLayout.getChildCount());
		controller.resume();
		advance(3);
		assertEquals(1, adLayout.getChildCount());

		controller.pause();
		// initAdview is then run against content that has no ad layout; the test only needs this
		// not to throw.
		activity.setContentView(new LinearLayout(activity));
		activity.initAdview();
	}

	@Test
	public void bannerAndInterstitialShowWhenThePlayerIsKnockedOut() {
		// Consent stored before start means that no form appears and the banner loads.
		ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
		start();
		advance(3);
		LinearLayout adLayout = activity.findViewById(R.id.ad_layout);
		assertTrue(((AdView) adLayout.getChildAt(0)).isLoaded());

		fight();
		advance(5);
		// Fighter 0 is the player, so this knockout is recorded as a knockout loss.
		ShadowGLES2IF.knockout(0);
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("You lose"));
		assertEquals(1, today().knockout_lose_sum);
		// Backdating the round end by six seconds makes stage clear due on the next poll. The
		// interstitial then opens as a dialog that is not an AlertDialog.
		roundFinishedSecondsAgo(6);
		waitFor(() -> visible(R.id.game_stageclear_layout));
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing() && !(ad instanceof AlertDialog));
		ad.dismiss();
		// After it is dismissed the interstitial can be shown again, even with null arguments.
		assertTrue(activity.mGameAppAdmob.showAdMobInterstitialAd(null, null));
	}
}
