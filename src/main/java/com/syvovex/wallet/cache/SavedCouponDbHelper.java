/*
 * Keeps coupons in a SQLite table named SAVED_COUPON, in its own database file, with one row per
 * download id holding a coupon id and the coupon data as text. Callers share one helper through
 * getInstance, and SQLiteOpenHelper runs onCreate to build the table when the file is first
 * opened. Each insert, delete and lookup gets the writable database itself. The reads go through
 * queryForCursor and copy cursor rows into SavedCoupon objects. The schema is at version 1, and
 * onUpgrade makes no changes.
 */
package com.syvovex.wallet.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.domain.SavedCoupon;

import java.util.ArrayList;
import java.util.List;

public class SavedCouponDbHelper extends SQLiteOpenHelper{
	private static final String TABLE_NAME = "SAVED_COUPON";
	private Logger logger = Logger.getLogger(this.getClass());
	private static final String DATABASE_NAME = "walletDb_save.db";
    private static final int DATABASE_VERSION = 1;
	
	public SavedCouponDbHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public SavedCouponDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	// Runs a raw query with bound selection arguments
	private Cursor queryForCursor(String sql, String[] args) {
		logger.debug("In execSQLForCursor() of SavedCouponDao...");
		// getWritableDatabase opens the database, creating it on first use, so the table exists
		// before the query runs; the caller owns the returned cursor and must close it.
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery(sql, args);
		return cursor;
	}
	private static SavedCouponDbHelper instance = null;
	public static SavedCouponDbHelper getInstance(Context context) {
		// Only the first call creates the helper, so the context passed on later calls is ignored.
		if(instance == null) {
			instance = new SavedCouponDbHelper(context);
		}		
		return instance;
	}
	public int deleteByDownloadId(String downloadId){
		SQLiteDatabase database = getWritableDatabase();
		String[] whereArgs = new String[1];
		whereArgs[0] = downloadId;
		// DOWNLOAD_ID is the primary key, so the returned count is 0 or 1.
		int count = database.delete(TABLE_NAME, "DOWNLOAD_ID=?",whereArgs);
		return count;
	}
	
	/***
	 * saveCoupon
	 * @param coupon Coupon to insert.
	 * @return Row id of the inserted coupon, or -1 on error.
	 */
	public long saveCoupon(SavedCoupon coupon){
		SQLiteDatabase database = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("DOWNLOAD_ID",coupon.getDownloadId());
		values.put("COUPON_ID", coupon.getCouponId());
		values.put("COUPON_DATA", coupon.getCouponData());
		// SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
		// example when a coupon with the same DOWNLOAD_ID is already stored.
		Long num = database.insert(TABLE_NAME, null, values);
		return num;
	}
	
	/***
	 * getAllSavedCoupons
	 * @return Return all saved coupons.
	 */
	public List<SavedCoupon> getAllSavedCoupons() {
		Cursor coupursor = null;
		List<SavedCoupon> coupons = new ArrayList<SavedCoupon>();
		try {
			String sql = "SELECT * from "
					+ TABLE_NAME
					+ " ORDER BY DOWNLOAD_ID ";
			coupursor = this.queryForCursor(sql, null);
		} catch (Exception e) {
			Log.e("getAllSavedCoupons Exception", e.getMessage());
			e.printStackTrace();
		}
		int count = coupursor.getCount();
		if (count != 0) {
			coupursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				SavedCoupon coupon = new SavedCoupon();
				// Columns are looked up by name here, so this mapping does not depend on the
				// column order of SELECT *.
				coupon.setDownloadId(coupursor.getString(coupursor.getColumnIndex("DOWNLOAD_ID")));
				coupon.setCouponId(coupursor.getString(coupursor.getColumnIndex("COUPON_ID")));
				coupon.setCouponData(coupursor.getString(coupursor.getColumnIndex("COUPON_DATA")));
				coupons.add(coupon);				
				coupursor.moveToNext();
			}
		}
		coupursor.close();
		return coupons;
	}
	
	
	public int deleteByCouponId(String couponId){
		//open data base 
		SQLiteDatabase database = getWritableDatabase();
		String[] whereArgs = new String[1];
		whereArgs[0] = couponId;
		// COUPON_ID is not unique in the schema, so one call can delete several rows.
		int count = database.delete(TABLE_NAME, "COUPON_ID=?",whereArgs);
		return count;
	}
	
	/***
	 * getSavedCouponByDownloadId
	 * @param downloadId DownloadId.
	 * @return Return saved coupon.
	 */
	public SavedCoupon getSavedCouponByDownloadId(String downloadId) {
		Cursor coupursor = null;
		SavedCoupon coupon = null;
		try {
			String sql = "SELECT * from "
					+ TABLE_NAME
					+ " WHERE DOWNLOAD_ID=?";
			String[] selection = new String[]{downloadId};
			coupursor = this.queryForCursor(sql, selection);
			// The object is created before any row is read. A missing id therefore returns a
			// SavedCoupon with all fields unset, and null is returned only when an exception is
			// caught.
			coupon = new SavedCoupon();
			int count = coupursor.getCount();
			if (count != 0) {
				coupursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					// Indexes 0, 1 and 2 follow the column order in onCreate: DOWNLOAD_ID,
					// COUPON_ID, COUPON_DATA.
					coupon.setDownloadId(coupursor.getString(0));
					coupon.setCouponId(coupursor.getString(1));
					coupon.setCouponData(coupursor.getString(2));
					coupursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("getSavedCouponByDownloadId Exception", e.getMessage());
			e.printStackTrace();
			try {
				coupon = null;
			} catch (Exception e2) {}
		} finally {
			if (coupursor != null) {
				coupursor.close();
			}
		}
		return coupon;
	}
	
	/***
	 * getSavedCouponByCouponId
	 * @param couponId CouponId.
	 * @return Return saved coupon.
	 */
	public SavedCoupon getSavedCouponByCouponId(String couponId) {
		Cursor coupursor = null;
		SavedCoupon coupon = null;
		try {
			String sql = "SELECT * from "
					+ TABLE_NAME
					+ " WHERE COUPON_ID=?";
			String[] selection = new String[]{couponId};
			coupursor = this.queryForCursor(sql, selection);
			coupon = new SavedCoupon();
			int count = coupursor.getCount();
			if (count != 0) {
				coupursor.moveToFirst();
				// Several rows can share a COUPON_ID, and each pass overwrites the same object, so
				// the last row in cursor order decides the result.
				for (int i = 0; i < count; i++) {
					coupon.setDownloadId(coupursor.getString(0));
					coupon.setCouponId(coupursor.getString(1));
					coupon.setCouponData(coupursor.getString(2));
					coupursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("getSavedCouponByCouponId Exception", e.getMessage());
			e.printStackTrace();
			try {
				coupon = null;
			} catch (Exception e2) {}
		} finally {
			if (coupursor != null) {
				coupursor.close();
			}
		}
		return coupon;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.debug("Creating table in SavedCouponDao...");
		StringBuilder createSql = new StringBuilder();
		createSql.append(" CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" ( ");
		// SQLite does not enforce VARCHAR lengths, so values longer than 16 or 144 characters are
		// still stored.
		createSql.append(" DOWNLOAD_ID VARCHAR(16) NOT NULL PRIMARY KEY, ");
		createSql.append(" COUPON_ID VARCHAR(16), ");
		createSql.append(" COUPON_DATA VARCHAR(144) ");
		createSql.append(" ) ");
		db.execSQL(createSql.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		
	}

}
