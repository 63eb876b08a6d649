/*
 * Records saved service ids with a timestamp in a SQLite table named SAVED_SERVICE in walletDb.db,
 * and gives each row an autoincrement REC_ID. Public operations call openDatabase, which saves the
 * writable handle in the database field. The update, read and existence check then close that
 * handle through closeDatabase before returning, and insertService closes it through close().
 * Timestamps are stored as "yyyy-MM-dd HH:mm:ss" text with DateUtils.formatDate and read back with
 * DateUtils.parseDate.
 */
package com.syvovex.wallet.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.util.DateUtils;
import com.syvovex.wallet.domain.SavedService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SavedServiceDbHelper extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "SAVED_SERVICE";
	/**
	 * Holds the handle from the latest openDatabase call; closeDatabase closes this handle, so
	 * openDatabase must run first or the field is still null.
	 */
	private SQLiteDatabase database;
	private Logger logger = Logger.getLogger(SavedServiceDbHelper.class);
	public SavedServiceDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	public SavedServiceDbHelper(Context context) {
		super(context, "walletDb.db", null, 1);
	}
	// Runs a raw query with bound selection arguments
	private Cursor queryForCursor(String sql, String[] args) {
		logger.debug("In execSQLForCursor() of SavedServiceDao...");
		openDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		return cursor;
	}
	private static SavedServiceDbHelper instance = null;
	// Creates a new helper on every call and keeps it as the shared instance
	public static SavedServiceDbHelper getInstance(Context context) {
		instance = new SavedServiceDbHelper(context, "walletDb.db", null, 1);
		return instance;
	}
	public int deleteByServiceId(String serviceId){
		//open data base 
		SQLiteDatabase database = openDatabase();
		String[] whereArgs = new String[1];
		whereArgs[0] = serviceId;
		// SERVICE_ID is not unique, so a repeated id can delete several rows.
		int count = database.delete(TABLE_NAME, "SERVICE_ID=?",whereArgs);
		return count;
	}

	/***
	 * insertService
	 * @param savedService Service to insert.
	 * @return Row id of the inserted service, or -1 on error.
	 */
	public long insertService(SavedService savedService){
		// open database
		logger.debug("In addSavedService() of SavedServiceDao...");
		SQLiteDatabase database = openDatabase();
		// Insert new record
		ContentValues values = new ContentValues();
		values.put("SERVICE_ID",savedService.getServiceId());
		// The fixed-width, zero-padded pattern makes text order match time order, and it is the
		// same pattern that getAllSavedServices parses.
		values.put("CREATION_DATE", DateUtils.formatDate(savedService.getCreationDate(), "yyyy-MM-dd HH:mm:ss"));
		Long num = database.insert(TABLE_NAME, null, values);
		// Close database
		close();
		return num;
	}

	/**
	 * Open database and return the object
	 * **/
	public SQLiteDatabase openDatabase(){
		database = this.getWritableDatabase();
		return database;
	}
	
	/***
	 * Update creation date by ServiceId
	 * @param serviceId ServiceId.
	 * @return Number of rows updated.
	 */
	public int updateCreationDateByServiceId(String serviceId){
		logger.debug("In updateCreationDateByServiceId() of SavedServiceDao...");
		// Open database
		SQLiteDatabase database = openDatabase();
		ContentValues values = new ContentValues();
		// Sets the current time on every row with this service id, and the returned count says how
		// many rows matched.
		values.put("CREATION_DATE", DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		String[] whereArgs = new String[1];
		whereArgs[0] = serviceId;
		int rows = database.update(TABLE_NAME, values, "SERVICE_ID=?", whereArgs);
		closeDatabase();
		return rows;
	}
	
	//Close database
	public void closeDatabase(){
		database.close();
	}
	/***
	 * getAllSavedServices
	 * @return Return all saved Services.
	 */
	public List<SavedService> getAllSavedServices() {
		logger.debug("In getAllSavedServices() of SavedServiceDao...");
		Cursor cursor = null;
		SavedService savedService = null;
		List<SavedService> savedServices = new ArrayList<SavedService>();
		try {
			String sql = "SELECT * from "
					+ TABLE_NAME
					+ " ORDER BY SERVICE_ID ASC ";
			cursor = this.queryForCursor(sql, null);
			int count = cursor.getCount();
			if (count != 0) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					savedService = new SavedService();
					savedService.setRecId(cursor.getInt(cursor.getColumnIndex("REC_ID")));
					savedService.setServiceId(cursor.getString(cursor.getColumnIndex("SERVICE_ID")));
					savedService.setCreationDate(DateUtils.parseDate(cursor.getString(cursor.getColumnIndex("CREATION_DATE")),"yyyy-MM-dd HH:mm:ss"));
					savedServices.add(savedService);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			logger.e("getAllServices Exception: " + Log.getStackTraceString(e));
			// Failure returns null, while no rows returns an empty list; the finally block still
			// closes the cursor and the database.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The list is fully built from the cursor before the database is closed, so the
			// returned objects do not depend on the open handle.
			closeDatabase();
		}
		return savedServices;
	}
	/***
	 * isSavedServiceExist
	 * @param serviceId ServiceId.
	 * @return boolean if an instance is exist.
	 */
	public boolean isSavedServiceExist(String serviceId){
		logger.debug("In isSavedServiceExist() of SavedServiceDao...");
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * from ").append(TABLE_NAME).append(" ");
		sql.append("WHERE SERVICE_ID = ? ");
		ArrayList<String> matchValues = new ArrayList<String>();
		matchValues.add(serviceId);
		
		String[] whereArgs = new String[matchValues.size()];
		// Copies the single id into the String[] that rawQuery expects for binding the ?
		// placeholder.
		System.arraycopy(matchValues.toArray(), 0, whereArgs, 0,
				matchValues.size());
		Cursor cursor = queryForCursor(sql.toString(), whereArgs);
		boolean isExist = false;
		// Only whether a matching row exists matters, so one or more matches give true.
		if (cursor.getCount() != 0) {
			isExist = true;
		}
		cursor.close();
		this.closeDatabase();
		return isExist;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.debug("In onCreate() of SavedServiceDao...");
		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" ( ");
		// AUTOINCREMENT stops SQLite from reusing the REC_ID of a deleted row.
		createSql.append("REC_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		createSql.append("SERVICE_ID CHAR(8) NOT NULL, ");
		createSql.append("CREATION_DATE DATETIME NOT NULL ");
		createSql.append(") ");
		db.execSQL(createSql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		
	}
}
