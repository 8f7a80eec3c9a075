/*
 * Bridges an Android GLSurfaceView to native rendering, physics, game and sound code through
 * static native methods. The constructor registers the instance that static helpers reach through
 * getInstance. The GL thread drives it through the Renderer callbacks: surface creation
 * reinitialises the renderer and rebuilds GL from the shader path, surface change stores the size
 * and sets up the camera, and each frame runs one pending command, then updates and draws. Other
 * threads hand work to the GL thread through addQueueEvent or through a one-slot command mailbox,
 * which can post a completion Runnable to a Handler. Frames draw only after setInitedGLES2IF(true)
 * and while drawing is not stopped.
 */
package jp.co.veltedor.android.gles2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2IF implements GLSurfaceView.Renderer {
	private static final String TAG = "GLES2IF";

	static {
		// Loaded when the class initialises so the native methods below can bind; a missing
		// library throws UnsatisfiedLinkError at that point, before any instance exists.
		System.loadLibrary("openal-soft-1.15.1");
		System.loadLibrary("bullet_r2727");
		System.loadLibrary("gles2");
		System.loadLibrary("gameapp_bullet");
		System.loadLibrary("gles2if");
	}

	/**
	 * Non-static inner class, so each object needs an enclosing GLES2IF; that is why
	 * CreateKeyDownBool returns null when no instance is registered.
	 */
	public class KeyDownBool {
		/**
		 * Row indices into action; row eAction_L is forwarded as ActionL0..3 and row eAction_R as
		 * ActionR0..3.
		 */
		public static final int eAction_L = 0;
		public static final int eAction_R = 1;

		public boolean up = false;
		public boolean down = false;
		public boolean left = false;
		public boolean right = false;
		public boolean stepleft = false;
		public boolean stepright = false;
		public boolean run = false;
		public boolean jump = false;
		public boolean standup = false;     // しゃがんでいる状態から立ち上がる
		public boolean crouchdown = false;

		/**
		 * Two rows of four flags, indexed first by eAction_L or eAction_R, then by button 0 to 3.
		 */
		public boolean action[][] = {
				{ false, false, false, false },
				{ false, false, false, false },
		};

		/**
		 * These four flags, like run, jump, standup and crouchdown, are reset by clear but are not
		 * among the values SetUserKeyPress passes to native code.
		 */
		public boolean action_pose = false;
		public boolean action_view = false;
		public boolean action_back = false;
		public boolean action_help = false;

		/**
		 * Resets every flag to false so one object can be reused for the next input snapshot; the
		 * inner loop walks the full length of each action row.
		 */
		public void clear() {
			this.up = false;
			this.down = false;
			this.left = false;
			this.right = false;

			this.stepleft = false;
			this.stepright = false;

			this.run = false;
			this.jump = false;
			this.standup = false;
			this.crouchdown = false;

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < this.action[i].length; j++) {
					this.action[i][j] = false;
				}
			}

			this.action_pose = false;
			this.action_view = false;
			this.action_back = false;
			this.action_help = false;
		}
	}

	/**
	 * Last constructed instance; static helpers reach the surface view and the inner-class factory
	 * through it, and Destory sets it back to null.
	 */
	private static GLES2IF sGLES2IF = null;
	/**
	 * When true, onDrawFrame returns before running the pending command, updating or drawing.
	 */
	private static boolean mDrawStop = false;
	/**
	 * Starts false, so nothing draws until setInitedGLES2IF(true) is called; Destory resets it to
	 * false.
	 */
	public static boolean mInitedGLES2IF = false;

	/**
	 * Values accepted by SetViewType and returned by GetViewType; viewType_count is the number of
	 * them, 5.
	 */
	public final static int viewType_default = 0;
	public final static int viewType_walkthrough = 1;
	public final static int viewType_target_model = 2;
	public final static int viewType_target_1stps = 3;
	public final static int viewType_target_3rdps = 4;
	public final static int viewType_count = 5;
	
	protected GLES2View glSurfaceView = null;
	/**
	 * Surface size from the last onSurfaceChanged, passed on every frame to rendererUpdate; both
	 * stay 0 until the first call.
	 */
	protected int mWidth, mHeight;
	protected Context mContext = null;
	/**
	 * The shader path is read by SetupGL on each surface creation, so it has to be set before the
	 * surface is created.
	 */
	protected static String mShaderDirPath = null;
	protected static String mResourceDirPath = null;

	public static void setDrawStop(boolean flg) {
		mDrawStop = flg;
	}

	public static boolean isDrawStop() {
		return mDrawStop;
	}

	/**
	 * Registers this object as the shared instance, replacing any earlier one, and initialises the
	 * native renderer straight away, before any GL context exists.
	 */
	public GLES2IF(Context _mainContext) {
		GLES2IF.sGLES2IF = this;
		mContext = _mainContext;

		rendererInitAppGLES2Renderer();
	}

	public static void setInitedGLES2IF(boolean flg) {
		mInitedGLES2IF = flg;
	}

	public static boolean getInitedGLES2IF() {
		return mInitedGLES2IF;
	}

	public static GLES2IF getInstance() {
		return sGLES2IF;
	}

	/**
	 * addQueueEvent delivers nothing until this has been called with a view.
	 */
	public void setGLSurfaceView(GLES2View _glsv) {
		this.glSurfaceView = _glsv;
	}

	/**
	 * Runs the Runnable on the GL thread through GLSurfaceView.queueEvent; with no registered
	 * instance or no attached view the Runnable is dropped without running.
	 */
	public static void addQueueEvent(Runnable _r) {
		final GLES2IF glifInstance = GLES2IF.getInstance();
		if (glifInstance != null) {
			final GLES2View glsv = glifInstance.glSurfaceView;
			if (glsv != null) {
				glsv.queueEvent(_r);
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs the native renderer init again for each new surface, then SetupGL tears down and
		// rebuilds the GL objects for the new context; the instance lock keeps this from
		// overlapping onSurfaceChanged.
		synchronized (this) {
			rendererInitAppGLES2Renderer();
			SetupGL(mContext);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		synchronized (this) {
			// Renderer init runs again before the camera is set up for the new size, for example
			// 1080x1920 after a rotation from 1920x1080.
			rendererInitAppGLES2Renderer();
			mWidth = width;
			mHeight = height;
			rendererInitCamera(mWidth, mHeight);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Both gates must pass, initialised and not stopped; otherwise the whole frame is skipped,
		// pending command included, and the command waits for a later frame.
		boolean bCanDraw = (mInitedGLES2IF && (mDrawStop != true));
		if (bCanDraw == false) {
			return;
		}
		// The pending command runs first, so its effect is already visible in this frame's update
		// and draw.
		execCommand();
		rendererUpdate(mWidth, mHeight);
		rendererDraw();
	}

	/**
	 * Static teardown: clears the instance, resets both flags, then disposes the native renderer
	 * before tearing down GL. Afterwards getInstance returns null, so addQueueEvent drops work and
	 * CreateKeyDownBool returns null.
	 */
	public static void Destory() {
		sGLES2IF = null;
		mDrawStop = false;
		mInitedGLES2IF = false;
		rendererDisposeAppGLES2Renderer();
		gles2TearDownGL();
	}

	/**
	 * Tears down first so that repeated surface creation does not stack GL setups; with no shader
	 * path set, GL is left torn down and is not rebuilt.
	 */
	public static void SetupGL(Context _context) {
		gles2TearDownGL();
		if (mShaderDirPath != null) {
			gles2SetupGL(mShaderDirPath);
		}
	}

	public static void TearDownGL() {
		gles2TearDownGL();
	}

	public static int ExtractZip(String _zipPath, String _dstPath) {
		return rendererExtractZip(_zipPath, _dstPath);
	}

	public static void SetAppTempFolderPath(String _path) {
		setAppTempFolderPath(_path);
	}

	/**
	 * Only stored here; it takes effect at the next SetupGL, which runs on the next surface
	 * creation.
	 */
	public static void SetAppShaderFolderPath(String _path) {
		mShaderDirPath = _path;
	}

	/**
	 * Unlike the shader path, the resource path is both kept and forwarded to native code at once.
	 */
	public static void SetAppResourceFolderPath(String _path) {
		mResourceDirPath = _path;
		setAppResourceFolderPath(mResourceDirPath);
	}

	public static void SetZoomScale(float _scale) {
		rendererSetZoomScale(_scale);
	}

	public static float GetZoomScale() {
		return rendererGetZoomScale();
	}

	public static void AddRotateX(float _rotate) {
		rendererAddRotateX(_rotate);
	}

	public static void AddRotateY(float _rotate) {
		rendererAddRotateY(_rotate);
	}

	/**
	 * Returns null when no instance is registered, because a KeyDownBool needs an enclosing
	 * GLES2IF.
	 */
	public static KeyDownBool CreateKeyDownBool() {
		GLES2IF glifInstance = GLES2IF.getInstance();
		return ((glifInstance != null)
				? glifInstance.createKeyDownBool()
				: null
		);
	}

	public KeyDownBool createKeyDownBool() {
		return (new KeyDownBool());
	}

	/**
	 * Forwards the four directions, the two steps and the eight action flags in that order;
	 * passing null clears all user keys instead.
	 */
	public static void SetUserKeyPress(KeyDownBool _keyDownBool) {
		if (_keyDownBool != null) {
			rendererSetUserKeyPress(
					_keyDownBool.up,
					_keyDownBool.down,
					_keyDownBool.left,
					_keyDownBool.right,
					_keyDownBool.stepleft,
					_keyDownBool.stepright,
					_keyDownBool.action[KeyDownBool.eAction_L][0],
					_keyDownBool.action[KeyDownBool.eAction_L][1],
					_keyDownBool.action[KeyDownBool.eAction_L][2],
					_keyDownBool.action[KeyDownBool.eAction_L][3],
					_keyDownBool.action[KeyDownBool.eAction_R][0],
					_keyDownBool.action[KeyDownBool.eAction_R][1],
					_keyDownBool.action[KeyDownBool.eAction_R][2],
					_keyDownBool.action[KeyDownBool.eAction_R][3]
			);
		} else {
			rendererClearUserKeyPress();
		}
	}

	public static void ClearUserKeyPress() {
		rendererClearUserKeyPress();
	}

	public static void ResetCamera() {
		rendererResetCamera();
	}

	public static void SetViewType(int _viewType) {
		rendererSetViewType(_viewType);
	}

	public static int GetViewType() {
		return rendererGetViewType();
	}

	public static float GetFps() {
		return rendererGetFps();
	}

	public static boolean IsWorldExists() {
		return bpworldIsWorldExists();
	}

	public static int GetGameScene() {
		return bpworldGetGameScene();
	}

	public static int GetGameStageIndex() {
		return bpworldGetGameStageIndex();
	}

	public static int GetGameSceneCount() {
		return bpworldGetGameSceneCount();
	}

	public static int GetGameStageCount() {
		return bpworldGetGameStageCount();
	}

	public static boolean IsAImode() {
		return bpworldIsAImode();
	}

	public static boolean IsKnockout(int _charIndex) {
		return bpworldIsKnockout(_charIndex);
	}
	
	public static float GetStageTimeSec() {
		return gameScoreGetStageTimeSec();
	}

	public static float GetStageRestTimeSec() {
		return gameScoreGetStageRestTimeSec();
	}

	public static float GetStageStartTimeSec() {
		return gameScoreGetStageStartTimeSec();
	}

	public static float GetStageEndTimeSec() {
		return gameScoreGetStageEndTimeSec();
	}

	public static int GetRoundScoreRoundIndex() {
		return gameScoreGetRoundScoreRoundIndex();
	}

	public static int GetRoundScoreWinner() {
		return gameScoreGetRoundScoreWinner();
	}

	public static boolean GetRoundScoreIsKnockout() {
		return gameScoreGetRoundScoreIsKnockout();
	}

	public static float GetRoundScoreRoundTimeLimit() {
		return gameScoreGetRoundScoreRoundTimeLimit();
	}

	public static boolean FinishedRound(int _finishedStatus, boolean _isKnockout){
		return gameScoreFinishedRound(_finishedStatus, _isKnockout);
	}

	public static void StartNewRound(){
		gameScoreStartNewRound();
	}

	public static void StartNextRound(){
		gameScoreStartNextRound();
	}

	public static void TmpPlaySound(
		String _soundFileName, float _x, float _y, float _z
	) {
		openALTmpPlaySound(_soundFileName, _x, _y, _z);
	}

	public static void TmpUpdatePlaySound() {
		openALTmpUpdatePlaySound();
	}

	/**
	 * Uses param -1. For OpeningGameStage that selects the plain opening call, and for
	 * PlayingGameStage it means no native call at all, only the Handler post.
	 */
	public static void SetCommand(int _commandStatus, Handler _commandHandler, Runnable _commandRunnable){
		SetCommand(_commandStatus, _commandHandler, _commandRunnable, -1);

	}
	// A new command is accepted only while no command is pending. The slot is filled and emptied
	// under the class lock, so the GL thread never sees it half filled.
	public static synchronized void SetCommand(int _commandStatus, Handler _commandHandler, Runnable _commandRunnable, int _param){
		// If a command is already pending, the new one is dropped without notice, so at most one
		// command is taken between two frames.
		if (CommandStatus_Unknown == _pendingCommandStatus) {
			_pendingCommandStatus = _commandStatus;
			_pendingCommandHandler = _commandHandler;
			_pendingCommandRunnable = _commandRunnable;
			_pendingCommandParam = _param;
		}
	}
	/**
	 * One-slot mailbox; CommandStatus_Unknown marks it empty, and execCommand restores that state
	 * after each run.
	 */
	private static int _pendingCommandStatus = GLES2IF.CommandStatus_Unknown;
	private static Handler _pendingCommandHandler = null;
	private static Runnable _pendingCommandRunnable = null;
	private static int _pendingCommandParam = -1;

	/**
	 * Code 0 doubles as the empty marker: submitting it leaves the slot looking empty, so
	 * execCommand ignores it and its Handler is never posted.
	 */
	public final static int CommandStatus_Unknown = 0;
	public final static int CommandStatus_OpeningGameStage = 1;
	public final static int CommandStatus_NewGameStage = 2;
	public final static int CommandStatus_PlayingGameStage = 3;
	public final static int CommandStatus_EndingGameStage = 4;
	public final static int CommandStatus_TestingGameStage = 5;
	public final static int CommandStatus_NextStage = 6;
	public final static int CommandStatus_RetryStage = 7;
	public final static int CommandStatus_DoShoot = 8;
	public final static int CommandStatus_SetActionKeyBool = 9;
	/**
	 * Snapshot read by execCommand for CommandStatus_SetActionKeyBool; replaced at each accepted
	 * submission.
	 */
	private static KeyDownBool _commandActionKeyDownBool = null;

	/**
	 * Uses the same one-slot mailbox, so it is ignored while another command is pending or while
	 * no instance exists.
	 */
	public static synchronized void SetCommandActionKeyBool(
		final Handler _commandHandler,
		final Runnable _commandRunnable,
		final KeyDownBool _cmdActionKeyDownBool
	){
		// A fresh KeyDownBool is the copy target, so later changes to the caller's object do not
		// affect the pending command. Only the eight action flags are copied; the movement fields
		// keep the false values of the new object and are sent as false.
		final KeyDownBool keyDownBoolCopy = CreateKeyDownBool();
		if ((keyDownBoolCopy != null) && (CommandStatus_Unknown == _pendingCommandStatus)) {
			_pendingCommandStatus = CommandStatus_SetActionKeyBool;
			_pendingCommandHandler = _commandHandler;
			_pendingCommandRunnable = _commandRunnable;

			_commandActionKeyDownBool = keyDownBoolCopy;
			_commandActionKeyDownBool.action[KeyDownBool.eAction_L][0] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_L][0];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_L][1] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_L][1];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_L][2] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_L][2];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_L][3] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_L][3];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_R][0] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_R][0];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_R][1] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_R][1];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_R][2] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_R][2];
			_commandActionKeyDownBool.action[KeyDownBool.eAction_R][3] = _cmdActionKeyDownBool.action[KeyDownBool.eAction_R][3];
		}
	}

	/**
	 * Called on the GL thread from onDrawFrame. It shares the class lock with both submit methods,
	 * so a command is consumed exactly once and never read while half written.
	 */
	private static synchronized void execCommand(){
		if (_pendingCommandStatus == CommandStatus_Unknown) {
			return;
		}

		switch (_pendingCommandStatus) {
			case CommandStatus_Unknown: {  // これには入ってこない
			} break;
			case CommandStatus_OpeningGameStage: {
				// A non-negative param picks a stage: param 2 calls the setup with mode 0 and
				// stage 2, while -1 falls back to the plain opening call.
				if (0 <= _pendingCommandParam) {
					gameAppSetupGameAppBPWorld(0, _pendingCommandParam);
				} else {
					gameAppOpeningGameStage();
				}
			} break;
			case CommandStatus_NewGameStage: {
				// Always uses mode 1 and passes the param through unchecked, even when it is -1.
				gameAppSetupGameAppBPWorld(1, _pendingCommandParam);
			} break;
			case CommandStatus_PlayingGameStage: {
				// Here -1 means no native call; only the Handler post below happens.
				if (0 <= _pendingCommandParam) {
					gameAppSetupGameAppBPWorld(1, _pendingCommandParam);
				}
			} break;
			case CommandStatus_EndingGameStage: {
				gameAppEndingGameStage();
			} break;
			case CommandStatus_TestingGameStage: {
				gameAppTestingGameStage();
			} break;
			case CommandStatus_NextStage: {
				gameAppNextGameStage();
			} break;
			case CommandStatus_RetryStage: {
				gameAppRetryGameStage();
			} break;
			case CommandStatus_DoShoot: {
				// The float this returns is discarded.
				rendererDoShoot();
			} break;
			case CommandStatus_SetActionKeyBool: {
				rendererSetUserKeyPress(
					_commandActionKeyDownBool.up,
					_commandActionKeyDownBool.down,
					_commandActionKeyDownBool.left,
					_commandActionKeyDownBool.right,
					_commandActionKeyDownBool.stepleft,
					_commandActionKeyDownBool.stepright,
					_commandActionKeyDownBool.action[KeyDownBool.eAction_L][0],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_L][1],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_L][2],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_L][3],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_R][0],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_R][1],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_R][2],
					_commandActionKeyDownBool.action[KeyDownBool.eAction_R][3]
				);
			} break;
		}
		// The completion Runnable is posted only after the native call has returned, so it runs
		// after the command has finished; nothing is posted unless both Handler and Runnable were
		// given.
		if ((_pendingCommandHandler != null) && (_pendingCommandRunnable != null)) {
			_pendingCommandHandler.post(_pendingCommandRunnable);
		}
		// Emptying the slot last reopens the mailbox for the next submission.
		_pendingCommandStatus = CommandStatus_Unknown;
		_pendingCommandHandler = null;
		_pendingCommandRunnable = null;
		_pendingCommandParam = -1;
	}

	// native method
	private static native void setAppTempFolderPath(String _path);

	private static native void setAppResourceFolderPath(String _path);

	private static native void rendererInitAppGLES2Renderer();

	private static native void rendererDisposeAppGLES2Renderer();

	private static native void rendererInitCamera(float _width, float _height);

	private static native void rendererSetupCamera();

	private static native void rendererUpdate(float _width, float _height);

	private static native void rendererUpdateUserRotate();

	private static native void rendererDraw();

	private static native void gles2SetupGL(String shaderDirPath);

	private static native void gles2TearDownGL();

	private static native int rendererExtractZip(String _zipPath, String _dstPath);

	private static native void rendererSetZoomScale(float _scale);

	private static native float rendererGetZoomScale();

	private static native void rendererAddRotateX(float _rotate);

	private static native void rendererAddRotateY(float _rotate);

	/**
	 * Both Java callers pass the arguments in this order: four directions, two steps, then left
	 * row 0 to 3 and right row 0 to 3.
	 */
	private static native void rendererSetUserKeyPress(
			boolean up,
			boolean down,
			boolean left,
			boolean right,
			boolean stepleft,
			boolean stepright,
			boolean ActionL0,
			boolean ActionL1,
			boolean ActionL2,
			boolean ActionL3,
			boolean ActionR0,
			boolean ActionR1,
			boolean ActionR2,
			boolean ActionR3
	);

	private static native float rendererDoShoot();

	private static native void rendererClearUserKeyPress();

	private static native void rendererResetCamera();

	private static native void rendererSetViewType(int viewType);

	private static native int rendererGetViewType();

	private static native float rendererGetFps();

	private static native boolean bpworldIsWorldExists();

	private static native int bpworldGetGameScene();

	private static native int bpworldGetGameStageIndex();

	private static native int bpworldGetGameSceneCount();

	private static native int bpworldGetGameStageCount();

	private static native boolean bpworldIsAImode();

	private static native boolean bpworldIsKnockout(int _charIndex);

	private static native void rendererSetDrawPauseFlg(boolean _flg);

	private static native float gameScoreGetStageTimeSec();

	private static native float gameScoreGetStageRestTimeSec();

	private static native float gameScoreGetStageStartTimeSec();

	private static native float gameScoreGetStageEndTimeSec();

	private static native int gameScoreGetRoundScoreRoundIndex();

	private static native int gameScoreGetRoundScoreWinner();

	private static native boolean gameScoreGetRoundScoreIsKnockout();

	private static native float gameScoreGetRoundScoreRoundTimeLimit();

	private static native boolean gameScoreFinishedRound(int _finishedStatusCharIndex, boolean _isKnockout);

	private static native void gameScoreStartNewRound();

	private static native void gameScoreStartNextRound();

	/**
	 * execCommand passes mode 0 for an opening stage and mode 1 for a new or playing stage, with
	 * the stage index, or -1 for a new stage given no index.
	 */
	private static native void gameAppSetupGameAppBPWorld(int _mode, int _stageIndex);

	private static native void gameAppOpeningGameStage();

	private static native void gameAppStartGamePlayingStage();

	private static native void gameAppNextGamePlayingStage();

	private static native void gameAppEndingGameStage();

	private static native void gameAppTestingGameStage();

	private static native void gameAppNextGameStage();

	private static native void gameAppRetryGameStage();

	private static native void gameAppUpdateRenderer();

	/**
	 * Reached through TmpPlaySound, with a sound file name and an x, y, z position;
	 * TmpUpdatePlaySound calls the separate update below.
	 */
	private static native void openALTmpPlaySound(
			String _soundFileName,
			float _x, float _y, float _z
	);

	private static native void openALTmpUpdatePlaySound();

}
