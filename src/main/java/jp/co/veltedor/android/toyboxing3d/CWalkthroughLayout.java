/*
 * Touch controller for the walkthrough screen: a LinearLayout whose pad images (move arrows,
 * rotate, and two rows of four action buttons) turn touches into flags on one shared
 * GLES2IF.KeyDownBool, which is pushed with GLES2IF.SetUserKeyPress. init must run after the child
 * views exist: it looks them up, attaches touch listeners, tags the action buttons and creates the
 * key state that every handler then changes in place. Pressed and idle images are swapped through
 * Handler posts. A CWalkthroughHelpView added to help_layout darkens the area and draws labels at
 * the control centres that getButtonHelp computes; touching it hides it.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.veltedor.android.gles2.GLES2IF;

public class CWalkthroughLayout extends LinearLayout {
	private static final String TAG = "CWalkthroughLayout";

	private ImageView rotate_imageview = null;
	private ImageView arrow_imageview = null;
	/**
	 * Index [0] is the L row and [1] the R row; the column 0 to 3 is the action type, which is
	 * also written into the tag and used to index KeyDownBool.action.
	 */
	private ImageView[][] action_imageview = {{null, null, null, null}, {null, null, null, null}};
	private CWalkthroughHelpView help_view = null;
	private Context context = null;
	private float scaledDensity = 1.0f;
	/**
	 * The single key state mutated by all touch handlers; it stays null until init, and while it
	 * is null the handlers only swap images.
	 */
	private GLES2IF.KeyDownBool _keyDownBool = null;
	/**
	 * Bound to the looper of the thread that constructs the layout; setImageResource posts its
	 * image changes to it.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * A help label, paired with the point in this layout's coordinates where CWalkthroughHelpView
	 * centres it.
	 */
	public class ButtonHelp {
		public String name = null;
		public PointF point = null;
		
		public ButtonHelp(String _name, PointF _point) {
			name = _name;
			point = _point;
		}

	};

	public class CWalkthroughHelpView extends View {
		private Paint mPaint = null;
		private Paint mTextPaint = null;
		private CWalkthroughLayout _walkthroughLayout = null;


		public CWalkthroughHelpView(Context context) {
			super(context);
			init();
		}
		
		public CWalkthroughHelpView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		public CWalkthroughHelpView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}
		
		/**
		 * Half-transparent black (alpha 128) fill for the backdrop and opaque white 32px text for
		 * the labels.
		 */
		private void init() {
			_walkthroughLayout = null;
			mPaint = new Paint();
			mPaint.setARGB(128, 0, 0, 0);
			mPaint.setStyle(Paint.Style.FILL);
			mTextPaint = new Paint();
			mTextPaint.setARGB(255, 255, 255, 255);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setTextSize(32.0f);
		}

		public void setCWalkthroughLayout(CWalkthroughLayout walkthroughLayout) {
			_walkthroughLayout = walkthroughLayout;
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			if(canvas == null){
				return;
			}
			canvas.save();
			
			// The translucent backdrop is painted first, so the labels appear on top of it.
			Rect range = new Rect(getLeft(), getTop(), getRight(), getBottom());
			canvas.drawRect(range, mPaint);
			
			if(_walkthroughLayout != null) {
				ButtonHelp[] button_help = null;
				
				button_help = _walkthroughLayout.getButtonHelp();
				if(button_help != null) {
					// Entries that are null or lack a name or point are skipped, so
					// getButtonHelp's unfilled last slot and any control that was not found draw
					// nothing.
					for(int i = 0; i < button_help.length; i++) {
						boolean isEnable = true;
						
						if(button_help[i] == null) {
							isEnable = false;
						}
						if(isEnable && button_help[i].name == null) {
							isEnable = false;
						}
						if(isEnable && button_help[i].point == null) {
							isEnable = false;
						}
						
						if(isEnable) {
							Rect bound = new Rect();
							
							mTextPaint.getTextBounds(	button_help[i].name,
														0,
														button_help[i].name.length(),
														bound);
							// Example: a label whose bounds are 80 by 30, placed at point (200,
							// 400), starts at x 160 with its baseline at y 385.
							canvas.drawText(button_help[i].name, button_help[i].point.x - bound.width() / 2, button_help[i].point.y - bound.height() / 2, mTextPaint);
						}
					}
				}
			}
			
			canvas.restore();
		}
	}
	
	public CWalkthroughLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	public CWalkthroughLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public CWalkthroughLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public GLES2IF.KeyDownBool getKeyDownBool() {
		return _keyDownBool;
	}
	
	/**
	 * Converts the view's centre to this layout's coordinates by subtracting the layout's global
	 * visible origin. For example, a layout at (0, 100) and an 80 by 80 view at (50, 300) give
	 * (90, 240). A null view returns null.
	 */
	private PointF getViewCenter(View view) {
		PointF point = null;
		
		if(view != null) {
			Rect rect_parent = new Rect();
			Rect rect_view = new Rect();
			
			getGlobalVisibleRect(rect_parent);
			view.getGlobalVisibleRect(rect_view);
			point = new PointF(-rect_parent.left + rect_view.left + 0.5f * view.getWidth(), -rect_parent.top + rect_view.top + 0.5f * view.getHeight());
		}
		return point;
	}

	/**
	 * Adds half the absolute x and y gaps between the two centres to the L centre. For example, an
	 * L centre of (100, 200) and an R centre of (300, 200) give (200, 200). Returns null unless
	 * both views are non-null.
	 */
	private PointF getViewCenter(View view_L, View view_R) {
		PointF point = null;
		
		if(view_L != null && view_R != null) {
			Rect rect_parent = new Rect();
			Rect rect_view_L = new Rect();
			Rect rect_view_R = new Rect();
			
			getGlobalVisibleRect(rect_parent);
			view_L.getGlobalVisibleRect(rect_view_L);
			view_R.getGlobalVisibleRect(rect_view_R);
			
			PointF point_L = null;
			PointF point_R = null;
			
			point_L = new PointF(-rect_parent.left + rect_view_L.left + 0.5f * view_L.getWidth(), -rect_parent.top + rect_view_L.top + 0.5f * view_L.getHeight());
			point_R = new PointF(-rect_parent.left + rect_view_R.left + 0.5f * view_R.getWidth(), -rect_parent.top + rect_view_R.top + 0.5f * view_R.getHeight());
			point = new PointF(point_L.x + 0.5f * Math.abs(point_R.x - point_L.x), point_L.y + 0.5f * Math.abs(point_R.y - point_L.y));
		}
		return point;
	}
	
	/**
	 * Rebuilt on every call from the current view positions. Slots 0 to 2 sit between the L and R
	 * buttons of one column, the hook label appears once per side, and slot 7 stays null.
	 */
	public ButtonHelp[] getButtonHelp() {
		ButtonHelp[] button_help = new ButtonHelp[]{null, null, null, null, null, null, null, null};
		
		button_help[0] = new ButtonHelp(context.getString(R.string.label_help_defense), getViewCenter(action_imageview[0][0], action_imageview[1][0]));
		button_help[1] = new ButtonHelp(context.getString(R.string.label_help_straight), getViewCenter(action_imageview[0][1], action_imageview[1][1]));
		button_help[2] = new ButtonHelp(context.getString(R.string.label_help_uppercut), getViewCenter(action_imageview[0][2], action_imageview[1][2]));
		button_help[3] = new ButtonHelp(context.getString(R.string.label_help_hook), getViewCenter(action_imageview[0][3]));
		button_help[4] = new ButtonHelp(context.getString(R.string.label_help_hook), getViewCenter(action_imageview[1][3]));
		button_help[5] = new ButtonHelp(context.getString(R.string.label_help_move), getViewCenter(arrow_imageview));
		button_help[6] = new ButtonHelp(context.getString(R.string.label_help_rotate), getViewCenter(rotate_imageview));
		
		return button_help;
	}
	
	/**
	 * Every control is found with findViewById, so the layout's children must already be inflated.
	 * A second call rebinds the listeners and creates a new key state but does not add another
	 * help view.
	 */
	public void init() {
		getResources().getDisplayMetrics();
		scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		LinearLayout l_bar = (LinearLayout)findViewById(R.id.help_layout);
		
		if(l_bar != null && help_view == null) {
			help_view = new CWalkthroughHelpView(context);
			help_view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			l_bar.addView(help_view);
		}
		
		rotate_imageview = (ImageView)findViewById(R.id.rotate_imageview);
		arrow_imageview = (ImageView)findViewById(R.id.arrow_imageview);
		action_imageview[0][0] = (ImageView)findViewById(R.id.action_L_0_imageview);
		action_imageview[0][1] = (ImageView)findViewById(R.id.action_L_1_imageview);
		action_imageview[0][2] = (ImageView)findViewById(R.id.action_L_2_imageview);
		action_imageview[0][3] = (ImageView)findViewById(R.id.action_L_3_imageview);
		action_imageview[1][0] = (ImageView)findViewById(R.id.action_R_0_imageview);
		action_imageview[1][1] = (ImageView)findViewById(R.id.action_R_1_imageview);
		action_imageview[1][2] = (ImageView)findViewById(R.id.action_R_2_imageview);
		action_imageview[1][3] = (ImageView)findViewById(R.id.action_R_3_imageview);

		if(help_view != null) {
			help_view.setOnTouchListener(new HelpTouchListener());
			help_view.setCWalkthroughLayout(this);
		}
		if(rotate_imageview != null) {
			rotate_imageview.setOnTouchListener(new RotateTouchListener());
		}
		if(arrow_imageview != null) {
			arrow_imageview.setOnTouchListener(new ArrowTouchListener());
		}
		
		for(int i = 0; i < action_imageview.length; i++) {
			for(int j = 0; j < action_imageview[i].length; j++) {
				if(action_imageview[i][j] != null) {
					action_imageview[i][j].setOnTouchListener(new ActionTouchListener());
					
					String str_L_R = null;
					String name = null;
					
					// タグ "action_L_n" / "action_R_n" からdoActionTouchで側と種類を判定する
					str_L_R = i == 0 ? "L" : "R";
					name = String.format("action_%s_%d", str_L_R, j);
					action_imageview[i][j].setTag(name);
				}
			}
		}
		// Created last; touches arriving before this point only change images.
		_keyDownBool = GLES2IF.CreateKeyDownBool();
	}
	
	/**
	 * Posting rather than setting directly means the change runs later on mHandler's thread,
	 * whichever thread calls this.
	 */
	private void setImageResource(final ImageView _imageView, final int _resId)
	{
		if(_imageView != null){
			mHandler.post(new Runnable() {
			    @Override 
			    public void run() {
			    	_imageView.setImageResource(_resId);
			    }
			});
		}
	}
	

	/**
	 * Each of the four listeners returns true, consuming the event so that the view keeps
	 * receiving MOVE and UP for the gesture.
	 */
	private class ArrowTouchListener implements OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {

			if(CWalkthroughLayout.this != null) {
				CWalkthroughLayout.this.doArrowTouch(view, motionEvent);
			}
			return true;
		}
	};
	
	private class RotateTouchListener implements OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {

			if(CWalkthroughLayout.this != null) {
				CWalkthroughLayout.this.doRotateTouch(view, motionEvent);
			}
			return true;
		}
	};
	
	private class ActionTouchListener implements OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {

			if(CWalkthroughLayout.this != null) {
				CWalkthroughLayout.this.doActionTouch(view, motionEvent);
			}
			return true;
		}
	};
	
	/**
	 * Any touch on the help overlay hides it.
	 */
	private class HelpTouchListener implements OnTouchListener {
		public boolean onTouch(View view, MotionEvent motionEvent) {

			if(CWalkthroughLayout.this != null) {
				if(help_view != null) {
					help_view.setVisibility(View.GONE);
				}
			}
			return true;
		}
	};
	
	/**
	 * Zones are tested in the order left, right, up, down, and the first hit wins. For a 300 by
	 * 300 image, left is x < 100 with 75 < y < 225, right is x > 200 in the same y band, up is y <
	 * 100 with 75 < x < 225, and down is y > 200 in that x band. A corner or centre touch matches
	 * no zone, leaving the image and flags unchanged.
	 */
	public void doArrowTouch(View view, MotionEvent motionEvent) {
		float move_x = motionEvent.getX();
		float move_y = motionEvent.getY();
		int view_width = arrow_imageview.getWidth();
		int view_height = arrow_imageview.getHeight();
		
		
		// On DOWN/MOVE the zone under the finger sets its flag and clears the other three, so a drag
		// across zones keeps one direction set. All are cleared together on UP/CANCEL.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			{
				boolean isDone = false;
				int left_right_width = 0;
				int up_down_height = 0;
				
				// 左
				left_right_width = view_width / 3;
				if(move_x < left_right_width) {
					up_down_height = view_height / 4;
					if(up_down_height < move_y && move_y < view_height - up_down_height) {
						setImageResource(arrow_imageview, R.drawable.walkthrough_arrow_highlight_left);
						if(_keyDownBool != null) {
							_keyDownBool.stepleft = true;
							_keyDownBool.stepright = _keyDownBool.up = _keyDownBool.down = false;
							GLES2IF.SetUserKeyPress(_keyDownBool);
						}
						isDone = true;
					}
				}
				
				if(isDone == false) {
					// 右
					if(move_x > view_width - left_right_width) {
						up_down_height = view_height / 4;
						if(up_down_height < move_y && move_y < view_height - up_down_height) {
							setImageResource(arrow_imageview, R.drawable.walkthrough_arrow_highlight_right);
							if(_keyDownBool != null) {
								_keyDownBool.stepright = true;
								_keyDownBool.stepleft = _keyDownBool.up = _keyDownBool.down = false;
								GLES2IF.SetUserKeyPress(_keyDownBool);
							}
							isDone = true;
						}
					}
				}
				
				if(isDone == false) {
					// 上
					up_down_height = view_height / 3;
					if(move_y < up_down_height) {
						left_right_width = view_width / 4;
						if(left_right_width < move_x && move_x < view_width - left_right_width) {
							setImageResource(arrow_imageview, R.drawable.walkthrough_arrow_highlight_top);
							if(_keyDownBool != null) {
								_keyDownBool.up = true;
								_keyDownBool.down = _keyDownBool.stepleft = _keyDownBool.stepright = false;
								GLES2IF.SetUserKeyPress(_keyDownBool);
							}
							isDone = true;
						}
					}
				}
				
				if(isDone == false) {
					// 下
					if(move_y > view_height - up_down_height) {
						left_right_width = view_width / 4;
						if(left_right_width < move_x && move_x < view_width - left_right_width) {
							setImageResource(arrow_imageview, R.drawable.walkthrough_arrow_highlight_bottom);
							if(_keyDownBool != null) {
								_keyDownBool.down = true;
								_keyDownBool.up = _keyDownBool.stepleft = _keyDownBool.stepright = false;
								GLES2IF.SetUserKeyPress(_keyDownBool);
							}
							isDone = true;
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setImageResource(arrow_imageview, R.drawable.walkthrough_arrow);
			if(_keyDownBool != null) {
				_keyDownBool.up = false;
				_keyDownBool.down = false;
				_keyDownBool.stepleft = false;
				_keyDownBool.stepright = false;
				GLES2IF.SetUserKeyPress(_keyDownBool);
			}
			break;
		}
	}
	
	/**
	 * The left half of the rotate image sets left and clears right, and the right half does the
	 * reverse. An x exactly at half the width (integer division) counts as right. UP or CANCEL
	 * clears both flags and restores the idle image.
	 */
	public void doRotateTouch(View view, MotionEvent motionEvent) {
		float move_x = motionEvent.getX();
		float move_y = motionEvent.getY();
		
		
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			{
				if(move_x < rotate_imageview.getWidth() / 2) {
					setImageResource(rotate_imageview, R.drawable.walkthrough_rotate_highlight_left);
					if(_keyDownBool != null) {
						_keyDownBool.left = true;
						_keyDownBool.right = false;
						GLES2IF.SetUserKeyPress(_keyDownBool);
					}
				} else {
					setImageResource(rotate_imageview, R.drawable.walkthrough_rotate_highlight_right);
					if(_keyDownBool != null) {
						_keyDownBool.right = true;
						_keyDownBool.left = false;
						GLES2IF.SetUserKeyPress(_keyDownBool);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setImageResource(rotate_imageview, R.drawable.walkthrough_rotate);
			if(_keyDownBool != null) {
				_keyDownBool.left = false;
				_keyDownBool.right = false;
				GLES2IF.SetUserKeyPress(_keyDownBool);
			}
			break;
		}
	}
	
	/**
	 * Recovers the side and type from the tag that init set. For example, "action_R_2" gives side
	 * 1, and its last character is parsed as type 2.
	 */
	public void doActionTouch(View view, MotionEvent motionEvent) {
		if(view != null && motionEvent != null) {
			float move_x = motionEvent.getX();
			float move_y = motionEvent.getY();
			int index_L_R = -1;
			int index_type = -1;
			
			{
				ImageView actionView = (ImageView)view;
				
				if(actionView != null) {
					String action  = (String)actionView.getTag();
					
					if(action != null) {
						// L or R側
						if( action.indexOf("action_L") != -1 ) {
							index_L_R = 0;
						} else if( action.indexOf("action_R") != -1 ) {
							index_L_R = 1;
						}
						// Type
						String type = action.substring(action.length() - 1, action.length());
						if(type != null) {
							index_type = Integer.parseInt(type);
						}
					}
				}
			}

			if(view != null) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					{
						setImageResource((ImageView)view, R.drawable.action_button_highlight);
						// Without a recognised tag both indices stay -1, so only the image
						// changes.
						if((index_type >= 0) && (index_L_R >= 0) ) {
							if(_keyDownBool != null) {
								_keyDownBool.action[index_L_R][index_type] = true;
								// MOVE keeps the flag set, but only DOWN sends the state, so
								// dragging on a button does not resend it on every move event.
								if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
									GLES2IF.SetUserKeyPress(_keyDownBool);
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					setImageResource((ImageView)view, R.drawable.action_button);
					if((index_type >= 0) && (index_L_R >= 0) ) {
						if(_keyDownBool != null) {
							// Release clears only this button's flag, leaving other held buttons
							// and the arrow and rotate flags as they are, then sends the state.
							_keyDownBool.action[index_L_R][index_type] = false;
							GLES2IF.SetUserKeyPress(_keyDownBool);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Any visibility change of the layout, including showing it, also hides the help overlay;
	 * doShowHelp must be called afterwards to bring the overlay back.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(help_view != null) {
			help_view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing until init has created the help view.
	 */
	public void doShowHelp(boolean isShow) {
		if(help_view != null) {
			help_view.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
	}
}
