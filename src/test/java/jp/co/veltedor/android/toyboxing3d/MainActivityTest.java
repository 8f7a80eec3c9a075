/*
 * Robolectric tests of how MainActivity prepares its resources. Each test builds the activity and
 * waits with waitForStart for it to start GameAppActivity for result. It then checks the files
 * folder, the zip length saved in the default preferences and the folder path ShadowGLES2IF
 * recorded. The tests cover a fresh extraction that ends when the game returns, a start skipped
 * because the saved length matches the asset, and a copy that fails on write.
 */
package jp.co.veltedor.android.toyboxing3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import jp.co.veltedor.android.gles2.ShadowGLES2IF;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startExtractsResourcesThenAsksForTheGameAndFinishesWithIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A leftover file under tmp, made before launch, lets the test check that startup clears
		// that folder.
		File stale = new File(context.getFilesDir(), "tmp/old.txt");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		long started = System.currentTimeMillis();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult game = waitForStart(shadowOf(controller.get()));
		// Wall-clock check: waitForStart sleeps for real, so the game may start no sooner than one
		// second after setup began.
		assertTrue(System.currentTimeMillis() - started >= 1000);
		assertEquals(900, game.requestCode);
		assertEquals(GameAppActivity.class.getName(), game.intent.getComponent().getClassName());

		assertFalse(stale.exists());
		assertTrue(new File(context.getFilesDir(), "Resources/Shaders").isDirectory());
		// Only the extracted folder may remain; the copied zip must be gone.
		assertFalse(new File(context.getFilesDir(), "Resources.zip").exists());
		// The shadow keeps whatever path the activity passed to setAppResourceFolderPath.
		assertEquals(new File(context.getFilesDir(), "Resources").getPath(), ShadowGLES2IF.getResourceFolderPath());
		long length = context.getAssets().openFd("Resources.zip").getLength();
		// The asset's byte length saved under this key marks the extraction as done; the second
		// test relies on that match.
		assertEquals(length, PreferenceManager.getDefaultSharedPreferences(context).getLong("PREF_RESOURCE_ZIP_FILE_LENGTH", 0));

		shadowOf(controller.get()).receiveResult(game.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result from the game is expected to finish MainActivity.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void startWithTheSameZipLengthDoesNotExtractAgain() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long length = context.getAssets().openFd("Resources.zip").getLength();
		// commit() writes before returning, so the value is in place when the activity reads it
		// during setup.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("PREF_RESOURCE_ZIP_FILE_LENGTH", length).commit();

		waitForStart(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()));
		// With a matching length nothing is extracted, so the Shaders folder that the zip would
		// create is absent.
		assertFalse(new File(context.getFilesDir(), "Resources/Shaders").exists());
	}

	@Test
	public void aCopyThatFailsPartwayKeepsTheOldResources() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File old = new File(context.getFilesDir(), "Resources/Shaders/old.vsh");
		old.getParentFile().mkdirs();
		old.createNewFile();
		// Writes to /dev/full fail as on a full disk, after the copy has been opened.
		File copy = new File(context.getFilesDir(), "Resources.zip");
		Files.createSymbolicLink(copy.toPath(), Paths.get("/dev/full"));

		waitForStart(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()));
		assertTrue(old.exists());
		// NOFOLLOW_LINKS tests the link itself, not /dev/full, so this checks that the failed copy
		// was deleted.
		assertFalse(Files.exists(copy.toPath(), LinkOption.NOFOLLOW_LINKS));
		// The default 0 means no length was saved after the failure.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getLong("PREF_RESOURCE_ZIP_FILE_LENGTH", 0));
	}

	/**
	 * Up to 500 rounds of running due main-looper tasks and sleeping 10 ms, about 5 s in all.
	 * idle() runs only tasks due at the current clock without advancing it. Returns, and consumes,
	 * the first start-for-result.
	 */
	private static ShadowActivity.IntentForResult waitForStart(ShadowActivity activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
			if (started != null) {
				return started;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("GameAppActivity was not started");
	}
}
