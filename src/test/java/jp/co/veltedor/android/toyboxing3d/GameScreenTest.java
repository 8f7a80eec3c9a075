/*
 * Checks the game screen's own parts on the running activity: the GL view in its base layout and
 * the frame counter, and pausing and resuming the renderer and poll. It also covers the view-type
 * button, the help overlay and its labels, the on-screen controls and the camera drag. Controls
 * are pressed through touch(), which dispatches a MotionEvent and idles the main looper. Their
 * effect is read back as the 14-slot key array from ShadowGLES2IF.
 */
package jp.co.veltedor.android.toyboxing3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import jp.co.veltedor.android.gles2.GLES2IF;
import jp.co.veltedor.android.gles2.ShadowGLES2IF;

/** The game screen itself: its views, the renderer, the camera, help and controls. */
public class GameScreenTest extends GameAppTestBase {

	@Test
	public void gameScreenHostsTheGlViewAndTheRendererDrawsTheWorld() {
		start();
		assertTrue(((ViewGroup) activity.findViewById(R.id.gles2_base)).getChildAt(0) instanceof GameAppView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(GLES2IF.IsWorldExists());
		assertTrue(((CWalkthroughLayout) activity.findViewById(R.id.walkthrough_layout)).getKeyDownBool() != null);
		// The FPS label needs a non-zero whole part and one decimal, so frames are really being
		// drawn.
		waitFor(() -> text(R.id.fps_text).matches("FPS [1-9][0-9]*\\.[0-9]"));
	}

	@Test
	public void pauseStopsDrawingAndPollingUntilResume() {
		start();
		controller.pause();
		// Pausing sets the draw-stop flag. The FPS text is overwritten so that any later poll
		// writing to it would show.
		assertTrue(GLES2IF.isDrawStop());
		((TextView) activity.findViewById(R.id.fps_text)).setText("paused");
		// While the screen is paused the Fight click does not change the scene, and nothing
		// rewrites the FPS text.
		click(R.id.game_menu_layout, "Fight");
		tick();
		assertEquals(GameAppActivity.GameScene_Opening, GLES2IF.GetGameScene());
		assertEquals("paused", text(R.id.fps_text));

		controller.resume();
		// Resume lets the held Fight command run and restarts the poll.
		waitFor(() -> GLES2IF.GetGameScene() == GameAppActivity.GameScene_GamePlaying);
		waitFor(() -> text(R.id.fps_text).startsWith("FPS"));
	}

	@Test
	public void changeViewCyclesViewTypesAndResetsTheCamera() {
		start();
		fight();
		// Each pass turns the camera 30 degrees before the click, so a zero rotation afterwards
		// shows that the click reset the camera.
		int[] seen = new int[5];
		for (int i = 0; i < seen.length; i++) {
			GLES2IF.AddRotateX(30.0f);
			click(R.id.game_playing_layout, "View");
			seen[i] = GLES2IF.GetViewType();
			assertEquals(0.0f, ShadowGLES2IF.getRotateX(), 0.0f);
		}
		// The cycle skips type 2 and wraps from 4 back to 0.
		assertArrayEquals(new int[] {1, 3, 4, 0, 1}, seen);
	}

	@Test
	public void helpLabelsEachControlAndHidesOnTouchOrVisibilityChange() {
		start();
		fight();
		View help = ((ViewGroup) activity.findViewById(R.id.help_layout)).getChildAt(0);
		assertEquals(View.GONE, help.getVisibility());
		activity.findViewById(R.id.game_playing_help_button).performClick();
		assertEquals(View.VISIBLE, help.getVisibility());

		CWalkthroughLayout walkthrough = activity.findViewById(R.id.walkthrough_layout);
		CWalkthroughLayout.ButtonHelp[] labels = walkthrough.getButtonHelp();
		// Each label sits at the centre of its control, measured from the walkthrough layout.
		// Defense sits midway between the L0 and R0 buttons.
		assertEquals("Move", labels[5].name);
		assertEquals(centre(walkthrough, R.id.arrow_imageview), labels[5].point);
		assertEquals("Hook", labels[4].name);
		assertEquals(centre(walkthrough, R.id.action_R_3_imageview), labels[4].point);
		PointF l0 = centre(walkthrough, R.id.action_L_0_imageview);
		PointF r0 = centre(walkthrough, R.id.action_R_0_imageview);
		assertEquals("Defense", labels[0].name);
		assertEquals(new PointF((l0.x + r0.x) / 2, l0.y), labels[0].point);

		// Any touch on the help view hides it.
		touch(help, MotionEvent.ACTION_DOWN, 1, 1);
		assertEquals(View.GONE, help.getVisibility());
		// onHelp shows the help again, and a visibility change on the walkthrough layout then
		// hides it.
		activity.onHelp(null);
		walkthrough.setVisibility(View.VISIBLE);
		assertEquals(View.GONE, help.getVisibility());
	}

	@Test
	public void controlsSendTheirKeyWhilePressedAndHighlight() {
		start();
		fight();
		// x, y, key index, highlight
		int[][] arrow = {
				{60, 10, 0, R.drawable.walkthrough_arrow_highlight_top},
				{60, 110, 1, R.drawable.walkthrough_arrow_highlight_bottom},
				{10, 60, 4, R.drawable.walkthrough_arrow_highlight_left},
				{110, 60, 5, R.drawable.walkthrough_arrow_highlight_right}};
		// Each arrow zone is a point near one edge of the image: top and bottom send keys 0 and 1,
		// left and right send 4 and 5.
		for (int[] zone : arrow) {
			press(R.id.arrow_imageview, zone[0], zone[1], zone[2], zone[3], R.drawable.walkthrough_arrow);
		}
		// Rotate left and right send keys 2 and 3 and are pressed on the image's left and right
		// sides.
		press(R.id.rotate_imageview, 10, 30, 2, R.drawable.walkthrough_rotate_highlight_left, R.drawable.walkthrough_rotate);
		press(R.id.rotate_imageview, 110, 30, 3, R.drawable.walkthrough_rotate_highlight_right, R.drawable.walkthrough_rotate);
		int[] actions = {R.id.action_L_0_imageview, R.id.action_L_1_imageview, R.id.action_L_2_imageview,
				R.id.action_L_3_imageview, R.id.action_R_0_imageview, R.id.action_R_1_imageview,
				R.id.action_R_2_imageview, R.id.action_R_3_imageview};
		for (int i = 0; i < actions.length; i++) {
			// The eight action buttons send keys 6 to 13, in the order L0 to L3 and then R0 to R3.
			press(actions[i], 32, 32, 6 + i, R.drawable.action_button_highlight, R.drawable.action_button);
		}
	}

	@Test
	public void gameViewTouchIsNotTakenWhileOffAndADragTurnsTheCamera() {
		start();
		GameAppView view = (GameAppView) ((ViewGroup) activity.findViewById(R.id.gles2_base)).getChildAt(0);
		// Here onTouchEvent returns false, so the view does not take the touch.
		assertFalse(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));

		assertTrue(view.onShingleTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
		// A move of zero pixels stays within the 10-pixel limit, so the camera does not turn.
		assertFalse(view.onShingleTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 10)));
		assertEquals(0.0f, ShadowGLES2IF.getRotateY(), 0.0f);
		// Moving to (30, 14) is 20 across and 4 down, about 20.4 pixels, which is past the limit.
		// At 0.5 degrees a pixel that gives 2 degrees about X and 10 about Y.
		assertTrue(view.onShingleTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 14)));
		assertEquals(2.0f, ShadowGLES2IF.getRotateX(), 0.0f);
		assertEquals(10.0f, ShadowGLES2IF.getRotateY(), 0.0f);
	}

	/**
	 * Checks that only the one key is held and the highlight drawable shows while the control is
	 * down. On release it checks that every key clears and the normal drawable returns.
	 */
	private void press(int id, int x, int y, int key, int highlight, int normal) {
		ImageView view = activity.findViewById(id);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		boolean[] expected = new boolean[14];
		expected[key] = true;
		assertArrayEquals(expected, ShadowGLES2IF.getUserKeyPress());
		assertEquals(highlight, shadowOf(view.getDrawable()).getCreatedFromResId());
		touch(view, MotionEvent.ACTION_UP, x, y);
		assertArrayEquals(new boolean[14], ShadowGLES2IF.getUserKeyPress());
		assertEquals(normal, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(event(action, x, y));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent event(int action, float x, float y) {
		// Both times are taken now and the meta state is 0, which is all the views here read
		// besides action and position.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/**
	 * Gives the view's centre in the parent's coordinates by subtracting the parent's window
	 * position from the view's.
	 */
	private static PointF centre(View parent, int id) {
		View view = parent.findViewById(id);
		int[] at = new int[2];
		int[] origin = new int[2];
		view.getLocationInWindow(at);
		parent.getLocationInWindow(origin);
		return new PointF(at[0] - origin[0] + view.getWidth() / 2.0f, at[1] - origin[1] + view.getHeight() / 2.0f);
	}
}
