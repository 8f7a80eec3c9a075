/*
 * Stores the index of the last cleared game stage in the app's default SharedPreferences, with -1
 * meaning no stage has been cleared. The setter does not store negative indexes; it removes the
 * key, so the getter's default of -1 comes back. For example, setting -5 and then reading gives
 * -1. Two private helpers read and write any int key in the same preferences.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 *  Preferenceに関するユーティリティクラス
 */
public class AppPreferences 
{
	// 最後にクリアしたゲームステージID（Key)
	private static final String PREF_LAST_CLEAR_GAME_STAGE_INDEX = "PREF_LAST_CLEAR_GAME_STAGE_INDEX";

	/**
	 *  最後にクリアしたゲームステージIDの取得
	 * @param context
	 * @return 未クリアの場合は-1
	 */
	public static int getLastClearGameStageIndex(Context  context)
	{
		// The application context is used so that callers holding any Context reach the same
		// default preferences file.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return prefs.getInt(PREF_LAST_CLEAR_GAME_STAGE_INDEX, -1);
	}

	/**
	 *  最後にクリアしたゲームステージIDの設定
	 * @param context
	 * @param newId
	 */
	public static void setLastClearGameStageIndex(Context  context, int  newId)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Zero counts as a real stage index and is stored; only values below zero clear the key.
		if(newId >= 0 ){
			editor.putInt(PREF_LAST_CLEAR_GAME_STAGE_INDEX, newId);
			editor.commit();
		}else{
			// 未クリアなのでPreferenceのキー削除
			// getter側でデフォルト値(-1)が読み出されるようにする
			editor.remove(PREF_LAST_CLEAR_GAME_STAGE_INDEX);
			editor.commit();			
		}
	}
	
	/**
	 *  指定されたkeyに対するPreferenceを取得する
	 * @param context
	 * @param key
	 */
	 private static int getPrefIntValues(Context context, String key, int defaultID){
		  // The value from getInt always replaces this initial 0; a missing key yields defaultID.
		  int prefValues = 0;

		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  prefValues = prefs.getInt(key, defaultID);
		return prefValues;
	 }
	 
	/**
	 *  指定されたkeyに対するPreferenceを格納する
	 * @param context
	 * @param key
	 * @param value
	 */
	 private static void setPrefIntValues(Context context, String key, int value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putInt(key, value);
			editor.commit();
		}
	 }
	
}
