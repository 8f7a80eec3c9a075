/*
 * Launcher activity that prepares the native game engine and then hands over to GameAppActivity. A
 * background thread clears the temp folder, registers the temp, resource and shader paths with
 * GLES2IF, and unpacks Resources.zip from the assets when its length differs from the one saved
 * last time. The thread waits until at least one second has passed, then starts the game activity.
 * When that activity returns any result, this activity sets a static flag and finishes, and
 * onDestroy then kills the whole process.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.veltedor.android.gles2.GLES2IF;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	/**
	 * Static, so it holds across instances until onDestroy reads it and clears it just before
	 * killing the process.
	 */
	private static boolean mKillProcessFlg = false;

	private Handler mHandler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The file copy and zip extraction run off the UI thread so that the main layout can be
		// shown meanwhile.
		new Thread(new Runnable() {
            @Override
            public void run() {
            	long startTime = System.currentTimeMillis();

            	// 一時ディレクトリを削除
            	final String tempPath = AppFileDirPath.getTempDirPath(MainActivity.this);
            	// Run before the path is passed to the engine, so every launch starts with an
            	// empty temp folder.
            	deleteDirectory(new File(tempPath));
        		GLES2IF.SetAppTempFolderPath(AppFileDirPath.getTempDirPath(MainActivity.this));
        		// リソースディレクトリのパスを設定
        		final String appresourcePath = AppFileDirPath.getAppResourceDirPath(MainActivity.this);
        		GLES2IF.SetAppResourceFolderPath(appresourcePath);
        		GLES2IF.SetAppShaderFolderPath(appresourcePath + File.separator + "Shaders");
        		
        		// Must come after the resource path is set, since the zip is unpacked where the
        		// engine expects its resources.
        		copyAssetsData();
        	
        		long elapsedTime = System.currentTimeMillis() - startTime; 
                // Keeps the start screen up for at least one second. For example, work that takes
                // 300 ms leads to a 700 ms sleep, and work over 1000 ms leads to none.
                if (elapsedTime < 1000) {
                	try {
                		Thread.sleep(1000 - elapsedTime);
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                }

        		// ゲームエンジンを起動
				Intent intent = new Intent(MainActivity.this, GameAppActivity.class);
            	// onActivityResult finishes on any result and does not check the request code.
            	startActivityForResult(intent, AppConstants.LAUNCH_GAMEAPP_ACTIVITY);
            }
    	}).start();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mKillProcessFlg == true) {
			mKillProcessFlg = false;
			android.os.Process.killProcess(android.os.Process.myPid());
		}	
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/* onDestroyでプロセスごと完全に終了する */
		mKillProcessFlg = true;
		// Finishing triggers onDestroy, which sees the flag and ends the process.
		finish();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
    private static final String PREF_RESOURCE_ZIP_FILE_LENGTH = "PREF_RESOURCE_ZIP_FILE_LENGTH";
	/**
     * assetsからリソースファイルをローカルにコピーします。
     */
    private void copyAssetsData() {
    	// Defaults to 0 when nothing is stored, so the first launch always copies and extracts.
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// 保持しているzipファイルの長さを取得
    	long zipFileLength = sharedPreferences.getLong(PREF_RESOURCE_ZIP_FILE_LENGTH, 0);
    	
    	try {
    		// ZIPのパスを作成
    		final String resourceZipPath = AppFileDirPath.getInternalAppDataDirPath(getApplicationContext()) + File.separator + "Resources.zip";
    		final File resourceZipFile = new File(resourceZipPath);
    		
    		// Assetsのファイル情報を取得
    		final AssetFileDescriptor afd = getAssets().openFd("Resources.zip");
    		
    		// Assetsのファイルの長さが保持している長さと違っていたら、ZIPファイルを最新に更新する
    		long assetsFileLength = 0;
    		if (afd != null) {
    			assetsFileLength = afd.getLength();
    			afd.close();
        		if (assetsFileLength != zipFileLength) {
        			// assetsからローカルにコピーする
        			copyFile("Resources.zip", resourceZipPath);

        			// ZIPファイルが存在すれば
        			if (resourceZipFile.exists() == true) {
        				// リソースディレクトの内部ストレージパスを取得
        				String resourcePath = AppFileDirPath.getInternalAppDataDirPath(getApplicationContext());
        				// リソースディレクトリのファイルを削除
        				deleteDirectory(new File(resourcePath + File.separator + AppFileDirPath.APP_RESOURCE_DIR_NAME));
        				// ZIPを解凍
        				GLES2IF.ExtractZip(resourceZipPath, resourcePath);

        				// 解凍ができたら
        				final File resourceDir = new File(resourcePath);
        				// Checks only that the extraction target directory exists, which says
        				// nothing certain about how much the extraction produced.
        				if (resourceDir.exists() == true && resourceDir.isDirectory() == true) {
        					// 保持しているZIPの長さを更新
        					SharedPreferences.Editor editor = sharedPreferences.edit();
        					if (editor != null){
        						// Saves the copied file's length, which matches the asset length
        						// only when the copy completed.
        						editor.putLong(PREF_RESOURCE_ZIP_FILE_LENGTH, resourceZipFile.length());
        						editor.commit();
        					}
        					
        					// デバッグ用にリソースディレクトリを走査する
        					debugFileList(resourcePath);
        				}
        			}
        		}
    		}
    		
    		// ZIPファイルを削除
    		if (resourceZipFile.exists() == true) {
    			// The zip is removed on every run whether or not it was extracted, so only the
    			// unpacked files stay on disk.
    			resourceZipFile.delete();
    		}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }

    public static boolean deleteDirectory(File path) {
    	boolean result = true;
    	
    	// Returns true for null, missing or non-directory paths, so callers can pass a path that
    	// does not exist yet.
    	if( path == null || path.exists() == false || path.isDirectory() == false ) {
    		return result;
    	} else {
        	File[] files = path.listFiles();
        	// Recurses into subdirectories and stops at the first entry that cannot be deleted,
        	// returning false.
        	for( int index = 0 ; index < files.length ; index++ ) {
        		if( files[index].isDirectory() == true ) {
        			result = deleteDirectory( files[index] );
        		} else if( files[index].isFile() == true ) {
        			result = files[index].delete();
        		}
        		
        		if( result == false ) {
        			break;
        		}
        	}
        	
        	// Its own result is ignored, so the return value covers only the contents.
        	path.delete(); // 空になったディレクトリを削除
        	
        	return result;
    	}
    }
    
    public static void debugFileList(String filePath) {
    	File file = new File(filePath);
    	if (file.exists() == true && file.isDirectory() == true) {
    		File[] files = file.listFiles();
    		// Only descends into subdirectories and does nothing with the files it finds.
    		for (int i = 0; i < files.length; ++i) {
    			if (files[i].isDirectory() == true) {
    				debugFileList(files[i].getAbsolutePath());
    			}
    		}
    	}
    }
    
    /**
     * assetsから指定したファイルを指定したパスにコピーします.
     * @param inFile assets内のファイル
     * @param outPath 出力先のファイル
     * @throws IOException
     */
    private void copyFile(String inFile, String outPath) throws IOException {
        AssetManager as = getAssets();
        // The asset is streamed in 1 KB chunks, so a file of any size needs only this buffer.
        byte[] buff = new byte[1024];
        int len;
        InputStream in = null;
        OutputStream out = null;
        // IOExceptions are logged here and not rethrown. A failed copy is deleted, so
        // copyAssetsData checks exists() rather than relying on an exception.
        try {
            in = as.open(inFile);
            out = new FileOutputStream(outPath);

            // read returns -1 only at end of stream, and len bytes are written each time because
            // the last chunk can be shorter than the buffer.
            while(true) {
                len = in.read(buff);
                if(len == -1) {
                    break;
                }
                out.write(buff, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        }
        catch(IOException e) {
            Log.e(TAG, "==copyFile Exception: " + inFile, e);
            closeQuietly(in);
            closeQuietly(out);
            new File(outPath).delete();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // The copy has already failed and is deleted next.
            }
        }
    }
}
