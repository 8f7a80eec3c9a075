/*
 * Keeps per-day boxing game statistics in a local SQLite table and offers static helpers that open
 * the database, run one query or write, and close it again. Each row is keyed by a day string such
 * as the one todayDateStr builds, so a day has at most one row. QueryGameRecord reads one day,
 * QueryGameRecordSum adds up every day, and UpdateGameRecord inserts or overwrites the row for the
 * record's day. All three use a fresh GameAppDB and close its database in finally, so no
 * connection is kept between calls. Reads go through queryGameRecordWithSql, which fills a
 * GameRecord from the first result row by column position.
 */
package jp.co.veltedor.android.toyboxing3d;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GameAppDB extends SQLiteOpenHelper {
	
	/**
	 * Passed to SQLiteOpenHelper. Raising it above the version stored in the file makes the helper
	 * call onUpgrade, which is empty, so the existing table would be left unchanged.
	 */
	protected static final int DB_VERSION = 1;
	protected static final String GAMEAPP_DB_FILENAME = "toyboxing3d.db";
	protected static final String TABLE_GAME_RECORD = "game_record";
	private static final String TAG = "GameAppDB";

	/**
	 * Two statements joined by semicolons, which onCreate splits apart. The column order here must
	 * match the indexes 0 to 7 that queryGameRecordWithSql reads, because the per-day query uses
	 * SELECT *.
	 */
	protected static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
											+ TABLE_GAME_RECORD
											+ " ("
											+ "tody_datetime TEXT UNIQUE PRIMARY KEY NOT NULL,"
						                    + "round_count  INTEGER DEFAULT 0,"
						                    + "knockout_win_sum  INTEGER DEFAULT 0,"
						                    + "knockout_lose_sum  INTEGER DEFAULT 0,"
						                    + "win_sum  INTEGER DEFAULT 0,"
						                    + "lose_sum  INTEGER DEFAULT 0,"
						                    + "draw_sum  INTEGER DEFAULT 0,"
						                    + "playing_time_sec INTEGER DEFAULT 0"
						                    + ");"
											+ "CREATE INDEX IF NOT EXISTS idx_game_record_tody_datetime ON "
											+ TABLE_GAME_RECORD + "(tody_datetime);";
	
	@SuppressLint("SimpleDateFormat")
	public static String todayDateStr() {
		// The no-locale constructor formats with the default locale, giving a four-digit year,
		// two-digit month and two-digit day joined by hyphens, in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String todayDateStr = sdf.format(date);
		return todayDateStr;
	}
	
	public static String todayLocalDateStr() {
		Locale locale = Locale.getDefault();
		// Same pattern and output as todayDateStr, with the default locale passed explicitly.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
		Date date = new Date();
		String todayDateStr = sdf.format(date);
		return todayDateStr;
	}
	
	/**
	 * Plain holder that mirrors one table row. The sum query also reuses it for totals, with
	 * tody_datetime then holding the latest day.
	 */
	public class GameRecord {
		public String tody_datetime = null;
		public int round_count = 0;
		public int knockout_win_sum = 0;
		public int knockout_lose_sum = 0;
		public int win_sum = 0;
		public int lose_sum = 0;
		public int draw_sum = 0;
		public int playing_time_sec = 0;
	};
	
	public GameRecord createGameRecord(Context context) {
		GameRecord record = new GameRecord();
		return record;
	}
	
	/**
	 * A helper is built only because GameRecord is a non-static inner class and needs an enclosing
	 * GameAppDB instance.
	 */
	public static GameRecord CreateGameRecord(Context context) {
		GameAppDB helper = new GameAppDB(context); 
		return helper.createGameRecord(context);
	}
	
	public static GameRecord QueryGameRecordSum(Context context) {
		GameAppDB helper = new GameAppDB(context);
		GameRecord gameRecord = null;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db != null) {
			try {
				gameRecord = CreateGameRecord(context);
				// If the query throws or returns nothing, the caller still gets the record, with
				// whatever fields were already filled and zeros for the rest.
				queryGameRecordSum(db, gameRecord);	
			} catch (Exception e) {
				Log.e(TAG, "==QueryGameRecord Exception:"+e.toString());	
			} finally {
				db.close();
			}
		}		
		return gameRecord;
	}
	
	public static GameRecord QueryGameRecord(Context context, String toDateStr) {
		GameAppDB helper = new GameAppDB(context);
		GameRecord gameRecord = null;
		
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db != null) {
			try {
				gameRecord = CreateGameRecord(context);
				// Set before the query, so a day with no row still comes back carrying the
				// requested date and all counts at zero.
				gameRecord.tody_datetime = toDateStr;
				queryGameRecordToday(db, toDateStr, gameRecord);	
			} catch (Exception e) {
				Log.e(TAG, "==QueryGameRecord Exception:"+e.toString());	
			} finally {
				db.close();
			}
		}		
		return gameRecord;
	}
	
	
	public static boolean UpdateGameRecord(Context context, GameRecord gameRecord) {
		boolean bsuccess = false; 
		GameAppDB helper = new GameAppDB(context);
		
		SQLiteDatabase db = helper.getWritableDatabase();
		if(db != null) {
			try {
				// Any exception leaves bsuccess false. The database is still closed by finally.
				bsuccess = updateGameRecord(db, gameRecord);
			} catch (Exception e) {
				Log.e(TAG, "==UpdateGameRecord Exception:"+e.toString());	
			} finally {
				db.close();
			}
		}		
		return bsuccess;
	}
	
	/*SQLiteOpenHelper#SQLiteOpenHelper(Context, String, CursorFactory, int) コンストラクタ 既存のデータベースを開くか必要に応じて新しいデータベースを作成するヘルパー*/
	public GameAppDB(Context context) {
		super(context, GAMEAPP_DB_FILENAME, null, DB_VERSION);
	}

	/*SQLiteOpenHelper#SQLiteOpenHelper(Context, String, CursorFactory, int, DatabaseErrorHandler) コンストラクタ 既存のデータベースを開くか必要に応じて新しいデータベースを作成するヘルパー*/
	public GameAppDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	/*SQLiteOpenHelper#SQLiteOpenHelper(Context, String, CursorFactory, int) 既存のデータベースを開くか必要に応じて新しいデータベースを作成するヘルパー*/
	public GameAppDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override/*SQLiteOpenHelper#onCreate(SQLiteDatabase) データベースが作成されたときに呼び出される*/
	public void onCreate(SQLiteDatabase db) {
		// execSQL runs one statement, so the table and its index are run one by one.
		for (String sql : CREATE_TABLE_SQL.split(";")) {
			db.execSQL(sql);
		}
	}

	@Override/*SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int) データベースがDB_VERSIONによって指定されたバージョンにアップグレードする必要があるときに呼び出される*/
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	protected static boolean queryGameRecordSum(SQLiteDatabase db, GameRecord gameRecord) {
		boolean bsuccess =  false;
		
		// An aggregate with no GROUP BY always yields one row, even on an empty table, where every
		// column is NULL. max() of the yyyy-MM-dd text picks the latest day, because that format
		// sorts the same way as the dates.
		String selectSql = String.format("SELECT max(tody_datetime), sum(round_count),sum(knockout_win_sum),sum(knockout_lose_sum),sum(win_sum),sum(lose_sum),sum(draw_sum),sum(playing_time_sec) FROM %s ;", TABLE_GAME_RECORD);
		bsuccess = queryGameRecordWithSql(db, selectSql, gameRecord);
		
		return bsuccess;
	} 
	
	protected static boolean queryGameRecordToday(SQLiteDatabase db, String todayStr, GameRecord gameRecord) {
		boolean bsuccess =  false;

		// シングルクォートをエスケープしてSQLに埋め込む
		String whereStr = String.format(" tody_datetime = '%s' ", String.valueOf(todayStr).replace("'", "''"));
		String selectSql = String.format("SELECT * FROM %s where %s;", TABLE_GAME_RECORD, whereStr);
		bsuccess = queryGameRecordWithSql(db, selectSql, gameRecord);
		
		return bsuccess;
	} 
	
	protected static boolean queryGameRecordWithSql(SQLiteDatabase db, String selectSql, GameRecord gameRecord) {
		boolean bsuccess =  false;
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selectSql, null);
			if(null != cursor) {
				int totalCnt = cursor.getCount();
				// moveToFirst is false on an empty result, so the record is left untouched and
				// false is returned.
				if (true == cursor.moveToFirst() && totalCnt > 0)
		        {
					// Columns are read by position, which works for the sum query and for SELECT *
					// only while both keep this order.
					gameRecord.tody_datetime = cursor.getString(0);
					gameRecord.round_count = cursor.getInt(1);
					gameRecord.knockout_win_sum = cursor.getInt(2);
					gameRecord.knockout_lose_sum = cursor.getInt(3);
					gameRecord.win_sum = cursor.getInt(4);
					gameRecord.lose_sum = cursor.getInt(5);
					gameRecord.draw_sum = cursor.getInt(6);
					gameRecord.playing_time_sec = cursor.getInt(7);
				
					bsuccess = true;
				}	
			}
		} catch (Exception e) {
			 Log.e(TAG, "==queryGameRecord Exception:"+e.toString());				
		} finally {
	      if (cursor != null) {
	    	  cursor.close();
	      }
		}

		return bsuccess;
	} 
	
	/**
	 * Upsert keyed by tody_datetime. Because that column is the primary key, a plain insert for an
	 * existing day would fail, so the row count decides between insert and update.
	 */
	protected static boolean updateGameRecord(SQLiteDatabase db, GameRecord gameRecord) {
		if(null == gameRecord) {
			return false;
		}
		
		boolean bsuccess = true;
		
		ContentValues insertValues = new ContentValues();
		insertValues.put("tody_datetime", gameRecord.tody_datetime);
		insertValues.put("round_count", gameRecord.round_count);
		insertValues.put("knockout_win_sum", gameRecord.knockout_win_sum);
		insertValues.put("knockout_lose_sum", gameRecord.knockout_lose_sum);
		insertValues.put("win_sum", gameRecord.win_sum);
		insertValues.put("lose_sum", gameRecord.lose_sum);
		insertValues.put("draw_sum", gameRecord.draw_sum);
		insertValues.put("playing_time_sec", gameRecord.playing_time_sec);	
		
		// シングルクォートをエスケープしてSQLに埋め込む
		String whereStr = String.format(" tody_datetime = '%s' ", String.valueOf(gameRecord.tody_datetime).replace("'", "''"));
		// getRowCount also returns 0 when its query throws, and in that case the insert path is
		// taken.
		long rowCnt = getRowCount(db, TABLE_GAME_RECORD, whereStr);
		if (0 == rowCnt) {
			long rowid = db.insert(TABLE_GAME_RECORD, null, insertValues);
			if(rowid == -1) {bsuccess = false;}
		}
		else {
			// The update writes every column, including the unchanged key, and replaces the stored
			// counts instead of adding to them.
			long rowid = db.update(TABLE_GAME_RECORD, insertValues, whereStr, null);
			if(rowid == -1) {bsuccess = false;}
		}

		return bsuccess;
	} 
	
	/*
	 * DBのテーブルの行数の取得
	 */
	public static long getRowCount(SQLiteDatabase db, String table, String whereStr){
		// Stays 0 when the query fails or yields no row.
		long lcount = 0;
		
		Cursor cursor = null;
		try {
			StringBuilder sql = new StringBuilder();
		    sql.append("select ");
		    sql.append(" COUNT(*)");
		    sql.append(" from ");
		    sql.append(table);
			// whereStr is inserted as raw SQL, so callers must escape any values themselves, as
			// updateGameRecord does.
			sql.append(" where ");
			sql.append(whereStr);
			
		    cursor = db.rawQuery(sql.toString(), null);
		      
		    if ((cursor != null) && (cursor.getCount() > 0))
		    {
		        cursor.moveToFirst();
		        lcount = cursor.getLong(0);
		    }
		} catch (Exception e) {
			 Log.e(TAG, "==getRowCount Exception:"+e.toString());				
		} finally {
		      if (cursor != null) {
		          cursor.close();
		      }
	    }
	    
	    return lcount;
	}
	

}
