/*
 * Runs the 3D boxing game screen. onCreate builds a GameAppView that shares one GLES2IF, and the
 * lifecycle methods start and stop drawing, a half-second UI timer and the banner ad together.
 * Each timer tick runs updateControlTimerHandler on the main thread. It reads scene, knockout and
 * clock values from GLES2IF, decides when a round has ended, adds the result to today's GameAppDB
 * record, and later shows the stage-clear screen, retries or restarts. Buttons and the back key
 * send GLES2IF commands along with a callback that re-runs updateGameInfoView, which shows at most
 * one overlay layout, the one matching the static _gameInfoViewState. Consent, banner and
 * interstitial ads go through GameAppGDPR and GameAppAdmob.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.veltedor.android.GameAppCommon.GameAppAdmob;
import jp.co.veltedor.android.GameAppCommon.GameAppFirebase;
import jp.co.veltedor.android.GameAppCommon.GameAppGDPR;
import jp.co.veltedor.android.common.Misc;
import jp.co.veltedor.android.gles2.GLES2IF;

public class GameAppActivity extends Activity {
	private static final String ToyBoxing3D_Banner_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String ToyBoxing3D_Interstitial_AD_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";

	@SuppressWarnings("unused")
	private static final String TAG = "GameAppActivity";

	private GameAppView mView =  null;

	// 3D
	// share an instance with this game view.
	private GLES2IF mGLES2IF = null;

	/**
	 * Bound to the thread that constructs the activity, which is the main thread. Timer ticks,
	 * command callbacks and ad work posted here therefore run where views may be touched.
	 */
	private Handler mHandler = new Handler();

	private static boolean mFirstTime = true;
	/**
	 * Wall-clock seconds when a knockout was first seen on the opening scene in AI mode; 0 means
	 * none is pending. Because it is static, it outlives a recreated activity instance.
	 */
	static double _updateTimer_knockoutTimeSec = 0;
	/**
	 * Wall-clock seconds when the current round was judged finished; 0 means no finished round is
	 * waiting. Later ticks compare it against 5 s (stage-clear screen) or 10 s (automatic retry).
	 */
	static double _updateTimer_roundFinishedTimeSec = 0;

	// WalkThrough Tutorial
	private CWalkthroughLayout mWalkthrough_layout = null;

	/**
	 * Created at field initialisation so it already exists when onCreate hands it to GameAppGDPR.
	 */
	protected GameAppAdmob mGameAppAdmob = new GameAppAdmob();
	protected GameAppGDPR mGameAppGDPR = null;
	private GameAppFirebase mGameAppFirebase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Made first because the GDPR helper takes it, along with the handler and the Admob
		// helper.
		mGameAppFirebase = new GameAppFirebase(this);

		mGameAppGDPR = new GameAppGDPR(this, mHandler, mGameAppAdmob, mGameAppFirebase);

		mGameAppGDPR.requestConsentInfoUpdate();

		GameAppAdmob.setInterstitialAdIntervalTime(0);

		// Phones are locked to portrait; other devices keep the default orientation.
		if (Misc.IsPhone(getApplicationContext())) {
			// Phone: portrait only
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.gles2_layout);

		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.gles2_base);

		// 3D
		// share an instance with this game view.
		if (mGLES2IF == null) {
			mGLES2IF = new GLES2IF(this);
		}
		mView = new GameAppView(getApplication(), mGLES2IF);
		mGLES2IF.setGLSurfaceView(mView);
		baseLayout.addView(mView);

		// WalkThrough Tutorial
		mWalkthrough_layout = (CWalkthroughLayout) findViewById(R.id.walkthrough_layout);
		// The walkthrough layout is optional in the inflated layout, so init only runs when it is
		// present.
		if (mWalkthrough_layout != null) {
			mWalkthrough_layout.init();
		}

	}


	@Override
	protected void onPause() {
		// Drawing and the 500 ms UI timer stop before the GL view is paused. onResume restarts
		// them in the reverse order, turning drawing back on last.
		GLES2IF.setDrawStop(true);
		stopUpdateTimer();

		if (mAdView != null) {
			mAdView.pause();
		}

		// A banner set-up still pending from onResume is dropped. The next resume posts it again.
		mHandler.removeCallbacksAndMessages(mInitAdViewToken);
		// Removes the banner from its parent and destroys it. A new one is built by initAdview
		// about 3 s after the next resume.
		disposeAddView();

		// 3D
		// an instance with this game view.
		mView.onPause();
		// Paired with setInitedGLES2IF(true) in onResume, after the view has resumed.
		GLES2IF.setInitedGLES2IF(false);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mFirstTime) {
			mFirstTime = false;
		}

		// 3D
		// an instance with this game view.
		GLES2IF.ResetCamera();
		mView.onResume();
		GLES2IF.setInitedGLES2IF(true);

		startUpdateTimer();

		// _gameInfoViewState is static and outlives a recreated activity. The no-argument form
		// re-applies that saved state to this instance's freshly inflated layouts.
		updateGameInfoView();

		// The banner set-up runs 3000 ms after resume, tagged with mInitAdViewToken so that
		// onPause can cancel it if it has not yet run.
		startInitAdViewPost(3000);

		if (mAdView != null) {
			mAdView.resume();
		}

		// Drawing is enabled only after the view, the timer and the info layout have been set up.
		GLES2IF.setDrawStop(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true keeps the default back handling from finishing the activity. doBack
		// decides whether to finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onDestroy() {
		if (mView != null) {
			mView.onPause();
		}

		// After onPause has run, mAdView is already null, so this only acts if a banner exists at
		// this point.
		disposeAddView();
		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint() {
		// Stops the UI timer and drawing as the user leaves. onPause repeats both, and
		// stopUpdateTimer does nothing when the timer is already gone.
		stopUpdateTimer();

		GLES2IF.setDrawStop(true);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// The GDPR item is shown only when GameAppGDPR reports the request location as in the EEA
		// or unknown.
		boolean on_inEeaOrUnknown = GameAppGDPR.isRequestLocationInEeaOrUnknown(GameAppActivity.this);

		MenuItem item_GDPR = menu.findItem(R.id.menu_gdpr);
		if (item_GDPR != null)
		{
			item_GDPR.setVisible(on_inEeaOrUnknown);
		}

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result_ok = false;

		// Unhandled items return false, so they fall through to any other handling.
		switch (item.getItemId()) {
		case R.id.menu_about:
			doAbout();
			result_ok = true;
			break;

		case R.id.menu_gdpr:
			mGameAppGDPR.showConsentForm();
			result_ok = true;
			break;

		default:
			break;
		}

		return result_ok;
	}


	/**
	 * The popup inflates the same menu resource and routes clicks to onOptionsItemSelected, so it
	 * acts like the options menu. onPrepareOptionsMenu is called by hand so that the GDPR item
	 * follows the same visibility rule.
	 */
	public void onClickMenu(View view) {

		PopupMenu popup = new PopupMenu(this, view);

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.optionsmenu, popup.getMenu());
		// apply onPrepareOptionsMenu to the popup menu
		onPrepareOptionsMenu(popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});

		popup.show();
	}


	/**
	 * Non-null only while the timer is running.
	 */
	private Timer mUpdateTimer;

	/**
	 * The Timer thread fires at once and then every 500 ms. Each tick only posts to mHandler, so
	 * updateControlTimerHandler runs on the main thread where findViewById and setText are
	 * allowed. The null check keeps a second start from creating a second timer.
	 */
	private void startUpdateTimer() {
		if (mUpdateTimer == null) {
			mUpdateTimer = new Timer();
			mUpdateTimer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							mHandler.post(new Runnable() {
								public void run() {
									updateControlTimerHandler();
								}
							});
						}
					},
					0, 500);	// every 500 msec
		}
	}

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and the next
	 * start creates a new Timer.
	 */
	private void stopUpdateTimer() {
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = null;
		}
	}


	/**
	 * Get Version Name
	 *
	 * @param activity
	 * @return version name, or "" if unavailable
	 */
	public static String getVersionName(Activity activity) {
		// Looks up the fixed GAMEAPP_PACKAGE_NAME, not the caller's own package. It returns an
		// empty string when activity is null or the package is not found, because
		// NameNotFoundException is caught and dropped.
		String result = "";
		if (activity != null ) {
			PackageManager manager = activity.getPackageManager();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(GAMEAPP_PACKAGE_NAME, 0);
				result = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return result;
	}

	/**
	 * Same value as this class's Java package.
	 */
	private final static String	GAMEAPP_PACKAGE_NAME	= "jp.co.veltedor.android.toyboxing3d";

	/**
	 * Builds the about dialog from about_view. The version line reads as the app_name string, then
	 * " ver ", then getVersionName. builder.show() creates the dialog and displays it.
	 */
	private void doAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.about_view, null);

		// view name, versionName
		String app_name = getString(R.string.app_name);
		String text = app_name + " ver " + getVersionName(this);
		TextView versionName = (TextView)layout.findViewById(R.id.version_text);
		if (versionName != null) {
			versionName.setText(text);
		}

		builder.setTitle(app_name);
		builder.setView(layout);
		builder.setIcon(R.mipmap.ic_launcher);

		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
			}
		});

		// Create the AlertDialog object
		builder.create();

		// Link
		TextView url_text = (TextView)layout.findViewById(R.id.url_text);
		TextView bullet_url_text = (TextView)layout.findViewById(R.id.bullet_url_text);
		TextView maoudamashii_url_text = (TextView)layout.findViewById(R.id.maoudamashii_url_text);
		TextView libjpeg_url_text = (TextView)layout.findViewById(R.id.libjpeg_url_text);

		// One listener is shared by all four link TextViews. Returning false leaves every touch to
		// the TextView's own handling.
		final View.OnTouchListener urlTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				TextView textView = (TextView)view;
				textView.getText().toString();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				return false;
			}
		};

		if (url_text != null) {
			url_text.setOnTouchListener(urlTouchListener);
		}
		if (bullet_url_text != null) {
			bullet_url_text.setOnTouchListener(urlTouchListener);
		}
		if (maoudamashii_url_text != null) {
			maoudamashii_url_text.setOnTouchListener(urlTouchListener);
		}
		if (libjpeg_url_text != null) {
			libjpeg_url_text.setOnTouchListener(urlTouchListener);
		}
		builder.show();
	}

	/**
	 * Opens the url with ACTION_VIEW. startActivity throws ActivityNotFoundException when no
	 * installed app handles the Uri, and nothing here catches it.
	 */
	static public void openWeb(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}


	private void updateControlTimerHandler() {
		// Nothing on screen changes until GLES2IF reports that the game world exists.
		if (GLES2IF.IsWorldExists())
		{
			TextView fps_text = (TextView) findViewById(R.id.fps_text);
			if (fps_text != null)
			{
				float sum_fps = GLES2IF.GetFps();
				// One decimal place: a value of 59.94 shows as "FPS 59.9".
				String text = String.format("FPS %.1f", sum_fps);
				fps_text.setText(text);
			}
			TextView stage_level_label = (TextView) findViewById(R.id.gamePlaying_stage_level_label);
			TextView score_label = (TextView) findViewById(R.id.gameRecord_score_label);

			TextView player_score_label = null;
			TextView player_time_label = null;

			final boolean on_isTablet = Misc.IsTablet(getApplicationContext());

				// Tablets and phones use different score and time label ids. updateGameInfoView
				// shows the matching container.
				player_score_label = (TextView) findViewById(on_isTablet ? R.id.score_label : R.id.score_label_phone);
				player_time_label = (TextView) findViewById(on_isTablet ? R.id.time_label : R.id.time_label_phone);

			int game_scene = GLES2IF.GetGameScene();

			// Index 0 is the red player and index 1 the blue side, as in the IsKnockout calls
			// below.
			final boolean player_ko[] = { false, false };
			boolean auto_restart = false;
			boolean ai_mode = false;

			// Milliseconds become fractional seconds, e.g. 12345 ms becomes 12.345.
			final double sys_time_sec = System.currentTimeMillis() / 1000.0;

			if (GLES2IF.IsWorldExists()) {
				ai_mode = GLES2IF.IsAImode();
				player_ko[0] = GLES2IF.IsKnockout(0);	// Red Player
				player_ko[1] = GLES2IF.IsKnockout(1);	// Blue AI

				switch (game_scene) {
					case GameScene_Opening:
						// On the opening scene in AI mode, the first tick with a knockout records
						// the time. Ticks are 0.5 s apart, so a knockout seen at 100.0 does
						// nothing at 110.0 (10 is not greater than 10) and restarts at 110.5. The
						// restart sets auto_restart to skip the rest of this tick.
						if (ai_mode && (player_ko[0] || player_ko[1])) {
							if (_updateTimer_knockoutTimeSec == 0) {
								_updateTimer_knockoutTimeSec = sys_time_sec;
							}
							else {
								// finished KO. auto restart
								if (10 < sys_time_sec - _updateTimer_knockoutTimeSec) {
									// auto restart
									if (game_scene == GameScene_Opening) {
										setupGameStage(GLES2IF.CommandStatus_OpeningGameStage, 1);
										updateGameInfoView(GameScene_Opening);
										auto_restart = true;
									}
									_updateTimer_knockoutTimeSec = 0;
								}
							}
						}
						else {
							// Any tick without a pending AI knockout clears the time, so a later
							// knockout starts a fresh 10 s wait.
							_updateTimer_knockoutTimeSec = 0;
						}
						break;

					default:
						break;
				}
			}

			if (!auto_restart) {
				if (game_scene == GameScene_Opening) {
					// GameScene_Opening is 0, the same value as GameInfoView_GameMenu, so this
					// shows the menu layout. It only happens when the state is Unknown, for
					// example on the first tick after start.
					if (_gameInfoViewState == GameInfoView_Unknown) {
						updateGameInfoView(GameScene_Opening);
						stage_level_label.setText("");
						score_label.setText("");
					}

				}
				else if (game_scene == GameScene_Testing) {
					if (_gameInfoViewState == GameInfoView_Unknown) {
						updateGameInfoView(GameInfoView_GameTesting);
					}
				}
				else if (game_scene == GameScene_GamePlaying) {

					double stage_time_sec = GLES2IF.GetStageTimeSec();

					double stage_rest_time_sec = GLES2IF.GetStageRestTimeSec();
					double stage_start_time_sec = GLES2IF.GetStageStartTimeSec();
					double stage_end_time_sec = GLES2IF.GetStageEndTimeSec();

					int roundscore_round_index = GLES2IF.GetRoundScoreRoundIndex();
					int roundscore_winner = GLES2IF.GetRoundScoreWinner();
					boolean roundscore_isKO = GLES2IF.GetRoundScoreIsKnockout();
					double roundscore_round_time = GLES2IF.GetRoundScoreRoundTimeLimit();

					boolean is_finished_round_ok = false;
					// An end time of 0 means the round is still running, so this branch judges
					// whether it has just ended.
					if (stage_end_time_sec == 0) {
						// round in progress: check whether it has finished
						if (player_ko[0] && player_ko[1]) {
							// Draw
							GLES2IF.FinishedRound(-1, true);
							is_finished_round_ok = true;
							_updateTimer_roundFinishedTimeSec = sys_time_sec;
						}
						else if (player_ko[0] || player_ko[1]) {
							// Red Player or Blue Player
							int winner = (!player_ko[0]) ? 0 : 1;
							GLES2IF.FinishedRound(winner, true);
							is_finished_round_ok = true;
							_updateTimer_roundFinishedTimeSec = sys_time_sec;
						}
						else {
							// Only an exact 0 remaining time counts as time up. It finishes the
							// round with no winner (-1) and not by knockout.
							if (0 == stage_rest_time_sec) {
								// Time up
								GLES2IF.FinishedRound(-1, false);
								is_finished_round_ok = true;
								_updateTimer_roundFinishedTimeSec = sys_time_sec;
							}
							else {
								// default
								_updateTimer_roundFinishedTimeSec = 0;
							}
						}

						// FinishedRound changes the stage and round-score values, so they are read
						// again. The record and the labels below then use the finished round.
						if (is_finished_round_ok) {
							// refresh values after finishing the round
							stage_time_sec = GLES2IF.GetStageTimeSec();

							stage_rest_time_sec = GLES2IF.GetStageRestTimeSec();
							stage_start_time_sec = GLES2IF.GetStageStartTimeSec();
							stage_end_time_sec = GLES2IF.GetStageEndTimeSec();

							roundscore_round_index = GLES2IF.GetRoundScoreRoundIndex();
							roundscore_winner = GLES2IF.GetRoundScoreWinner();
							roundscore_isKO = GLES2IF.GetRoundScoreIsKnockout();
							roundscore_round_time = GLES2IF.GetRoundScoreRoundTimeLimit();
						}

						// Every path of the running-round branch either sets this time or zeroes
						// it, so the record is written only on the tick where the round was just
						// finished.
						if (0 != _updateTimer_roundFinishedTimeSec) {
							// Round Record
							Context context = getApplicationContext();
							if (context != null) {
								// The record row is created before today's record is queried.
								// Example: blue knocked out gives winner 0, so round_count,
								// win_sum and knockout_win_sum each go up by one. A time-up draw
								// (-1) adds to draw_sum only.
								GameAppDB.CreateGameRecord(context);

								GameAppDB.GameRecord game_rec = GameAppDB.QueryGameRecord(context, GameAppDB.todayLocalDateStr());

								game_rec.round_count++;
								if (roundscore_winner == 0) {
									game_rec.win_sum++;
									if (roundscore_isKO) game_rec.knockout_win_sum++;
								} else if (roundscore_winner == 1) {
									game_rec.lose_sum++;
									if (roundscore_isKO) game_rec.knockout_lose_sum++;
								} else if (roundscore_winner == -1) {
									game_rec.draw_sum++;
								}
								GameAppDB.UpdateGameRecord(context, game_rec);
							}
						}

						// During the first 3 s of a stage, the round number is shown one-based:
						// index 0 gives label_round followed by 1. The score label shows "1" on
						// tablets and "R1" on phones.
						if (stage_time_sec < 3) {
							String round_count_label = String.format("%s %d", getString(R.string.label_round), roundscore_round_index+1);

							// ingame
							stage_level_label.setText(round_count_label);
							stage_level_label.setVisibility(View.VISIBLE);

							// score
							if (on_isTablet)	player_score_label.setText(String.format("%d", roundscore_round_index+1));
							else				player_score_label.setText(String.format("R%d", roundscore_round_index+1));
						}
						else {
							// stage_time_sec >= 3
							if (!player_ko[0] && !player_ko[1] && 0 != stage_end_time_sec) {
								stage_level_label.setText(getString(R.string.label_draw));
								stage_level_label.setVisibility(View.VISIBLE);
							}
							else if (player_ko[0] && player_ko[1]) {
								// Draw
								stage_level_label.setText(getString(R.string.label_draw));
								stage_level_label.setVisibility(View.VISIBLE);
							}
							else if (player_ko[0] || player_ko[1]) {
								String win_lose_label = "";
								if (ai_mode) {
									win_lose_label = (player_ko[1]) ? getString(R.string.message_red_wins):getString(R.string.message_blue_wins);
								}
								else {
									win_lose_label = (player_ko[1]) ? getString(R.string.message_you_win):getString(R.string.message_you_lose);
								}
								// ingame
								stage_level_label.setText(win_lose_label);
								stage_level_label.setVisibility(View.VISIBLE);
							}
							else if (!player_ko[0] && !player_ko[1]) {
								stage_level_label.setText("");
								score_label.setText("");
							}
						}

						// The clock updates only while the round runs. Example: 75.8 s left gives
						// rest_min 1 and rest_sec (int)75.8 % 60 = 15, shown as "01:15".
						if (0 == stage_end_time_sec) {
							String time_sec = "00:00";
							int rest_min = (int) (stage_rest_time_sec / 60);
							int rest_sec = ((int) stage_rest_time_sec % 60);

							if (player_time_label != null) time_sec = String.format("%02d:%02d", rest_min, rest_sec);

							if (player_time_label != null) player_time_label.setText(time_sec);
						}
					}
					else if (!ai_mode) {
						// Boxing match
						if (0 != _updateTimer_roundFinishedTimeSec && 5.0 < (sys_time_sec - _updateTimer_roundFinishedTimeSec)) {
							stage_level_label.setText("");
							score_label.setText("");
							// display stage clear screen
							clearGamePlayingStage("");
							_updateTimer_roundFinishedTimeSec = 0;

							if (player_ko[0]) {
								// Player is knockout!!
								doInterstitialAd();
							}
						}
					} else {
						// AI Mode
						if (0 != _updateTimer_roundFinishedTimeSec && 10.0 < (sys_time_sec - _updateTimer_roundFinishedTimeSec)) {
							stage_level_label.setText("");
							score_label.setText("");

							// retry current stage
							doRetryStage();
							_updateTimer_roundFinishedTimeSec = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Control Layout
	 */
	private void layoutControl() {
		updateAdviewLayout();
	}

	/**
	 * Action(Command)
	 */

	private Runnable updateGameInfoViewCallback = new Runnable() {
		@Override
		public void run() {
			int game_scene = GLES2IF.GetGameScene();
			updateGameInfoView(game_scene);
		}
	};

	private void openingGameStage() {
		// Each helper below sends one GLES2IF command with mHandler and
		// updateGameInfoViewCallback, so the info layout follows the scene once the command is
		// handled.
		GLES2IF.SetCommand(GLES2IF.CommandStatus_OpeningGameStage, mHandler, updateGameInfoViewCallback);
	}
	private void endingGameStage() {
		GLES2IF.SetCommand(GLES2IF.CommandStatus_EndingGameStage, mHandler, updateGameInfoViewCallback);
	}
	private void testingGameStage() {
		GLES2IF.SetCommand(GLES2IF.CommandStatus_TestingGameStage, mHandler, updateGameInfoViewCallback);
	}
	private void newGamePlayingStage() {
		GLES2IF.SetCommand(GLES2IF.CommandStatus_NewGameStage, mHandler, updateGameInfoViewCallback);
	}
	private void setupGamePlayingStage(int game_stage_index) {
		GLES2IF.SetCommand(GLES2IF.CommandStatus_PlayingGameStage, mHandler, updateGameInfoViewCallback, game_stage_index);
	}
	private void nextGameStage() {
		GLES2IF.SetCommand(GLES2IF.CommandStatus_NextStage, mHandler, updateGameInfoViewCallback);
	}
	private void retryGameStage() {
		GLES2IF.SetCommand(GLES2IF.CommandStatus_RetryStage, mHandler, updateGameInfoViewCallback);
	}
	/**
	 * Adds an option value to the command; doBoxingFight passes 0 and doBoxingAI passes 1.
	 */
	private void setupGameStage(int command, int option) {
		GLES2IF.SetCommand(command, mHandler, updateGameInfoViewCallback, option);
	}
	private void clearGamePlayingStage(String label_str) {
		updateGameInfoView(GameInfoView_GameStageClear, label_str);
	}

	/**
	 * Holds the info view state currently shown; -1 (Unknown) makes the next updateGameInfoView
	 * redraw. Because it is static, it is shared across activity instances.
	 */
	private static int _gameInfoViewState = -1;

	private static String sGameStageClearStatusMessage;

	/**
	 * Compared against the values returned by GLES2IF.GetGameScene.
	 */
	static final int GameScene_Opening = 0;
	static final int GameScene_GamePlaying = 1;
	static final int GameScene_Ending = 2;
	static final int GameScene_Testing = 3;
	static final int GameScene_Count = 4;

	/**
	 * updateGameInfoView
	 *
	 * Shows the info layout for the given state and hides the others.
	 */

	static final int GameInfoView_Unknown = -1;
	static final int GameInfoView_GameMenu = 0;
	static final int GameInfoView_GamePlaying = 1;
	static final int GameInfoView_GameStageClear = 2;
	static final int GameInfoView_GameRecord = 3;
	static final int GameInfoView_GameTesting = 4;

	/**
	 * Every layout switch resets this to false and pushes it to the game view.
	 */
	private boolean _enabledTouches = false;

	private void updateGameInfoView() {
		// Remembers the current state, then marks it Unknown so the call below counts as a change
		// and re-applies every visibility.
		int game_scene = _gameInfoViewState;
		// force refresh
		_gameInfoViewState = GameInfoView_Unknown;
		updateGameInfoView(game_scene, null);
	}

	private void updateGameInfoView(int game_scene) {
		updateGameInfoView(game_scene, null);
	}
	private void updateGameInfoView(int game_scene, String label_str) {
		// Does nothing when the requested state is already shown, so repeated calls with the same
		// value are cheap.
		boolean is_dirty = (_gameInfoViewState != game_scene) ? true:false;
		if (is_dirty) {
			LinearLayout game_menu_layout = (LinearLayout)findViewById(R.id.game_menu_layout);
			LinearLayout game_playing_layout = (LinearLayout)findViewById(R.id.game_playing_layout);
			LinearLayout game_stageclear_layout = (LinearLayout)findViewById(R.id.game_stageclear_layout);
			LinearLayout game_record_layout = (LinearLayout)findViewById(R.id.game_record_layout);
			LinearLayout game_testing_layout = (LinearLayout)findViewById(R.id.game_testing_layout);
			LinearLayout walkthrough_layout = (LinearLayout)findViewById(R.id.walkthrough_layout);

			// Each of the five layouts is visible only when it matches game_scene. Unknown (-1)
			// therefore hides them all.
			game_menu_layout.setVisibility((game_scene == GameInfoView_GameMenu) ? View.VISIBLE:View.GONE);
			game_playing_layout.setVisibility((game_scene == GameInfoView_GamePlaying) ? View.VISIBLE:View.GONE);
			game_stageclear_layout.setVisibility((game_scene == GameInfoView_GameStageClear) ? View.VISIBLE:View.GONE);
			game_record_layout.setVisibility((game_scene == GameInfoView_GameRecord) ? View.VISIBLE:View.GONE);
			game_testing_layout.setVisibility((game_scene == GameInfoView_GameTesting) ? View.VISIBLE:View.GONE);

			TextView stage_level_label = (TextView) findViewById(R.id.gamePlaying_stage_level_label);
			TextView score_label = (TextView) findViewById(R.id.gameRecord_score_label);

			// The new state is recorded before the per-state set-up below runs.
			_gameInfoViewState = game_scene;

			_enabledTouches = false;
			mView.setEnabledTouches(_enabledTouches);

			final int color_lightblue = getResources().getColor(R.color.lightblue);
			final int color_gray = getResources().getColor(R.color.grey);

			if (game_scene == GameInfoView_GameMenu) {
				// Menu
				stage_level_label.setText("");
				score_label.setText("");
			} else if (game_scene == GameInfoView_GamePlaying) {
				// PlayingInfo

				// walkthrough and help button are hidden for stage index 1
				int game_stage_index = GLES2IF.GetGameStageIndex();
				walkthrough_layout.setVisibility((game_stage_index == 1) ? View.INVISIBLE:View.VISIBLE);
				ImageButton game_playing_help_button = (ImageButton) findViewById(R.id.game_playing_help_button);
				if (game_playing_help_button != null) {
					game_playing_help_button.setVisibility((game_stage_index != 1) ? View.VISIBLE:View.INVISIBLE);
				}

				final boolean on_isTablet = Misc.IsTablet(getApplicationContext());
				FrameLayout score_label_tablet_layout = (FrameLayout) findViewById(R.id.score_label_tablet_layout);
				LinearLayout score_label_phone_layout = (LinearLayout)findViewById(R.id.score_label_phone_layout);
				// Exactly one score container is shown, matching the tablet or phone label ids
				// that the timer writes to.
				score_label_tablet_layout.setVisibility(on_isTablet ? View.VISIBLE:View.GONE);
				score_label_phone_layout.setVisibility(on_isTablet ? View.GONE:View.VISIBLE);

			} else if (game_scene == GameInfoView_GameStageClear) {
				// Game Stage Clear Info
				Button Button_next = (Button) findViewById(R.id.button_next);
				if (Button_next != null) {
					Button_next.setVisibility(View.GONE);
				}

			  	stage_level_label.setText("");
				score_label.setText("");

			} else if (game_scene == GameInfoView_GameRecord) {
				// Record
				if (getApplicationContext() != null) {
					String today_str = GameAppDB.todayLocalDateStr();

					// get today
					GameAppDB.GameRecord game_rec = GameAppDB.QueryGameRecord(this, today_str);

					// get SUM
					GameAppDB.GameRecord game_rec_sum = GameAppDB.QueryGameRecordSum(this);

					String	todays_label_str = String.format("%s\n%s %d\n%s %d\n%s %d\n%s %d\n",
							today_str,
							getString(R.string.label_round_count),
							game_rec.round_count,
							getString(R.string.label_wins),
							game_rec.win_sum,
							getString(R.string.label_losses),
							game_rec.lose_sum,
							getString(R.string.label_draws),
							game_rec.draw_sum);

					String all_records_label_str = String.format("%s\n%s %d\n%s %d\n%s %d\n%s %d\n",
							getString(R.string.label_all_records),
							getString(R.string.label_round_count),
							game_rec_sum.round_count,
							getString(R.string.label_wins),
							game_rec_sum.win_sum,
							getString(R.string.label_losses),
							game_rec_sum.lose_sum,
							getString(R.string.label_draws),
							game_rec_sum.draw_sum);

					label_str = String.format("%s\n%s", todays_label_str, all_records_label_str);
					if (score_label != null) {
						score_label.setText(label_str);
					}
				}
			}
		}
	}


	/**
	 * Button Click
	 */
	public void onBoxingFight(View view) {
		doBoxingFight();
	}

	public void onBoxingAI(View view) {
		doBoxingAI();
	}

	public void onRecord(View view) {
		doRecord();
	}

	public void onMenu(View view) {
		doMenu();
	}

	public void onNextStage(View view) {
		doNextStage();
	}

	public void onRetryStage(View view) {
		doRetryStage();
	}

	public void onBack(View view) {
		doBack();
	}

	public void onAbout(View view) {
		doAbout();
	}

	// ChangeView
	public void onChangeView(View view) {
		doChangeView();
	}

	// Help WalkThrough
	public void onHelp(View view) {
		doHelp();
	}

	// Test Reset
	public void onTestReset(View view) {
		retryGameStage();
	}

	void doChangeView() {
		int view_type = GLES2IF.GetViewType();
		int next_view_type = GLES2IF.viewType_default;
		// Each view type steps up by one, and the last one wraps to the default. Together with the
		// skip of the target model view below, the cycle is 0, 1, 3, 4, 0.
		if (view_type < GLES2IF.viewType_count - 1) {
			view_type++;
			next_view_type = view_type;
		}

		// the target model view is skipped
		if (next_view_type == GLES2IF.viewType_target_model) next_view_type = GLES2IF.viewType_target_1stps;

		GLES2IF.SetViewType(next_view_type);
		// reset parameters
		GLES2IF.ResetCamera();
	}

	// Help WalkThrough
	public void doHelp() {
		if (mWalkthrough_layout != null) {
			mWalkthrough_layout.doShowHelp(true);
		}
	}


	// back
	public void doBack() {
		// On the opening scene, back leaves the record view for the menu, and otherwise finishes
		// the activity. While playing, the record view returns to stage clear, while stage clear
		// and playing go to the menu. The ending and testing scenes ignore back.
		int game_scene = GLES2IF.GetGameScene();
		if (game_scene == GameScene_Opening) {
			if (_gameInfoViewState == GameInfoView_GameRecord) {
				doBackGamePlay();
			}
			else {
				finish();
			}
		}
		else if (game_scene == GameScene_GamePlaying) {
			int game_info_state = _gameInfoViewState;
			if (game_info_state == GameInfoView_GameRecord) {
				doBackGamePlay();
			}
			else if (game_info_state == GameInfoView_GameStageClear) {
				doMenu();
			}
			else if (game_info_state == GameInfoView_GamePlaying) {
				doMenu();
			}
		}
	}

	// replay
	public void doReplay() {
		retryGameStage();
	}

	public void doShoot() {
		// step go
		GLES2IF.SetCommand(GLES2IF.CommandStatus_DoShoot, null, null);
	}

	/**
	 * Fight and AI differ only in the option passed with CommandStatus_NewGameStage.
	 */
	public void doBoxingFight() {
		// StartNewRound is called right after the command is queued, in both modes.
		setupGameStage(GLES2IF.CommandStatus_NewGameStage, 0);
		GLES2IF.StartNewRound();
	}

	public void doBoxingAI() {
		setupGameStage(GLES2IF.CommandStatus_NewGameStage, 1);
		GLES2IF.StartNewRound();
	}

	// Menu
	public void doMenu() {
		openingGameStage();
	}

	public void doNextStage() {
		nextGameStage();
		// Next and retry both queue their command and then call StartNextRound. Retry is also run
		// automatically by the timer in AI mode.
		GLES2IF.StartNextRound();
	}

	public void doRetryStage() {
		retryGameStage();
		GLES2IF.StartNextRound();
	}

	// Record Statistic View
	public void doRecord() {
		// Only the overlay changes; the game scene stays as it was, and doBackGamePlay or doBack
		// leaves the view.
		updateGameInfoView(GameInfoView_GameRecord);
	}

	// Back Game Play View
	public void doBackGamePlay() {
		// Chooses the layout or command for the current scene: opening goes to the menu, playing
		// to stage clear, ending sends the opening command and testing sends the testing command.
		int game_scene = GLES2IF.GetGameScene();
		if (game_scene == GameScene_Opening) {
			updateGameInfoView(GameInfoView_GameMenu);
		}
		else if (game_scene == GameScene_GamePlaying) {
			updateGameInfoView(GameInfoView_GameStageClear);
		}
		else if (game_scene == GameScene_Ending) {
			openingGameStage();
		}
		else if (game_scene == GameScene_Testing) {
			testingGameStage();
		}
	}

	/**
	 * Set at class load, then set again each time an interstitial is reported as shown.
	 */
	static private long sInitInterstitialAdSaveTime = System.currentTimeMillis();

	// InterstitialAd
	public void doInterstitialAd() {
		// Posted so that the ad is shown from the main thread. The timestamp changes only when
		// showAdMobInterstitialAd returns true.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (true == mGameAppAdmob.showAdMobInterstitialAd(null, null))
				{
					sInitInterstitialAdSaveTime = System.currentTimeMillis();
				}
			}
		});
	}


	/**
	 * A unique object that tags the delayed banner post, so onPause removes only that post from
	 * mHandler.
	 */
	private final Object mInitAdViewToken = new Object();

	private void startInitAdViewPost(final long post_delayMillis) {
		if (!DEBUG_STOP_ADVIEW) {
			// Runs at uptime plus the delay; 3000 means about 3 s after resume, unless onPause
			// removes it first.
			mHandler.postAtTime(new Runnable() {
				public void run() {
					initAdview();
				}
			}, mInitAdViewToken, SystemClock.uptimeMillis() + post_delayMillis);
		}
	}

	// AD
	private void disposeAddView() {
		// Removes the banner from its LinearLayout parent and destroys it. Unlike disposeAdview,
		// it neither pauses it nor hides ad_layout.
		if (mAdView != null) {
			((LinearLayout)mAdView.getParent()).removeView(mAdView);
			mAdView.destroy();
			mAdView = null;
		}
	}

	// add AD
	private AdView mAdView = null;

	private	int	__Admob____________________________________________;

	static private boolean DEBUG_FORSE_SHOW_ADVIEW = false;
	/**
	 * When true, resume never posts the banner set-up.
	 */
	static private boolean DEBUG_STOP_ADVIEW = false;

	protected void createAdview() {
		if (mAdView == null) {
			// Without an ad_layout in the current layout, no banner is built and mAdView stays
			// null.
			LinearLayout ad_layout = (LinearLayout) findViewById(R.id.ad_layout);

			if (ad_layout != null) {
				if (mAdView == null) {
					mAdView = new AdView(this);

					// Clears ad_layout so the new AdView is its only child.
					if (ad_layout.getChildCount() > 0) {
						ad_layout.removeAllViews();
					}

					// add AdView
					final LinearLayout.LayoutParams adviewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Full width and its own height.
					ad_layout.addView(mAdView, adviewParams);
				}

				ad_layout.setVisibility(View.VISIBLE);
				// Registers updateAdviewLayout with the Admob helper so it can ask for a relayout.
				mGameAppAdmob.setUpdateAdviewLayoutCallback(new Runnable() {
					public void run() {
						updateAdviewLayout();
					}
				});

			} else {
				// ad_layout == null: this layout has no place for a banner, so none is shown.
			}
		}
	}

	protected void disposeAdview() {
		if (mAdView != null) {
			mAdView.pause();
			LinearLayout ad_layout = (LinearLayout) mAdView.getParent();
			if (ad_layout != null) {
				ad_layout.removeView(mAdView);
				ad_layout.setVisibility(View.GONE);
			}
			mAdView.destroy();
			mAdView = null;
		}
	}

	/**
	 * If createAdview found no ad_layout, initAdmob receives a null mAdView along with both ad
	 * unit ids.
	 */
	public void initAdview() {
		// add AdView
		createAdview();
		// Plugin Admob
		mGameAppAdmob.initAdmob(this, mAdView
			, ToyBoxing3D_Banner_AD_UNIT_ID
			, ToyBoxing3D_Interstitial_AD_UNIT_ID
		);
	}

	public void refreshAdview() {
		// Disposing first means a new AdView is built, since createAdview only builds when mAdView
		// is null.
		disposeAdview();
		// add AdView
		createAdview();
		// Plugin Admob
		mGameAppAdmob.initAdmob(this, mAdView
			, ToyBoxing3D_Banner_AD_UNIT_ID
			, ToyBoxing3D_Interstitial_AD_UNIT_ID
			);
	}

	// DisplayLayout
	protected Runnable mUpdateAdviewLayoutCallback = new Runnable() {
		public void run() {
		}
	};

	/**
	 * With a banner present, a layout refresh is posted to mHandler; without one, this tries to
	 * create the banner.
	 */
	protected void updateAdviewLayout() {
		if (mAdView != null) {
			mHandler.post(mUpdateAdviewLayoutCallback);
		} else {
			createAdview();
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	}

	//*************************************************************************
	//	group	message
	//*************************************************************************
	private void	setMessage( String message )
	{
	}

	private void	hideMessage()
	{
	}

}
