/*
 * Checks the rules that the screen tests rest on, without the game screen running. These are
 * GameAppDB's one row per day and its sum over all days, and the single-slot command mailbox of
 * GLES2IF, which acts only on a frame drawn after the renderer is marked initialised. They also
 * include the copy taken of the action keys and small helpers for preferences, directories, device
 * size, version name and web links. Drawing is allowed before each test and the initialised flag
 * is cleared after it, so every test starts with no renderer ready.
 */
package jp.co.veltedor.android.toyboxing3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.veltedor.android.common.Misc;
import jp.co.veltedor.android.gles2.GLES2IF;
import jp.co.veltedor.android.gles2.ShadowGLES2IF;

/** The rules the jobs rest on: records, the command mailbox, and the helpers others call. */
public class GameRulesTest extends GameAppTestBase {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void drawingAllowed() {
		GLES2IF.setDrawStop(false);
	}

	@After
	public void stopRenderer() {
		GLES2IF.setInitedGLES2IF(false);
	}

	@Test
	public void dayRowIsInsertedThenUpdatedAndSumsCoverEveryDay() {
		// Querying a day with no row returns a zeroed record for that date.
		GameAppDB.GameRecord day = GameAppDB.QueryGameRecord(context, "2024-05-01");
		assertEquals("2024-05-01", day.tody_datetime);
		assertEquals(0, day.round_count);
		day.round_count = 1;
		day.win_sum = 1;
		// The first update inserts the row and the second rewrites it; both return true.
		assertTrue(GameAppDB.UpdateGameRecord(context, day));
		day.round_count = 2;
		day.draw_sum = 1;
		assertTrue(GameAppDB.UpdateGameRecord(context, day));
		GameAppDB.GameRecord other = GameAppDB.QueryGameRecord(context, "2024-05-02");
		other.round_count = 4;
		other.lose_sum = 4;
		GameAppDB.UpdateGameRecord(context, other);

		GameAppDB.GameRecord stored = GameAppDB.QueryGameRecord(context, "2024-05-01");
		assertEquals(2, stored.round_count);
		assertEquals(1, stored.draw_sum);
		// The sum covers both days: 2+4=6 rounds, 1 win and 4 losses, and its date field holds the
		// second day's date.
		GameAppDB.GameRecord sum = GameAppDB.QueryGameRecordSum(context);
		assertEquals(6, sum.round_count);
		assertEquals(1, sum.win_sum);
		assertEquals(4, sum.lose_sum);
		assertEquals("2024-05-02", sum.tody_datetime);
		// A null record is refused with false.
		assertFalse(GameAppDB.UpdateGameRecord(context, null));
	}

	@Test
	public void mailboxTakesOneCommandAtATimeAndRunsItOnADrawnFrame() {
		GLES2IF renderer = new GLES2IF(context);
		// NewGameStage takes the slot. The EndingGameStage sent right after it is dropped, because
		// the slot is still full.
		GLES2IF.SetCommand(GLES2IF.CommandStatus_NewGameStage, null, null, 0);
		GLES2IF.SetCommand(GLES2IF.CommandStatus_EndingGameStage, null, null);
		// Before the renderer is marked initialised, a frame runs nothing and the scene stays 0.
		renderer.onDrawFrame(null);
		assertEquals(0, GLES2IF.GetGameScene());

		GLES2IF.setInitedGLES2IF(true);
		renderer.onDrawFrame(null);
		// Once the renderer is marked initialised, the waiting NewGameStage runs and gives scene 1
		// at stage 0. The next frame finds the slot empty and changes nothing.
		assertEquals(1, GLES2IF.GetGameScene());
		assertEquals(0, GLES2IF.GetGameStageIndex());
		renderer.onDrawFrame(null);
		assertEquals(1, GLES2IF.GetGameScene());

		// With the slot free again, EndingGameStage is accepted and moves the scene to 2.
		GLES2IF.SetCommand(GLES2IF.CommandStatus_EndingGameStage, null, null);
		renderer.onDrawFrame(null);
		assertEquals(2, GLES2IF.GetGameScene());
	}

	@Test
	public void actionKeyCommandSendsACopyOfTheActionGridOnly() {
		GLES2IF renderer = new GLES2IF(context);
		GLES2IF.setInitedGLES2IF(true);
		GLES2IF.KeyDownBool keys = GLES2IF.CreateKeyDownBool();
		keys.up = true;
		keys.action[GLES2IF.KeyDownBool.eAction_L][1] = true;
		// The grid is copied when the command is set. The R press made afterwards is therefore not
		// sent, and up is not among the keys sent.
		GLES2IF.SetCommandActionKeyBool(null, null, keys);
		keys.action[GLES2IF.KeyDownBool.eAction_R][2] = true;
		renderer.onDrawFrame(null);

		// Of the 14 key slots only slot 7 is set: action keys start at 6, and L row 1 is 6+1.
		boolean[] sent = new boolean[14];
		sent[7] = true;
		assertArrayEquals(sent, ShadowGLES2IF.getUserKeyPress());

		// With no renderer the command is refused, and the mailbox stays free for the next one.
		GLES2IF.Destory();
		GLES2IF.SetCommandActionKeyBool(null, null, keys);
		renderer = new GLES2IF(context);
		GLES2IF.setInitedGLES2IF(true);
		GLES2IF.SetCommand(GLES2IF.CommandStatus_NewGameStage, null, null, 0);
		renderer.onDrawFrame(null);
		// Scene 1 shows that the refused command left nothing behind in the slot.
		assertEquals(1, GLES2IF.GetGameScene());
	}

	@Test
	public void helpersOthersCall() throws Exception {
		// The stored index defaults to -1, and a negative value reads back as -1.
		assertEquals(-1, AppPreferences.getLastClearGameStageIndex(context));
		AppPreferences.setLastClearGameStageIndex(context, 3);
		assertEquals(3, AppPreferences.getLastClearGameStageIndex(context));
		AppPreferences.setLastClearGameStageIndex(context, -5);
		assertEquals(-1, AppPreferences.getLastClearGameStageIndex(context));

		assertTrue(new File(AppFileDirPath.getTempDirPath(context)).isDirectory());
		assertTrue(new File(AppFileDirPath.getAppResourceDirPath(context)).isDirectory());

		// deleteDirectory removes nested folders and files and then the top folder itself.
		File top = new File(context.getFilesDir(), "tree");
		new File(top, "a/b").mkdirs();
		new File(top, "a/b/c.txt").createNewFile();
		assertTrue(MainActivity.deleteDirectory(top));
		assertFalse(top.exists());

		assertTrue(Misc.IsPhone(context));
		// The sw600dp qualifier makes the same context count as a tablet.
		RuntimeEnvironment.setQualifiers("sw600dp");
		assertTrue(Misc.IsTablet(context));

		activity = Robolectric.buildActivity(GameAppActivity.class).get();
		assertEquals("1.0.0", GameAppActivity.getVersionName(activity));
		// A null activity gives an empty version name rather than an error.
		assertEquals("", GameAppActivity.getVersionName(null));
		// openWeb starts a view intent whose data is the given address.
		GameAppActivity.openWeb(activity, "http://www.ijg.org/");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.ijg.org/", web.getDataString());
	}
}
