/*
 * Plays rounds on the full game screen and checks what the 500 ms poll in GameAppActivity shows
 * and stores. That covers round labels and time left, win, loss and draw results, today's record
 * row, the automatic restart after an AI round or the opening demo, and the buttons and back key
 * that move between views. Time moves with advance on the looper clock or by backdating the static
 * round and knockout timestamps. tick sleeps so that a real poll runs.
 */
package jp.co.veltedor.android.toyboxing3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.veltedor.android.gles2.GLES2IF;
import jp.co.veltedor.android.gles2.ShadowGLES2IF;

/** Fight, watch AI, the round poll, records and the buttons that move between views. */
public class GamePlayTest extends GameAppTestBase {

	@Test
	public void fightStartsARoundWithTheControlsAndShowsRoundAndTimeLeft() {
		start();
		fight();
		assertEquals(GameAppActivity.GameScene_GamePlaying, GLES2IF.GetGameScene());
		assertFalse(GLES2IF.IsAImode());
		assertTrue(visible(R.id.walkthrough_layout));
		assertTrue(visible(R.id.game_playing_help_button));
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("Round 1"));
		assertEquals("R1", text(R.id.score_label_phone));
		// A round lasts three minutes, and the label may already have ticked down one second.
		assertTrue(text(R.id.time_label_phone).matches("03:00|02:59"));

