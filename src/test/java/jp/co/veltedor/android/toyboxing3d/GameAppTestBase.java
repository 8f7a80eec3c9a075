package jp.co.veltedor.android.toyboxing3d;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import jp.co.veltedor.android.gles2.GLES2IF;
import jp.co.veltedor.android.gles2.ShadowGLES2IF;

/**
 * Starts the game screen as MainActivity leaves things for it, and drives the main looper. The
 * engine stand-in and the statics that outlive an activity start afresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameAppTestBase {
	protected ActivityController<GameAppActivity> controller;
	protected GameAppActivity activity;

	@Before
	public void newProcess() {
		ShadowGLES2IF.reset();
		ReflectionHelpers.setStaticField(GameAppActivity.class, "_gameInfoViewState", -1);
		ReflectionHelpers.setStaticField(GLES2IF.class, "_pendingCommandStatus", GLES2IF.CommandStatus_Unknown);
		GameAppActivity._updateTimer_knockoutTimeSec = 0;
		GameAppActivity._updateTimer_roundFinishedTimeSec = 0;
		GLES2IF.SetAppShaderFolderPath(AppFileDirPath.getAppResourceDirPath(RuntimeEnvironment.getApplication()) + File.separator + "Shaders");
	}

	@After
	public void closeScreen() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the game screen and waits for the first poll to show the menu over the AI demo. */
	protected void start() {
		controller = Robolectric.buildActivity(GameAppActivity.class).setup();
		activity = controller.get();
		waitFor(() -> visible(R.id.game_menu_layout));
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** Lets at least one 500 ms poll run. */
	protected static void tick() {
		sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the clock on, as the round clock and delayed posts see it. */
	protected static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	protected boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the button with this label in the given info view, as a touch on it would. */
	protected void click(int layoutId, String label) {
		Button button = find(activity.findViewById(layoutId), label);
		if (button == null) {
			throw new AssertionError("no button " + label);
		}
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button find(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button button = find(((ViewGroup) view).getChildAt(i), label);
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	protected void fight() {
		click(R.id.game_menu_layout, "Fight");
		waitFor(() -> visible(R.id.game_playing_layout));
	}

	/** Moves the finished round's time back, as if that many seconds had passed since. */
	protected static void roundFinishedSecondsAgo(double seconds) {
		GameAppActivity._updateTimer_roundFinishedTimeSec -= seconds;
	}

	protected static GameAppDB.GameRecord today() {
		return GameAppDB.QueryGameRecord(RuntimeEnvironment.getApplication(), GameAppDB.todayLocalDateStr());
	}
}
