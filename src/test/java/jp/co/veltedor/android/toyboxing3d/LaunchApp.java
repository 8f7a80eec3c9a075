/*
 * One Robolectric test plays launcher and activity manager by hand. launch() resolves this
 * package's launcher activity and builds it with start(). It then steps time in 100 ms slices,
 * pushing each activity the top one starts and popping the top once it finishes, handing its
 * result to the one below. When time runs out, print() walks the top window and any showing
 * dialogs.
 */
package jp.co.veltedor.android.toyboxing3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app as the device's launcher would, under Robolectric: the manifest's launcher
 * activity, then each activity it starts, with the main looper running in step with the clock.
 * Prints the screen at the end. Run with: mvn -q test -Dtest=LaunchApp [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		Deque<Activity> stack = new ArrayDeque<>();
		// The package restriction on the intent keeps resolution to this app's own activities.
		stack.push(start(info.activityInfo.name, launcher));

		long seconds = Long.getLong("seconds", 8);
		// Stops after seconds*1000 ms of looper time or once the stack empties, so the default of
		// 8 gives at most 80 steps.
		for (long ms = 0; ms < seconds * 1000 && !stack.isEmpty(); ms += 100) {
			// The real sleep gives other threads the same 100 ms that the looper clock is advanced
			// by below.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShadowActivity top = shadowOf(stack.peek());
			// getNextStartedActivity consumes the intent it returns, so each start is pushed once,
			// and at most one start is taken per step.
			Intent started = top.getNextStartedActivity();
			if (started != null) {
				stack.push(start(started.getComponent().getClassName(), started));
			} else if (stack.peek().isFinishing()) {
				Activity finished = stack.pop();
				System.out.println("finished: " + finished.getClass().getSimpleName());
				if (!stack.isEmpty()) {
					// receiveResult matches the request by intent, so passing the finished
					// activity's own intent routes the result to the request code the parent used.
					shadowOf(stack.peek()).receiveResult(finished.getIntent(),
							shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				}
			}
		}

		if (stack.isEmpty()) {
			System.out.println("the app has finished");
			return;
		}
		System.out.println("activity on top: " + stack.peek().getClass().getName());
		print(stack.peek().getWindow().getDecorView());
		// getShownDialogs also keeps dialogs dismissed since, hence the isShowing check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("dialog:");
				print(dialog.getWindow().getDecorView());
			}
		}
	}

	private static Activity start(String className, Intent intent) throws ClassNotFoundException {
		System.out.println("starting: " + className);
		// setup() takes the activity through create, start, resume and making it visible before it
		// is returned.
		return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * Depth-first; a view that is not shown is skipped along with all its children, and Button
	 * text is bracketed to tell it from labels.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
