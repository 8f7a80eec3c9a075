/*
 * Builds the app's storage paths: a ToyBoxing3D folder under the external storage root, and named
 * subfolders (tmp, Resources) under the app's internal files directory. The external getters and
 * the dirName helpers pass their result through makedir, which creates the folder. makedir's
 * result is discarded, so the path string is returned whether or not creation succeeded. Most
 * public getters reduce to these two helpers. The sample path is the resource folder with a nested
 * relative path appended, and that nested part is not created.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 *  ファイルパスなどに関するユーティリティクラス
 */
public class AppFileDirPath {

	/** SD Cardアプリデータフォルダ名 */
	public static final String APP_DIR_NAME = "ToyBoxing3D";
	/** 内蔵アプリデータフォルダ内のリソースフォルダ名 */
	public static final String APP_RESOURCE_DIR_NAME = "Resources";
	/** 一時利用用アプリデータフォルダ名 */
	public static final String APP_TEMP_DIR_NAME = "tmp";
	/** リソースフォルダ内のサンプルフォルダ名 */
	public static final String APP_SAMPLE_DIR_NAME = "3dmodels/data";
	
	/**
	 * SDCard最上位のパスの取得
	 * @param context
	 * @return 
	 */
	public static String getSDCardDirPath(Context context) 
	{
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return rootPath;
	}

	/**
	 * アプリケーション内部テンポラリフォルダのパス取得
	 * @param context
	 * @return
	 */
	public static String getTempDirPath(Context context) 
	{
		return getInternalAppDataDirPath(context, APP_TEMP_DIR_NAME);
	}

	/**
	 * アプリケーション外部ドキュメントフォルダのパス取得
	 * @param context
	 * @return
	 */
	public static String getAppDocumentDirPath(Context context) 
	{
		return getExternaAppDataDirPath(context);
	}

	/**
	 * アプリケーション内部リソースフォルダのパス取得
	 * @param context
	 * @return
	 */
	public static String getAppResourceDirPath(Context context) 
	{
		return getInternalAppDataDirPath(context, APP_RESOURCE_DIR_NAME);
	}

	/**
	 * アプリケーション内部リソースのサンプルフォルダのパス取得
	 * @param context
	 * @return
	 */
	public static String getAppSampleDirPath(Context context) 
	{
		 // Only the Resources folder is created by this call; the 3dmodels/data part is appended
		 // as text and not made on disk.
		 return getAppResourceDirPath(context) + File.separator + APP_SAMPLE_DIR_NAME;
	}

	 /**
	  * アプリデータ外部フォルダへのパス取得
	  * @param context
	  * @return
	  */
	 public static String getExternaAppDataDirPath(Context context)
	 {
		 String dirPath = null;
		 
		 // SD card最上位のパス取得
		 String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		 // アプリデータフォルダのパス生成
		 if(rootPath != null){
			 dirPath = rootPath + File.separator + AppFileDirPath.APP_DIR_NAME;
		 }
		 // フォルダ生成
		 makedir(dirPath);
		 
		 return dirPath;
	 }
	 
	/**
	 * アプリデータ外部フォルダへのパス取得
	 * @param context
	 * @param  dirName
	 * @return
	 */
	public static String getExternaAppDataDirPath(Context context, String dirName)
	{
		// アプリデータ外部フォルダのパス取得
		String rootPath = getExternaAppDataDirPath(context);
		String dirPath = null;
		// アプリデータフォルダのパス生成
		if(rootPath != null){
			dirPath = rootPath + File.separator + dirName;
		}
		// フォルダ生成
		makedir(dirPath);

		return dirPath;
	}	 

	/**
	 * アプリデータ内部フォルダへのパス取得
	 * @param context
	 * @return
	 */
	public static String getInternalAppDataDirPath(Context context) 
	{
		 // No makedir here; the platform's private files directory is returned as is and is the
		 // root for the dirName variant below.
		 String dirPath = context.getFilesDir().getAbsolutePath();
		 return dirPath;
	}

	/**
	 * アプリデータ内部フォルダへのパス取得
	 * @param context
	 * @param  dirName
	 * @return
	 */
	public static String getInternalAppDataDirPath(Context context, String dirName) 
	{
		// アプリデータ内部フォルダのパス取得
		String rootPath = getInternalAppDataDirPath(context);
		String dirPath = null;
		// アプリデータフォルダのパス生成
		if(rootPath != null){
			// A null root leaves dirPath null, which makedir ignores and which is then returned.
			dirPath = rootPath + File.separator + dirName;
		}
		// フォルダ生成
		makedir(dirPath);

		return dirPath;
	}
	 
	/**
	 * Returns true when the folder already exists or mkdirs creates it along with any missing
	 * parents. Returns false for a null path or a failed creation; the callers in this class
	 * ignore the result.
	 */
	private static boolean makedir(String dirPath)
	{
		boolean ret = false;
		if(dirPath != null)
		{
			File dir = new File(dirPath);
			ret = dir.exists();
			if(ret == false)
			{
				// フォルダ生成
				ret = dir.mkdirs();
			}
		}
		return ret;
	}
}