		// After 65 more seconds, 180 - 65 = 115 s is left, which shows as 01:55, and the Round
		// label has been cleared.
		advance(65);
		waitFor(() -> text(R.id.time_label_phone).startsWith("01:5"));
		assertEquals("", text(R.id.gamePlaying_stage_level_label));
	}

	@Test
	public void watchAiHidesTheControls() {
		start();
		click(R.id.game_menu_layout, "Watch AI");
		waitFor(() -> visible(R.id.game_playing_layout));
		assertEquals(1, GLES2IF.GetGameStageIndex());
		assertTrue(GLES2IF.IsAImode());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.walkthrough_layout).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.game_playing_help_button).getVisibility());
	}

	@Test
	public void knockoutOfBlueIsCountedOnceAsAWinThenTheStageClears() {
		start();
		fight();
		advance(5);
		// Index 1 is the blue fighter, so its knockout is the player's win.
		ShadowGLES2IF.knockout(1);
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("You win"));
		// An extra poll runs before reading the record, so the counts below also show that the
		// result was not counted twice.
		tick();
		GameAppDB.GameRecord record = today();
		assertEquals(1, record.round_count);
		assertEquals(1, record.win_sum);
		assertEquals(1, record.knockout_win_sum);
		assertEquals(0, record.lose_sum);

		// Three seconds after the end the playing view is still shown, and after three more stage
		// clear appears. The switch therefore falls between three and six seconds.
		roundFinishedSecondsAgo(3);
		tick();
		assertTrue(visible(R.id.game_playing_layout));
		roundFinishedSecondsAgo(3);
		waitFor(() -> visible(R.id.game_stageclear_layout));
		// Next stage stays hidden in this case.
		assertEquals(View.GONE, activity.findViewById(R.id.button_next).getVisibility());
	}

	@Test
	public void doubleKnockoutAndTimeUpAreDraws() {
		start();
		fight();
		advance(5);
		// Both fighters going down before the same poll makes a draw.
		ShadowGLES2IF.knockout(0);
		ShadowGLES2IF.knockout(1);
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("Draw"));

		// doRetryStage starts round 2. Letting its 180-second clock run out, plus one second,
		// gives a second draw.
		activity.doRetryStage();
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("Round 2"));
		advance(181);
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("Draw"));
		// Each draw adds one round and one draw but adds to neither wins nor losses.
		GameAppDB.GameRecord record = today();
		assertEquals(2, record.round_count);
		assertEquals(2, record.draw_sum);
		assertEquals(0, record.win_sum + record.lose_sum);
	}

	@Test
	public void aiRoundNamesTheWinningColourAndIsRetriedTenSecondsLater() {
		start();
		click(R.id.game_menu_layout, "Watch AI");
		waitFor(() -> visible(R.id.game_playing_layout));
		advance(5);
		ShadowGLES2IF.knockout(0);
		// In AI mode the label names the winning colour instead of the player's result, and
		// fighter 0's loss still goes into lose_sum.
		waitFor(() -> text(R.id.gamePlaying_stage_level_label).equals("Blue wins"));
		assertEquals(1, today().lose_sum);

		// Eight seconds after the end the knockout still stands. At eleven seconds the round
		// restarts as round index 1 in the playing scene.
		roundFinishedSecondsAgo(8);
		tick();
		assertTrue(GLES2IF.IsKnockout(0));
		roundFinishedSecondsAgo(3);
		waitFor(() -> !GLES2IF.IsKnockout(0));
		assertEquals(1, GLES2IF.GetRoundScoreRoundIndex());
		assertEquals(GameAppActivity.GameScene_GamePlaying, GLES2IF.GetGameScene());
	}

	@Test
	public void openingDemoRestartsTenSecondsAfterAKnockout() {
		start();
		ShadowGLES2IF.knockout(1);
		// The poll stamps the knockout time, so the test waits for it before moving it 11 seconds
		// back, past the ten-second wait.
		waitFor(() -> GameAppActivity._updateTimer_knockoutTimeSec != 0);
		GameAppActivity._updateTimer_knockoutTimeSec -= 11;
		waitFor(() -> !GLES2IF.IsKnockout(1));
		assertEquals(GameAppActivity.GameScene_Opening, GLES2IF.GetGameScene());
		assertTrue(visible(R.id.game_menu_layout));
		// Once the demo restarts, the timestamp is cleared back to zero.
		assertEquals(0, GameAppActivity._updateTimer_knockoutTimeSec, 0);
	}

	@Test
	public void recordsShowTodayAndAllTime() {
		// An old day row plus today's row make the all-time sums: 3+2=5 rounds, 1+2=3 wins, 1 loss
		// and 1 draw.
		GameAppDB.GameRecord old = GameAppDB.CreateGameRecord(RuntimeEnvironment.getApplication());
		old.tody_datetime = "2000-01-01";
		old.round_count = 3;
		old.win_sum = 1;
		old.lose_sum = 1;
		old.draw_sum = 1;
		GameAppDB.UpdateGameRecord(RuntimeEnvironment.getApplication(), old);
		GameAppDB.GameRecord now = today();
		now.round_count = 2;
		now.win_sum = 2;
		GameAppDB.UpdateGameRecord(RuntimeEnvironment.getApplication(), now);

		start();
		click(R.id.game_menu_layout, "Records");
		assertTrue(visible(R.id.game_record_layout));
		// Today's block and the all-time block each end with a newline, and an empty line
		// separates them.
		assertEquals(GameAppDB.todayLocalDateStr() + "\nRounds 2\nWins 2\nLosses 0\nDraws 0\n\n"
				+ "All records\nRounds 5\nWins 3\nLosses 1\nDraws 1\n", text(R.id.gameRecord_score_label));
	}

	@Test
	public void nextRetryTestResetAndMenuButtons() {
		start();
		fight();
		// doRecord is called directly, so the stage-clear buttons are reached without playing a
		// round out.
		activity.doRecord();
		click(R.id.game_stageclear_layout, "Next stage");
		waitFor(() -> visible(R.id.game_playing_layout));
		assertEquals(1, GLES2IF.GetGameStageIndex());
		// Next stage moves to stage 1 and sets the round index to 1.
		assertEquals(1, GLES2IF.GetRoundScoreRoundIndex());

		ShadowGLES2IF.knockout(0);
		activity.doRecord();
		click(R.id.game_stageclear_layout, "Retry");
		waitFor(() -> visible(R.id.game_playing_layout));
		// Retry advances the round index to 2 and clears the knockout.
		assertEquals(2, GLES2IF.GetRoundScoreRoundIndex());
		assertFalse(GLES2IF.IsKnockout(0));

		ShadowGLES2IF.knockout(0);
		activity.doRecord();
		// Test reset lives in the separate testing layout and also clears the knockout.
		click(R.id.game_testing_layout, "Test reset");
		waitFor(() -> visible(R.id.game_playing_layout));
		assertFalse(GLES2IF.IsKnockout(0));

		click(R.id.game_stageclear_layout, "Menu");
		waitFor(() -> visible(R.id.game_menu_layout));
		assertEquals(GameAppActivity.GameScene_Opening, GLES2IF.GetGameScene());
	}

	@Test
	public void backGoesToMenuStageClearOrFinishesByScene() {
		start();
		click(R.id.game_menu_layout, "Records");
		// Back from records opened from the menu returns to the menu.
		pressBack();
		assertTrue(visible(R.id.game_menu_layout));

		fight();
		click(R.id.game_playing_layout, "Back");
		waitFor(() -> visible(R.id.game_menu_layout));

		fight();
		activity.doRecord();
		// Records opened after a round return to stage clear, and the back key from stage clear
		// returns to the menu.
		click(R.id.game_record_layout, "Back");
		assertTrue(visible(R.id.game_stageclear_layout));
		pressBack();
		waitFor(() -> visible(R.id.game_menu_layout));

		// Only back from the menu itself finishes the activity.
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	private void pressBack() {
		// onKeyDown is called directly, so only the activity's own key handling is tested.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
