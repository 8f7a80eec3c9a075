/*
 * Stand-in for the native game engine behind GLES2IF (its renderer, physics, sound and game
 * libraries), which is not rebuilt here. A Robolectric shadow, named in robolectric.properties,
 * that takes GLES2IF's native calls and keeps plain state for what the Java side sets and reads
 * back. Nothing is drawn and no physics runs: whoever drives it calls knockout() where the physics
 * would knock a fighter out.
 */
package jp.co.veltedor.android.gles2;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Implements(GLES2IF.class)
public class ShadowGLES2IF {
	public static final float ROUND_TIME_LIMIT_SEC = 180.0f;
	public static final int STAGE_COUNT = 2;
	public static final int SCENE_COUNT = 4;
	/** The AI plays both fighters on this stage, the demo behind the menu. */
	public static final int AI_STAGE_INDEX = 1;

	private static String sTempFolderPath = null;
	private static String sResourceFolderPath = null;

	private static float sZoomScale = 1.0f;
	private static float sRotateX = 0.0f;
	private static float sRotateY = 0.0f;
	private static int sViewType = GLES2IF.viewType_default;
	private static final boolean[] sKeys = new boolean[14];

	private static int sFrames = 0;
	private static long sFpsStartNanos = 0;
	private static float sFps = 0.0f;

	private static boolean sWorldExists = false;
	private static int sScene = 0;
	private static int sStageIndex = AI_STAGE_INDEX;
	private static final boolean[] sKnockout = new boolean[2];

	private static boolean sRoundOpen = false;
	private static int sRoundIndex = 0;
	private static long sRoundStartMillis = 0;
	private static long sRoundEndMillis = 0;
	private static int sWinner = -1;
	private static boolean sRoundIsKnockout = false;

	/** Back to a machine that has never set up GL. */
	public static synchronized void reset() {
		sTempFolderPath = null;
		sResourceFolderPath = null;
		rendererResetCamera();
		sViewType = GLES2IF.viewType_default;
		Arrays.fill(sKeys, false);
		sFrames = 0;
		sFpsStartNanos = 0;
		sFps = 0.0f;
		sWorldExists = false;
		sScene = 0;
		sStageIndex = AI_STAGE_INDEX;
		Arrays.fill(sKnockout, false);
		sRoundOpen = false;
		sRoundIndex = 0;
		sRoundStartMillis = 0;
		sRoundEndMillis = 0;
		sWinner = -1;
		sRoundIsKnockout = false;
	}

	/** The physics' part: fighter 0 (red, the player) or 1 (blue) goes down. */
	public static synchronized void knockout(int charIndex) {
		sKnockout[charIndex] = true;
	}

	public static synchronized boolean[] getUserKeyPress() {
		return sKeys.clone();
	}

	public static synchronized float getRotateX() {
		return sRotateX;
	}

	public static synchronized float getRotateY() {
		return sRotateY;
	}

	public static synchronized String getResourceFolderPath() {
		return sResourceFolderPath;
	}

	// folders

	@Implementation
	protected static synchronized void setAppTempFolderPath(String path) {
		sTempFolderPath = path;
	}

	@Implementation
	protected static synchronized void setAppResourceFolderPath(String path) {
		sResourceFolderPath = path;
	}

