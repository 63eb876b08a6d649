/*
 * Keeps a local SQLite cache of coupon records in one table, COUPON_DETAILS, in its own database
 * file. Each write copies a CouponDetails object field by field into ContentValues. Each read runs
 * raw SQL through execQuery and turns every cursor row back into an object through
 * kookCouponDetailsFromCursor. The column names in onCreate, insertCoupon and the cursor mapper
 * must therefore stay in step. getInstance hands out one shared helper, and SQLiteOpenHelper opens
 * the file only when a database is first requested, running onCreate then if the file is new.
 * COUPON_ID is the primary key that lookups, searches and deletes match on.
 */
package com.syvovex.wallet.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.domain.CouponDetails;
import com.syvovex.wallet.domain.CouponSearch;

import java.util.ArrayList;
import java.util.List;

public class CouponDatabase extends SQLiteOpenHelper {

	/**
	 * Receives the SQL text of every query run through execQuery; the bind arguments are not
	 * logged.
	 */
	private Logger logger = Logger.getLogger(getClass());
	
	
	/**
	 * File name under the app's database directory; renaming it opens a new, empty cache because
	 * the old file is no longer used.
	 */
	private final static String DATABASE_NAME = "walletDb_couponDetails.db";
	/**
	 * Schema version handed to SQLiteOpenHelper; onUpgrade has no statements, so raising this
	 * number alone does not change an existing table.
	 */
	private final static int DATABASE_VERSION = 1;
	/**
	 * Used by insert and delete; the SELECT statements spell the same table name out literally, so
	 * both must be changed together.
	 */
	private final static String TABLE_NAME = "COUPON_DETAILS";
    
	/**
	 * Shared helper created on the first getInstance call and kept for the life of the process.
	 */
	private static CouponDatabase INSTANCE = null;

	/**
	 * Targets the default coupon file at the current schema version; the file itself is not opened
	 * until a database is first requested.
	 */
	public CouponDatabase(Context context) {
		super(context,DATABASE_NAME,null,DATABASE_VERSION);
	}
	
	/**
	 * Lets a caller pick the file name, cursor factory and version; the version parameter shadows
	 * the class constant of the same name, so the argument is what the helper uses.
	 */
	public CouponDatabase(Context context,String name, SQLiteDatabase.CursorFactory cursorFactory, int DATABASE_VERSION) {
		super(context, name, cursorFactory, DATABASE_VERSION);
	}
	
	/**
	 * Runs a SELECT with bound ? arguments and returns the open cursor, which the caller must
	 * close; args may be null when the statement has no placeholders.
	 */
	private Cursor execQuery(String sql, String[] args) {
		Cursor cursor;

		SQLiteDatabase db = getWritableDatabase();
		
		logger.log("ExecSQLForCursor: " + sql);
		
		cursor = db.rawQuery(sql, args);
		return cursor;
	}
	
