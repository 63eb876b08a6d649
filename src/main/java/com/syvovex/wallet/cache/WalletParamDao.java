/*
 * SQLiteOpenHelper for the WALLET_PARAM table in walletDb.db, which holds rows of PARAM_ID,
 * PARAM_NAME and PARAM_VALUE. Each public data method opens the writable database through
 * getDatabase, keeps it in the shared database field and closes it before returning, so
 * closeDatabase is only valid after a getDatabase call on the same instance. The schema does not
 * make PARAM_NAME unique; callers keep one row per name by checking getByName before add, as
 * saveWalletParam and PopulateTables do.
 */
package com.syvovex.wallet.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.domain.WalletParam;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Sql handler class for Wallet_Param table
 */
public class WalletParamDao extends SQLiteOpenHelper {
	
	private Logger log = Logger.getLogger(WalletParamDao.class);

	private static final String TABLE_NAME = "WALLET_PARAM";
	/**
	 * Replaced by every getDatabase call and closed at the end of each operation; it stays null
	 * until the first getDatabase.
	 */
	private SQLiteDatabase database;

	private static WalletParamDao instance = null;

	public WalletParamDao(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Uses the shared DB_NAME and DB_VERSION, so this table lives in the same file that
	 * WalletDbInitializer creates for the other DAOs.
	 */
	public WalletParamDao(Context context){
		super(context,WalletDbInitializer.DB_NAME,null,WalletDbInitializer.DB_VERSION);
		
	}
	
	/**
	 * Operation to get database from the instance
	 * 
	 * @return database
	 */
	public SQLiteDatabase getDatabase(){
	    database = getWritableDatabase();
	    return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		log.debug("In onCreate() of WalletParamDao...");
		
		StringBuilder sbSQL = new StringBuilder();
		// IF NOT EXISTS lets this run against a file that already holds the table without failing;
		// SQLite does not enforce the VARCHAR lengths, so longer names and values are stored
		// whole.
		sbSQL.append("CREATE TABLE IF NOT EXISTS ")
				.append(TABLE_NAME).append(" ( ")
				.append("PARAM_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
				.append("PARAM_NAME VARCHAR(50) NOT NULL, ")
				.append("PARAM_VALUE VARCHAR(100) NOT NULL ")
				.append(") ");
		db.execSQL(sbSQL.toString());
	}

	/**
	 * Empty, so a change to DB_VERSION leaves the existing table untouched.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * @return static attribute with the instance created
	 */
	public static WalletParamDao getInstance(Context context) {
		// Builds a new helper on every call and replaces the static field, so callers do not share
		// one instance.
		instance = new WalletParamDao(context,WalletDbInitializer.DB_NAME, null, WalletDbInitializer.DB_VERSION);
		return instance;
	}

	/**
	 * Delete method using paramId
	 * @param paramId 
	 * @return result
	 */
	public int deleteById(int paramId) {
		log.debug("In deleteWalletParamByParamId() of WalletParamDao...");
		
		database = this.getDatabase();
		String args[] = new String[] { String.valueOf(paramId) };
		int result = database.delete(TABLE_NAME, "PARAM_ID=?", args);
		this.closeDatabase();
		return result;
	}

	/**
	 * Save paramName and paramValue into WalletParam
	 * @param paramName
	 * @param paramValue
	 * @return
	 */
	public long add(String paramName, String paramValue) {
		log.debug("In addWalletParam() of WalletParamDao...");
		
		database = this.getDatabase();
		ContentValues values = new ContentValues();
		values.put("PARAM_NAME", paramName);
		values.put("PARAM_VALUE", paramValue);
		// insert returns the new PARAM_ID, or -1 if SQLite rejects the row, for example a null
		// value for the NOT NULL PARAM_VALUE column.
		long result = database.insert(TABLE_NAME, null, values);
		this.closeDatabase();
		return result;
	}

	/**
	 * Get walletParam by param name
	 * @param paramName
	 * @return
	 */
	public WalletParam getByName(String paramName) {
		log.debug("In getWalletParamByParamName() of WalletParamDao...");
		
		StringBuilder sbSQL = new StringBuilder();
		sbSQL.append("SELECT ").append("    PARAM_ID, ")
				.append("    PARAM_NAME, ").append("    PARAM_VALUE ")
				.append("FROM WALLET_PARAM ").append("WHERE PARAM_NAME = ? ");

		List<String> whereArgs = new ArrayList<String>();
		whereArgs.add(paramName);
		String args[] = new String[whereArgs.size()];
		System.arraycopy(whereArgs.toArray(), 0, args, 0, whereArgs.size());
		Cursor cur = queryCursor(sbSQL.toString(), args);
		WalletParam param = null;
		// Only the first matching row is read, and null is returned when no row has this name; the
		// cursor is closed before the database it came from.
		if (cur.moveToFirst()) {
			param = new WalletParam(cur.getInt(0), cur.getString(1),
					cur.getString(2));
		}
		cur.close();
		this.closeDatabase();
		return param;
	}

	/**
	 * Delete method using paramName
	 * @param paramName
	 * @return
	 */
	public int deleteByName(String paramName) {
		log.debug("In deleteWalletParamByParamName() of WalletParamDao...");
		
		database = this.getDatabase();
		String args[] = new String[] { paramName };
		int result = database.delete(TABLE_NAME, "PARAM_NAME=?", args);
		this.closeDatabase();
		return result;
	}

	
	/**
	 * Leaves the database open for the returned cursor; the caller closes the cursor first and
	 * then calls closeDatabase.
	 */
	private Cursor queryCursor(String sql, String[] args) {
		log.debug("In execSQLForCursor() of WalletParamDao...");
		
		database = this.getDatabase();
		return database.rawQuery(sql, args);
	}


	/**
	 * Operation to close the current database
	 * 
	 */
	public void closeDatabase(){
		database.close();
	}

	/**
	 * Save walletParam by param name
	 * @param paramName
	 * @param paramValue
	 */
	public void saveWalletParam(String paramName, String paramValue) {
		
		WalletParam param = this.getByName(paramName);
		if (param == null)
			this.add(paramName, paramValue);
		else
			this.updateByName(paramName, paramValue);
	}

	/**
	 * Update walletParam by param name
	 * @param paramName
	 * @param paramValue
	 * @return
	 */
	public int updateByName(String paramName, String paramValue) {
		log.debug("In updateWalletParamByParamName() of WalletParamDao...");
		
		database = this.getDatabase();
		ContentValues values = new ContentValues();
		// Writes the same PARAM_NAME back and changes PARAM_VALUE in every row with that name; it
		// returns the count of changed rows, 0 when none matched.
		values.put("PARAM_NAME", paramName);
		values.put("PARAM_VALUE", paramValue);
		String args[] = new String[] { paramName };
		int result = database
				.update(TABLE_NAME, values, "PARAM_NAME=?", args);
		this.closeDatabase();
		return result;
	}

	/**
	 * Get all row objects in the walletParam, read before the database is closed
	 * @return
	 */
	public List<WalletParam> getAll() {
		log.debug("In execSQLForCursor() of WalletParamDao...");
		
		StringBuilder sbSQL = new StringBuilder();
		sbSQL.append("SELECT * from ").append(TABLE_NAME).append(" ORDER BY PARAM_ID ");
		List<WalletParam> params = null;
		Cursor cursor = null;
		
		try {
			cursor = this.queryCursor(sbSQL.toString(), null);
			params = new ArrayList<WalletParam>();
			// SELECT * yields PARAM_ID, PARAM_NAME and PARAM_VALUE in the column order onCreate
			// defines, which indexes 0 to 2 rely on.
			while (cursor.moveToNext()) {
				params.add(new WalletParam(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
			}
		} catch (Exception e) {
			// On failure the method still returns: null if queryCursor itself threw, otherwise the
			// rows read before the error.
			log.error("getAllWalletParam Exception: "+Log.getStackTraceString(e));
		} finally {
			if (cursor != null)
				cursor.close();
			this.closeDatabase();
		}

		return params;
	}
}