	/** Returns 0 once every entry of the zip is written under dstPath, 1 when that fails. */
	@Implementation
	protected static int rendererExtractZip(String zipPath, String dstPath) {
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File out = new File(dstPath, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; ) {
						os.write(buffer, 0, n);
					}
				}
			}
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	// GL and camera

	/** The world is made the first time GL is set up: the AI demo in the opening scene. */
	@Implementation
	protected static synchronized void gles2SetupGL(String shaderDirPath) {
		if (!sWorldExists) {
			sWorldExists = true;
			gameAppOpeningGameStage();
		}
	}

	@Implementation
	protected static synchronized void rendererDraw() {
		long now = System.nanoTime();
		if (sFpsStartNanos == 0) {
			sFpsStartNanos = now;
		}
		sFrames++;
		long elapsed = now - sFpsStartNanos;
		if (elapsed >= 1000000000L) {
			sFps = sFrames * 1e9f / elapsed;
			sFrames = 0;
			sFpsStartNanos = now;
		}
	}

	@Implementation
	protected static synchronized float rendererGetFps() {
		return sFps;
	}

	@Implementation
	protected static synchronized void rendererSetZoomScale(float scale) {
		sZoomScale = scale;
	}

	@Implementation
	protected static synchronized float rendererGetZoomScale() {
		return sZoomScale;
	}

	@Implementation
	protected static synchronized void rendererAddRotateX(float rotate) {
		sRotateX += rotate;
	}

	@Implementation
	protected static synchronized void rendererAddRotateY(float rotate) {
		sRotateY += rotate;
	}

	@Implementation
	protected static synchronized void rendererResetCamera() {
		sZoomScale = 1.0f;
		sRotateX = 0.0f;
		sRotateY = 0.0f;
	}

	@Implementation
	protected static synchronized void rendererSetViewType(int viewType) {
		sViewType = viewType;
	}

	@Implementation
	protected static synchronized int rendererGetViewType() {
		return sViewType;
	}

	@Implementation
	protected static synchronized void rendererSetUserKeyPress(
			boolean up, boolean down, boolean left, boolean right, boolean stepleft, boolean stepright,
			boolean actionL0, boolean actionL1, boolean actionL2, boolean actionL3,
			boolean actionR0, boolean actionR1, boolean actionR2, boolean actionR3) {
		boolean[] keys = {up, down, left, right, stepleft, stepright,
				actionL0, actionL1, actionL2, actionL3, actionR0, actionR1, actionR2, actionR3};
		System.arraycopy(keys, 0, sKeys, 0, keys.length);
	}

	@Implementation
	protected static synchronized void rendererClearUserKeyPress() {
		Arrays.fill(sKeys, false);
	}

	// world

	@Implementation
	protected static synchronized boolean bpworldIsWorldExists() {
		return sWorldExists;
	}

	@Implementation
	protected static synchronized int bpworldGetGameScene() {
		return sScene;
	}

	@Implementation
	protected static synchronized int bpworldGetGameStageIndex() {
		return sStageIndex;
	}

	@Implementation
	protected static int bpworldGetGameSceneCount() {
		return SCENE_COUNT;
	}

	@Implementation
	protected static int bpworldGetGameStageCount() {
		return STAGE_COUNT;
	}

	@Implementation
	protected static synchronized boolean bpworldIsAImode() {
		return sStageIndex == AI_STAGE_INDEX;
	}

	@Implementation
	protected static synchronized boolean bpworldIsKnockout(int charIndex) {
		return sKnockout[charIndex];
	}

	/** Mode 0 sets the stage up in the opening scene, mode 1 in the playing scene. */
	@Implementation
	protected static synchronized void gameAppSetupGameAppBPWorld(int mode, int stageIndex) {
		if (0 <= stageIndex) {
			sStageIndex = stageIndex;
		}
		sScene = (mode == 0) ? 0 : 1;
		Arrays.fill(sKnockout, false);
	}

	@Implementation
	protected static synchronized void gameAppOpeningGameStage() {
		gameAppSetupGameAppBPWorld(0, AI_STAGE_INDEX);
	}

	@Implementation
	protected static synchronized void gameAppEndingGameStage() {
		sScene = 2;
	}

	@Implementation
	protected static synchronized void gameAppTestingGameStage() {
		sScene = 3;
	}

	@Implementation
	protected static synchronized void gameAppNextGameStage() {
		gameAppSetupGameAppBPWorld(1, (sStageIndex + 1) % STAGE_COUNT);
	}

	@Implementation
	protected static synchronized void gameAppRetryGameStage() {
		gameAppSetupGameAppBPWorld(1, sStageIndex);
	}

	// round score, timed on SystemClock

	@Implementation
	protected static synchronized void gameScoreStartNewRound() {
		startRound(0);
	}

	@Implementation
	protected static synchronized void gameScoreStartNextRound() {
		startRound(sRoundIndex + 1);
	}

	private static void startRound(int roundIndex) {
		sRoundIndex = roundIndex;
		sRoundOpen = true;
		sRoundStartMillis = SystemClock.uptimeMillis();
		sRoundEndMillis = 0;
		sWinner = -1;
		sRoundIsKnockout = false;
		Arrays.fill(sKnockout, false);
	}

	/** Ends the open round; false when none is open. */
	@Implementation
	protected static synchronized boolean gameScoreFinishedRound(int winner, boolean isKnockout) {
		if (!sRoundOpen) {
			return false;
		}
		sRoundOpen = false;
		sRoundEndMillis = Math.max(SystemClock.uptimeMillis(), 1);
		sWinner = winner;
		sRoundIsKnockout = isKnockout;
		return true;
	}

	@Implementation
	protected static synchronized float gameScoreGetStageTimeSec() {
		if (!sRoundOpen && sRoundEndMillis == 0) {
			return 0.0f;
		}
		long end = sRoundOpen ? SystemClock.uptimeMillis() : sRoundEndMillis;
		return (end - sRoundStartMillis) / 1000.0f;
	}

	@Implementation
	protected static synchronized float gameScoreGetStageRestTimeSec() {
		return Math.max(0.0f, ROUND_TIME_LIMIT_SEC - gameScoreGetStageTimeSec());
	}

	@Implementation
	protected static synchronized float gameScoreGetStageStartTimeSec() {
		return sRoundStartMillis / 1000.0f;
	}

	@Implementation
	protected static synchronized float gameScoreGetStageEndTimeSec() {
		return sRoundEndMillis / 1000.0f;
	}

	@Implementation
	protected static synchronized int gameScoreGetRoundScoreRoundIndex() {
		return sRoundIndex;
	}

	@Implementation
	protected static synchronized int gameScoreGetRoundScoreWinner() {
		return sWinner;
	}

	@Implementation
	protected static synchronized boolean gameScoreGetRoundScoreIsKnockout() {
		return sRoundIsKnockout;
	}

	@Implementation
	protected static float gameScoreGetRoundScoreRoundTimeLimit() {
		return ROUND_TIME_LIMIT_SEC;
	}
}