	/**
	 * The context passed on the first call is the one kept; contexts passed later are ignored once
	 * INSTANCE is set.
	 */
	public static CouponDatabase getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new CouponDatabase(context);
		}
		return INSTANCE;
	}
	
	/**
	 * Builds one CouponDetails from the row the cursor is on, without moving the cursor; every
	 * column is looked up by name, so the query must select all of these columns, as the SELECT *
	 * statements here do. STATUS is the one table column not copied.
	 */
	private CouponDetails kookCouponDetailsFromCursor(Cursor cursor){
		CouponDetails couponDetails = new CouponDetails();
		
		couponDetails.setAid(cursor.getString(cursor.getColumnIndex("AID")));
		couponDetails.setBinRange(cursor.getString(cursor.getColumnIndex("BIN_RANGE")));
		couponDetails.setCategory(cursor.getString(cursor.getColumnIndex("CATEGORY")));
		couponDetails.setCategory1(cursor.getString(cursor.getColumnIndex("CATEGORY_1")));
		couponDetails.setCategory2(cursor.getString(cursor.getColumnIndex("CATEGORY_2")));
		couponDetails.setCouponId(cursor.getString(cursor.getColumnIndex("COUPON_ID")));
		couponDetails.setCouponIssuerId(cursor.getString(cursor.getColumnIndex("COUPON_ISSUER_ID")));
		couponDetails.setCouponIssuerName(cursor.getString(cursor.getColumnIndex("COUPON_ISSUER_NAME")));
		couponDetails.setCouponIssuerName1(cursor.getString(cursor.getColumnIndex("COUPON_ISSUER_NAME_1")));
		couponDetails.setCouponIssuerName2(cursor.getString(cursor.getColumnIndex("COUPON_ISSUER_NAME_2")));
		couponDetails.setDiscAmount(cursor.getString(cursor.getColumnIndex("DISC_AMOUNT")));
		couponDetails.setDiscPercentage(cursor.getString(cursor.getColumnIndex("DISC_PERCENTAGE")));
		couponDetails.setImageUrl(cursor.getString(cursor.getColumnIndex("IMAGE_URL")));
		couponDetails.setLongDesc(cursor.getString(cursor.getColumnIndex("LONG_DESC")));
		couponDetails.setLongDesc1(cursor.getString(cursor.getColumnIndex("LONG_DESC_1")));
		couponDetails.setLongDesc2(cursor.getString(cursor.getColumnIndex("LONG_DESC_2")));
		couponDetails.setMerchantAddress(cursor.getString(cursor.getColumnIndex("MERCHANT_ADDRESS")));
		couponDetails.setMerchantAddress1(cursor.getString(cursor.getColumnIndex("MERCHANT_ADDRESS_1")));
		couponDetails.setMerchantAddress2(cursor.getString(cursor.getColumnIndex("MERCHANT_ADDRESS_2")));
		couponDetails.setMerchantCity(cursor.getString(cursor.getColumnIndex("MERCHANT_CITY")));
		couponDetails.setMerchantCity1(cursor.getString(cursor.getColumnIndex("MERCHANT_CITY_1")));
		couponDetails.setMerchantCity2(cursor.getString(cursor.getColumnIndex("MERCHANT_CITY_2")));
		couponDetails.setMerchantCountry(cursor.getString(cursor.getColumnIndex("MERCHANT_COUNTRY")));
		couponDetails.setMerchantCountry1(cursor.getString(cursor.getColumnIndex("MERCHANT_COUNTRY_1")));
		couponDetails.setMerchantCountry2(cursor.getString(cursor.getColumnIndex("MERCHANT_COUNTRY_2")));
		couponDetails.setMerchantId(cursor.getString(cursor.getColumnIndex("MERCHANT_ID")));
		couponDetails.setMerchantLatitude(cursor.getString(cursor.getColumnIndex("MERCHANT_LATITUDE")));
		couponDetails.setMerchantLongitude(cursor.getString(cursor.getColumnIndex("MERCHANT_LONGITUDE")));
		couponDetails.setMerchantName(cursor.getString(cursor.getColumnIndex("MERCHANT_NAME")));
		couponDetails.setMerchantName1(cursor.getString(cursor.getColumnIndex("MERCHANT_NAME_1")));
		couponDetails.setMerchantName2(cursor.getString(cursor.getColumnIndex("MERCHANT_NAME_2")));
		couponDetails.setMerchantPostalCode(cursor.getString(cursor.getColumnIndex("MERCHANT_POSTAL_CODE")));
		couponDetails.setMerchantUrl(cursor.getString(cursor.getColumnIndex("MERCHANT_URL")));
		couponDetails.setMinPurchase(cursor.getString(cursor.getColumnIndex("MIN_PURCHASE")));
		couponDetails.setProductId(cursor.getString(cursor.getColumnIndex("PRODUCT_ID")));
		couponDetails.setShortDesc(cursor.getString(cursor.getColumnIndex("SHORT_DESC")));
		couponDetails.setShortDesc1(cursor.getString(cursor.getColumnIndex("SHORT_DESC_1")));
		couponDetails.setShortDesc2(cursor.getString(cursor.getColumnIndex("SHORT_DESC_2")));
		couponDetails.setTermsConditions(cursor.getString(cursor.getColumnIndex("TERMS_CONDITIONS")));
		couponDetails.setTermsConditions1(cursor.getString(cursor.getColumnIndex("TERMS_CONDITIONS_1")));
		couponDetails.setTermsConditions2(cursor.getString(cursor.getColumnIndex("TERMS_CONDITIONS_2")));
		couponDetails.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
		couponDetails.setTitle1(cursor.getString(cursor.getColumnIndex("TITLE_1")));
		couponDetails.setTitle2(cursor.getString(cursor.getColumnIndex("TITLE_2")));
		couponDetails.setValEndDate(cursor.getString(cursor.getColumnIndex("VAL_END_DATE")));
		couponDetails.setValStartDate(cursor.getString(cursor.getColumnIndex("VAL_START_DATE")));
		
		return couponDetails;
		
	}
	
	
	//insertCouponDetails---------------------------------------------------------------
	
	public long insertCoupon(CouponDetails couponDetails){
		
		// Copies each field to its column by name and inserts one row; STATUS is never set, so it
		// stays null in every inserted row.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("AID",couponDetails.getAid());
		values.put("BIN_RANGE",couponDetails.getBinRange());
		values.put("CATEGORY",couponDetails.getCategory());
		values.put("CATEGORY_1",couponDetails.getCategory1());
		values.put("CATEGORY_2",couponDetails.getCategory2());
		values.put("COUPON_ID",couponDetails.getCouponId());
		values.put("COUPON_ISSUER_ID",couponDetails.getCouponIssuerId());
		values.put("COUPON_ISSUER_NAME",couponDetails.getCouponIssuerName());
		values.put("COUPON_ISSUER_NAME_1",couponDetails.getCouponIssuerName1());
		values.put("COUPON_ISSUER_NAME_2",couponDetails.getCouponIssuerName2());
		values.put("DISC_AMOUNT",couponDetails.getDiscAmount());
		values.put("DISC_PERCENTAGE",couponDetails.getDiscPercentage());
		values.put("IMAGE_URL",couponDetails.getImageUrl());
		values.put("LONG_DESC",couponDetails.getLongDesc());
		values.put("LONG_DESC_1",couponDetails.getLongDesc1());
		values.put("LONG_DESC_2",couponDetails.getLongDesc2());
		values.put("MERCHANT_ADDRESS",couponDetails.getMerchantAddress());
		values.put("MERCHANT_ADDRESS_1",couponDetails.getMerchantAddress1());
		values.put("MERCHANT_ADDRESS_2",couponDetails.getMerchantAddress2());
		values.put("MERCHANT_CITY",couponDetails.getMerchantCity());
		values.put("MERCHANT_CITY_1",couponDetails.getMerchantCity1());
		values.put("MERCHANT_CITY_2",couponDetails.getMerchantCity2());
		values.put("MERCHANT_COUNTRY",couponDetails.getMerchantCountry());
		values.put("MERCHANT_COUNTRY_1",couponDetails.getMerchantCountry1());
		values.put("MERCHANT_COUNTRY_2",couponDetails.getMerchantCountry2());
		values.put("MERCHANT_ID",couponDetails.getMerchantId());
		values.put("MERCHANT_LATITUDE",couponDetails.getMerchantLatitude());
		values.put("MERCHANT_LONGITUDE",couponDetails.getMerchantLongitude());
		values.put("MERCHANT_NAME",couponDetails.getMerchantName());
		values.put("MERCHANT_NAME_1",couponDetails.getMerchantName1());
		values.put("MERCHANT_NAME_2",couponDetails.getMerchantName2());
		values.put("MERCHANT_POSTAL_CODE",couponDetails.getMerchantPostalCode());
		values.put("MERCHANT_URL",couponDetails.getMerchantUrl());
		values.put("MIN_PURCHASE",couponDetails.getMinPurchase());
		values.put("PRODUCT_ID",couponDetails.getProductId());
		values.put("SHORT_DESC",couponDetails.getShortDesc());
		values.put("SHORT_DESC_1",couponDetails.getShortDesc1());
		values.put("SHORT_DESC_2",couponDetails.getShortDesc2());
		values.put("TERMS_CONDITIONS",couponDetails.getTermsConditions());
		values.put("TERMS_CONDITIONS_1",couponDetails.getTermsConditions1());
		values.put("TERMS_CONDITIONS_2",couponDetails.getTermsConditions2());
		values.put("TITLE",couponDetails.getTitle());
		values.put("TITLE_1",couponDetails.getTitle1());
		values.put("TITLE_2",couponDetails.getTitle2());
		values.put("VAL_END_DATE",couponDetails.getValEndDate());
		values.put("VAL_START_DATE",couponDetails.getValStartDate());
		
		// insert returns the new row id, or -1 when the insert fails, for example when COUPON_ID
		// is null or already present, since it is the NOT NULL primary key.
		long result= db.insert(TABLE_NAME, null, values);
		
		return result;
		
	}
	/**
	 * Looks up the row for one coupon id; the result is an empty CouponDetails rather than null
	 * when no row matches, and null only when the query throws.
	 */
	public CouponDetails getCouponById(String couponId) {
		try {
			String sql = "SELECT * from COUPON_DETAILS WHERE COUPON_ID = ?";


			Cursor cursor = execQuery(sql, new String[] { couponId });

			// Starts as an empty object so that a miss still returns an object, with all its
			// fields unset.
			CouponDetails record = new CouponDetails();

			int count = cursor.getCount();
			if (count != 0) {
				cursor.moveToFirst();
				// COUPON_ID is the primary key, so count is 0 or 1; if more rows ever came back,
				// the last one would win because each pass overwrites record.
				for (int i = 0; i < count; i++) {					
					record = kookCouponDetailsFromCursor(cursor);
					cursor.moveToNext();
				}
			}
			cursor.close();

			return record;
		} catch (Exception ex) {
			Log.e("getCouponDeatilsByCouponId Exception", ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns every cached coupon sorted by COUPON_ID; on an error the list comes back empty or
	 * partly filled, never null.
	 */
	public List<CouponDetails> getAllCoupons() {
		List<CouponDetails> couponDetailsList = new ArrayList<CouponDetails>();

		try {
			String sql = "SELECT * from COUPON_DETAILS ORDER BY COUPON_ID ";

			Cursor cursor = execQuery(sql, null);

			int count = cursor.getCount();
			if (count != 0) {
				cursor.moveToFirst();
				for (int i = 0; i < count; i++) {
					CouponDetails couponDetails = kookCouponDetailsFromCursor(cursor);
					couponDetailsList.add(couponDetails);
					cursor.moveToNext();
				}
			} 
			cursor.close();

		} catch (Exception ex) {
			Log.e("getAllSavedCoupons Exception", ex.getMessage());
			ex.printStackTrace();
		}
		return couponDetailsList;
	}

	/**
	 * Builds a SELECT from whichever criteria are non-null and joins them with AND, so each set
	 * field narrows the result by exact string equality. A null searchCriteria, or one whose
	 * fields are all null, returns every row.
	 */
	public List<CouponDetails> searchCoupons(CouponSearch searchCriteria) {
		List<CouponDetails> couponDetailsList = new ArrayList<CouponDetails>();
		Cursor cursor = null;
		try {
			StringBuilder retrievalStrBuilder = new StringBuilder();
			retrievalStrBuilder.append("SELECT * from COUPON_DETAILS ");
			List<String> values = new ArrayList<String>();

			if (searchCriteria != null) {
				// 1 = 1 is always true; it lets each later filter begin with AND no matter which
				// filters come before it.
				retrievalStrBuilder.append(" WHERE 1 = 1 ");

				// Each filter adds its value to values in the same order it appends its ?, which
				// keeps the bind arguments lined up with the placeholders. Example: category food
				// and merchant Cafe give WHERE 1 = 1 AND CATEGORY = ? AND MERCHANT_NAME = ? with
				// values [food, Cafe].
				if (searchCriteria.getCategory() != null) {
					values.add(searchCriteria.getCategory());
					retrievalStrBuilder.append(" AND CATEGORY = ? ");
				}

				// Latitude and longitude are compared as stored text, so 12.50 does not match
				// 12.5.
				if (searchCriteria.getLatitude() != null) {
					values.add(searchCriteria.getLatitude());
					retrievalStrBuilder.append(" AND MERCHANT_LATITUDE = ? ");
				}

				if (searchCriteria.getLongitude() != null) {
					values.add(searchCriteria.getLongitude());
					retrievalStrBuilder.append(" AND MERCHANT_LONGITUDE = ? ");
				}

				if (searchCriteria.getCouponId() != null) {
					values.add(searchCriteria.getCouponId());
					retrievalStrBuilder.append(" AND COUPON_ID = ? ");
				}

				if (searchCriteria.getMerchant() != null) {
					values.add(searchCriteria.getMerchant());
					retrievalStrBuilder.append(" AND MERCHANT_NAME = ? ");
				}

				// Sort, language and autosave have no column in COUPON_DETAILS and do not filter.
			}

			// ORDER BY must follow the WHERE clause
			retrievalStrBuilder.append(" ORDER BY COUPON_ID ");

			// With no filters this is an empty array, which rawQuery accepts for a statement
			// without placeholders.
			String[] stringArray = values.toArray(new String[values.size()]);

			cursor = execQuery(retrievalStrBuilder.toString(), stringArray);

		} catch (Exception ex) {
			Log.e("getAllCouponDetailsBySearch Exception", ex.getMessage());
			ex.printStackTrace();
		}

		// cursor stays null only if building or running the query threw; in that case the empty
		// list is returned.
		if (cursor == null) {
			return couponDetailsList;
		}

		// Rows are read outside the try, so an exception while mapping them reaches the caller
		// instead of being logged here.
		int count = cursor.getCount();
		if (count != 0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				CouponDetails couponDetails = kookCouponDetailsFromCursor(cursor);
				couponDetailsList.add(couponDetails);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return couponDetailsList;

	}
	
	/**
	 * Deletes by primary key and returns the number of rows removed: 0 when the id is not cached,
	 * otherwise 1.
	 */
	public int deleteCoupon(String couponId){
		SQLiteDatabase db = this.getWritableDatabase();
		
		int result = db.delete(TABLE_NAME,"COUPON_ID =? "  , new String[]{couponId});
		
		return result;
		
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is first created; IF NOT EXISTS
	 * makes a repeat run do nothing when the table is already there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.log("Creating table in CouponDetailsDao");
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append("COUPON_DETAILS").append(" ( ");
		// COUPON_ID carries the only constraint in the table: as the NOT NULL primary key, it
		// refuses both duplicate and null ids on insert.
		builder.append("COUPON_ID VARCHAR(16) NOT NULL PRIMARY KEY,");
		builder.append("STATUS VARCHAR(100), ");
		// SQLite does not enforce VARCHAR lengths, so values longer than these sizes are still
		// stored whole.
		builder.append("AID VARCHAR(500), ");
		builder.append("BIN_RANGE VARCHAR(255), ");
		builder.append("CATEGORY VARCHAR(255), ");
		builder.append("CATEGORY_1 VARCHAR(255), ");
		builder.append("CATEGORY_2 VARCHAR(255), ");
		builder.append("COUPON_ISSUER_ID VARCHAR(16), ");
		builder.append("COUPON_ISSUER_NAME VARCHAR(255), ");
		builder.append("COUPON_ISSUER_NAME_1 VARCHAR(255), ");
		builder.append("COUPON_ISSUER_NAME_2 VARCHAR(255), ");
		builder.append("DISC_AMOUNT VARCHAR(7), ");
		builder.append("DISC_PERCENTAGE VARCHAR(7), ");
		builder.append("IMAGE_URL VARCHAR(255), ");
		builder.append("LONG_DESC VARCHAR(4000), ");
		builder.append("LONG_DESC_1 VARCHAR(4000), ");
		builder.append("LONG_DESC_2 VARCHAR(4000), ");
		builder.append("MERCHANT_ID VARCHAR(16), ");
		builder.append("MERCHANT_LATITUDE VARCHAR(2000), ");
		builder.append("MERCHANT_LONGITUDE VARCHAR(2000), ");
		builder.append("MERCHANT_NAME VARCHAR(500), ");
		builder.append("MERCHANT_NAME_1 VARCHAR(500), ");
		builder.append("MERCHANT_NAME_2 VARCHAR(500), ");
		builder.append("MERCHANT_POSTAL_CODE VARCHAR(255), ");
		builder.append("MERCHANT_URL VARCHAR(255), ");
		builder.append("MIN_PURCHASE VARCHAR(7), ");
		builder.append("PRODUCT_ID VARCHAR(16), ");
		builder.append("MERCHANT_ADDRESS VARCHAR(8000), ");
		builder.append("MERCHANT_ADDRESS_1 VARCHAR(8000), ");
		builder.append("MERCHANT_ADDRESS_2 VARCHAR(8000), ");
		builder.append("MERCHANT_CITY VARCHAR(255), ");
		builder.append("MERCHANT_CITY_1 VARCHAR(255), ");
		builder.append("MERCHANT_CITY_2 VARCHAR(255), ");
		builder.append("MERCHANT_COUNTRY VARCHAR(255), ");
		builder.append("MERCHANT_COUNTRY_1 VARCHAR(255), ");
		builder.append("MERCHANT_COUNTRY_2 VARCHAR(255), ");
		builder.append("SHORT_DESC VARCHAR(1000), ");
		builder.append("SHORT_DESC_1 VARCHAR(1000), ");
		builder.append("SHORT_DESC_2 VARCHAR(1000), ");
		builder.append("TERMS_CONDITIONS VARCHAR(4000), ");
		builder.append("TERMS_CONDITIONS_1 VARCHAR(4000), ");
		builder.append("TERMS_CONDITIONS_2 VARCHAR(4000), ");
		builder.append("TITLE VARCHAR(255), ");
		builder.append("TITLE_1 VARCHAR(255), ");
		builder.append("TITLE_2 VARCHAR(255), ");
		builder.append("VAL_START_DATE VARCHAR(6), ");
		builder.append("VAL_END_DATE VARCHAR(6) ");
		builder.append(") ");
		
		db.execSQL(builder.toString());
		
	}

	/**
	 * Called when the stored version is below DATABASE_VERSION; it runs nothing, so an existing
	 * table keeps its old columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		
	}

}
