/*
 * Shared constants: one request code for launching the game activity and two Intent extra keys,
 * one for a directory path and one for a file path.
 */
package jp.co.veltedor.android.toyboxing3d;

public class AppConstants
{
	// ActivityRequestIDの定数
	public static final int LAUNCH_GAMEAPP_ACTIVITY = 900;	

	// ActivityRequestIDのIntent間定数
	public static final String PARAM_STRING_DIR_PATH = "dir_path";	
	public static final String PARAM_STRING_FILE_PATH = "file_path";	
	
};
