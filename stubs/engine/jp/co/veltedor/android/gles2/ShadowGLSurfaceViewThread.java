/*
 * Stand-in for GLSurfaceView's GL thread, which needs EGL and a device. A Robolectric shadow, named
 * in robolectric.properties, that calls the renderer as a device does: surface created, then
 * changed, once the view is resumed and has a size, then the queued events and a frame about every
 * 16 ms while it stays resumed. It stops when the view leaves its window.
 */
package jp.co.veltedor.android.gles2;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewThread extends ShadowGLSurfaceView {
	private static final long FRAME_MILLIS = 16;

	@RealObject
	private GLSurfaceView mView;

	private final Object mLock = new Object();
	private final ConcurrentLinkedQueue<Runnable> mEvents = new ConcurrentLinkedQueue<>();
	private GLSurfaceView.Renderer mRenderer = null;
	private boolean mResumed = false;
	private boolean mExited = false;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		mRenderer = renderer;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				guardedRun();
			}
		}, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void queueEvent(Runnable r) {
		mEvents.add(r);
	}

	@Implementation
	@Override
	protected void onPause() {
		synchronized (mLock) {
			mResumed = false;
		}
	}

	@Implementation
	@Override
	protected void onResume() {
		synchronized (mLock) {
			mResumed = true;
			mLock.notifyAll();
		}
	}

	@Filter
	protected void onDetachedFromWindow() {
		synchronized (mLock) {
			mExited = true;
			mLock.notifyAll();
		}
	}

	private void guardedRun() {
		boolean created = false;
		int width = 0;
		int height = 0;
		try {
			while (true) {
				synchronized (mLock) {
					while (!mExited && !(mResumed && mView.getWidth() > 0 && mView.getHeight() > 0)) {
						// A paused view loses its surface, as on a device.
						created = mResumed && created;
						mLock.wait(FRAME_MILLIS);
					}
					if (mExited) {
						return;
					}
				}
				if (!created) {
					mRenderer.onSurfaceCreated(null, null);
					created = true;
					width = 0;
				}
				if (width != mView.getWidth() || height != mView.getHeight()) {
					width = mView.getWidth();
					height = mView.getHeight();
					mRenderer.onSurfaceChanged(null, width, height);
				}
				for (Runnable r; (r = mEvents.poll()) != null; ) {
					r.run();
				}
				mRenderer.onDrawFrame(null);
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (InterruptedException e) {
			// exits with the view
		}
	}
}
