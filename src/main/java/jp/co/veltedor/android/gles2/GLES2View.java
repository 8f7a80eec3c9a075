package jp.co.veltedor.android.gles2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The GL ES 2 surface of the game, with a GLES2IF as its renderer. A one-finger drag turns the
 * camera.
 */
public class GLES2View extends GLSurfaceView {
	/** Degrees the camera turns for each pixel dragged. */
	private static final float ROTATE_DEGREE_PER_PIXEL = 0.5f;

	/** A drag turns the camera only once it is further than this, in pixels, from where it began. */
	protected float action_move_distance_limit = 10.0f;
	protected boolean _enabledTouches = true;
	protected GLES2IF mGLES2IF = null;

	private float mTouchX = 0.0f;
	private float mTouchY = 0.0f;
	private boolean mIsDragging = false;

	public GLES2View(Context context, GLES2IF gles2If) {
		super(context);
		mGLES2IF = gles2If;
		setEGLContextClientVersion(2);
		setRenderer(mGLES2IF);
	}

	/**
	 * No GLES2IF is handed in, so the view makes its own renderer and points it at itself.
	 */
	public GLES2View(Context context, boolean finger_finger_type, int display_width, int display_height) {
		this(context, new GLES2IF(context));
		mGLES2IF.setGLSurfaceView(this);
	}

	public void setEnabledTouches(boolean enabled) {
		_enabledTouches = enabled;
	}

	/**
	 * Returns true for the touch that starts a drag and for each move that turns the camera.
	 */
	public boolean onShingleTouchEvent(MotionEvent event) {
		if (event.getPointerCount() != 1) {
			return false;
		}
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchX = x;
			mTouchY = y;
			mIsDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			final float dx = x - mTouchX;
			final float dy = y - mTouchY;
			if (!mIsDragging && Math.hypot(dx, dy) <= action_move_distance_limit) {
				return false;
			}
			mIsDragging = true;
			GLES2IF.AddRotateX(dy * ROTATE_DEGREE_PER_PIXEL);
			GLES2IF.AddRotateY(dx * ROTATE_DEGREE_PER_PIXEL);
			mTouchX = x;
			mTouchY = y;
			return true;
		default:
			mIsDragging = false;
			return false;
		}
	}
}
