/*
 * Game view that accepts touches only while touches are enabled and passes each event with at
 * least one pointer to single-touch handling.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.content.Context;
import android.view.MotionEvent;

import jp.co.veltedor.android.gles2.GLES2IF;
import jp.co.veltedor.android.gles2.GLES2View;

public class GameAppView extends GLES2View {

	public GameAppView(Context context, GLES2IF gles2If) {
		super(context, gles2If);
		// Assigned after super(), so zero replaces any value set while the base class was being
		// built.
		action_move_distance_limit = 0.0f;
	}
	
	public GameAppView(Context context, boolean finger_finger_type, int display_width, int display_height) {
		super(context, finger_finger_type, display_width, display_height);
		action_move_distance_limit = 0.0f;
	}

	//jp.co.veltedor.android.gles2.GLES2View////////////////////////
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		if(true == _enabledTouches) {
			final int pointerCount = event.getPointerCount();
	        // Events with several pointers also go to single-touch handling and are not treated as
	        // multi-touch.
	        if(pointerCount >= 1) {
	        	result = onShingleTouchEvent(event);
	        }
	    }
 
		return result;
	}
}
