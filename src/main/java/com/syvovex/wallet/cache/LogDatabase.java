/*
 * Keeps a log of redeemed coupons in its own SQLite file, one row per download id with its CTRD
 * text, in LOG_REDEEMED_COUPON. Rows are added with insertRedeemedCoupon, removed by download id,
 * and read back all at once in DOWNLOAD_ID order. getInstance shares one helper per process, and
 * onCreate builds the table when the file is first created.
 */
package com.syvovex.wallet.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvovex.wallet.domain.LogRedeemedCoupon;

import java.util.ArrayList;
import java.util.List;

public class LogDatabase extends SQLiteOpenHelper {

	private final static String DATABASE_NAME = "walletDb_log.db";
	private final static int DATABASE_VERSION = 1;
	private final static String TABLE_NAME = "LOG_REDEEMED_COUPON";
    
	/**
	 * Set on the first getInstance call; contexts passed on later calls are ignored.
	 */
	private static LogDatabase INSTANCE = null;

	public LogDatabase(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	public LogDatabase(Context context,String name, SQLiteDatabase.CursorFactory cursorFactory, int DATABASE_VERSION) {
		super(context, name, cursorFactory, DATABASE_VERSION);
	}
	
	/**
	 * Returns an open cursor that the caller must close; the SQL is logged at info level without
	 * its arguments.
	 */
	private Cursor execQuery(String sql, String[] args) {
		Cursor cursor;

		SQLiteDatabase db = getWritableDatabase();
		
		Log.i("ExecSQLForCursor",sql);
		
		cursor = db.rawQuery(sql, args);
		return cursor;
	}
	
	public static LogDatabase getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new LogDatabase(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Returns the number of rows removed, 0 or 1, since DOWNLOAD_ID is the primary key.
	 */
	public int deleteRedeemedCoupon(String downloadId) {
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_NAME, "DOWNLOAD_ID = ?",
				new String[] { downloadId });
		return result;
	}
	
	public long insertRedeemedCoupon(LogRedeemedCoupon redeemedCoupon){
		
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("DOWNLOAD_ID",redeemedCoupon.getDownloadId());
		values.put("CTRD",redeemedCoupon.getCtrd());
		
		// Returns -1 when the insert fails, such as for a repeated DOWNLOAD_ID or a null value in
		// either column, both of which the table refuses.
		long result= db.insert(TABLE_NAME, null, values);
		
		return result;
		
	}
	
	public List<LogRedeemedCoupon> getAllRedeemedCoupons() {
		List<LogRedeemedCoupon> allRedeemedCoupon = new ArrayList<LogRedeemedCoupon>();
		Cursor cursor = null;

		try {
			String sql = "SELECT * from LOG_REDEEMED_COUPON ORDER BY DOWNLOAD_ID ";

			cursor = execQuery(sql, null);

		} catch (Exception ex) {
			Log.e("getAllRedeemedCoupon Exception", ex.getMessage());
			ex.printStackTrace();
		}

		// Rows are copied in DOWNLOAD_ID order, one LogRedeemedCoupon per row with both columns
		// filled.
		int count = cursor.getCount();
		
		if (count != 0) {
			cursor.moveToFirst();
			
			for (int i = 0; i < count; i++) {
				LogRedeemedCoupon loggeRedeemedCoupon = new LogRedeemedCoupon();
				loggeRedeemedCoupon.setDownloadId(cursor.getString(cursor.getColumnIndex("DOWNLOAD_ID")));
				loggeRedeemedCoupon.setCtrd(cursor.getString(cursor.getColumnIndex("CTRD")));
				allRedeemedCoupon.add(loggeRedeemedCoupon);
				cursor.moveToNext();
			}
		} 


		cursor.close();
		return allRedeemedCoupon;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append("LOG_REDEEMED_COUPON").append(" ( ");
		// Both columns are NOT NULL; DOWNLOAD_ID is the key that deletes match on.
		builder.append("DOWNLOAD_ID VARCHAR(16) PRIMARY KEY NOT NULL, ");
		builder.append("CTRD VARCHAR(94) NOT NULL ");
		builder.append(") ");

		db.execSQL(builder.toString());
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		
	}

}
