/*
 * Keeps card service records in one SQLite table of the app's walletDb.db file and maps each row
 * to and from a ServiceDetails object. Each data method opens the writable database through
 * getDatabase, which stores the handle in the shared database field, runs one statement, closes
 * any cursor and then calls closeDatabase before returning, so no connection stays open between
 * calls. Single-row lookups go by SERVICE_ID or AID, updates match rows by AID, and the list and
 * map readers walk rows in REC_ID order. A NULL SERVICE_STATUS hides a row from isServiceExist and
 * getAllAvailableServices, while getAllServices, getServiceIdDetailsMap and both lookups still
 * return it.
 */
package com.syvovex.wallet.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.syvovex.core.log.Logger;
import com.syvovex.wallet.domain.ServiceDetails;
import com.syvovex.wallet.object.domain.CardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper bound to a database file at schema version 1; the framework calls onCreate the first time
 * a missing file is opened, which builds the SERVICE_DETAILS table.
 */
public class ServiceDetailsDao extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "SERVICE_DETAILS";
    private static ServiceDetailsDao instance = null;
    /**
     * Handle from the latest getDatabase call, shared by every method of this helper;
     * closeDatabase closes whatever this field holds, so it has to be set by getDatabase before
     * closeDatabase runs.
     */
    private SQLiteDatabase database;
    private Logger logger = Logger.getLogger(ServiceDetailsDao.class);

    /**
     * Opens the file walletDb.db with the default cursor factory and schema version 1, the same
     * arguments getInstance passes to the other constructor.
     */
    public ServiceDetailsDao(Context context) {
        super(context, "walletDb.db", null, 1);
    }

    /**
     * Lets the caller choose the file name, cursor factory and schema version; a version above the
     * one stored in the file makes the framework call onUpgrade on the next open.
     */
    public ServiceDetailsDao(Context context, String str, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        super(context, str, factory, version);
    }

    // Creates a fresh helper on every call and remembers the latest one.
    public static ServiceDetailsDao getInstance(Context context) {
        instance = new ServiceDetailsDao(context, "walletDb.db", null, 1);
        return instance;
    }

    /**
     * Opens the writable database, or reuses the open one, and keeps it in the database field so
     * closeDatabase can close it later; opening a file that does not yet exist runs onCreate
     * first.
     */
    public SQLiteDatabase getDatabase() {
        database = getWritableDatabase();
        return database;
    }

    /**
     * Closes the handle from the latest getDatabase call; the data methods call this last, after
     * any cursor read from that handle has been closed.
     */
    public void closeDatabase() {
        database.close();
    }

    /**
     * Builds one row from the given details and inserts it, returning the id from
     * SQLiteDatabase.insert, which is -1 when the insert fails, for example when a NOT NULL column
     * such as AID, NAME or SERVICE_ID is given null.
     */
    public long addService(ServiceDetails serviceDetails) {
        logger.debug("In addService() of ServiceDetailsDao...");

        database = getDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("AID", serviceDetails.getAid());
        contentValues.put("NAME", serviceDetails.getName());
        contentValues.put("PAYMENT_TYPE", serviceDetails.getPaymentType());
        contentValues.put("SERVICE_LOGO_NAME", serviceDetails.getServiceLogoName());
        contentValues.put("SERVICE_ID", serviceDetails.getServiceId());
        contentValues.put("SERVICE_NAME", serviceDetails.getServiceName());
        contentValues.put("SERVICE_STATUS", serviceDetails.getServiceStatus());
        contentValues.put("SERVICE_VERSION", serviceDetails.getServiceVersion());
        contentValues.put("PARTIAL_PAN", serviceDetails.getPartialPan());
        contentValues.put("SUPPORT_PHONE_NO", serviceDetails.getCustomerSupportPhoneNumber());
        contentValues.put("HOLDER_NAME", serviceDetails.getHolderName());
        contentValues.put("ISSUER_URL", serviceDetails.getIssuerUrl());
        contentValues.put("SERVICE_STATUS", serviceDetails.getServiceStatus());
        contentValues.put("SERVICE_PRIORITY", serviceDetails.getServicePriority());
        contentValues.put("EXPIRY_DATE", serviceDetails.getExpiryDate());

        // REC_ID is not put, so SQLite assigns the next AUTOINCREMENT value, and that value is
        // what comes back as the row id.
        long l = database.insert("SERVICE_DETAILS", null, contentValues);
        closeDatabase();

        return l;
    }

    /**
     * Opens the database and runs a raw SELECT whose ? placeholders are bound in order from
     * strArray, which is null when the SQL has none; the caller closes the returned cursor and
     * then calls closeDatabase.
     */
    private Cursor queryCursor(String str, String[] strArray) {
        logger.debug("In execSQLForCursor() of ServiceDetailsDao...");
        this.database = getDatabase();
        return this.database.rawQuery(str, strArray);
    }

    // Returns an empty ServiceDetails when no row matches.
    public ServiceDetails getServiceByServiceId(String serviceId) {
        logger.debug("In getServiceByServiceId() of ServiceDetailsDao...");

        StringBuilder querySql = new StringBuilder();
        querySql.append("SELECT ").
                append("    REC_ID, ").
                append("    AID, ").
                append("    NAME, ").
                append("    PAYMENT_TYPE, ").
                append("    SERVICE_LOGO_NAME, ").
                append("    SERVICE_ID, ").
                append("    SERVICE_NAME, ").
                append("    SERVICE_VERSION, ").
                append("    PARTIAL_PAN, ").
                append("    SUPPORT_PHONE_NO, ").
                append("    HOLDER_NAME, ").
                append("    ISSUER_URL, ").
                append("    SERVICE_STATUS, ").
                append("    SERVICE_PRIORITY, ").
                append("    EXPIRY_DATE ").
                append("FROM SERVICE_DETAILS ").
                append("WHERE SERVICE_ID = ? ");

        // The single bind value goes through a list and is copied into a String array, the form
        // rawQuery takes for its selection arguments.
        ArrayList<String> queryConds = new ArrayList<String>();
        queryConds.add(serviceId);

        String[] queryCondsArray = new String[queryConds.size()];
        System.arraycopy(queryConds.toArray(), 0, queryCondsArray, 0, queryConds.size());

        ServiceDetails serviceDetails = new ServiceDetails();

        Cursor cursor = queryCursor(querySql.toString(), queryCondsArray);

        // If several rows share this SERVICE_ID, only the first row the query yields is read, and
        // the query has no ORDER BY to fix which one that is.
        if (cursor.moveToFirst()) {
            serviceDetails.setRecId(cursor.getInt(cursor.getColumnIndex("REC_ID")));
            serviceDetails.setAid(cursor.getString(cursor.getColumnIndex("AID")));
            serviceDetails.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            serviceDetails.setPaymentType(cursor.getInt(cursor.getColumnIndex("PAYMENT_TYPE")));
            serviceDetails.setServiceId(cursor.getString(cursor.getColumnIndex("SERVICE_ID")));
            serviceDetails.setServiceName(cursor.getString(cursor.getColumnIndex("SERVICE_NAME")));
            serviceDetails.setServiceLogoName(cursor.getString(cursor.getColumnIndex("SERVICE_LOGO_NAME")));
            serviceDetails.setServiceVersion(cursor.getString(cursor.getColumnIndex("SERVICE_VERSION")));
            serviceDetails.setPartialPan(cursor.getString(cursor.getColumnIndex("PARTIAL_PAN")));
            serviceDetails.setCustomerSupportPhoneNumber(cursor.getString(cursor.getColumnIndex("SUPPORT_PHONE_NO")));
            serviceDetails.setHolderName(cursor.getString(cursor.getColumnIndex("HOLDER_NAME")));
            serviceDetails.setIssuerUrl(cursor.getString(cursor.getColumnIndex("ISSUER_URL")));
            // SERVICE_STATUS and SERVICE_PRIORITY are checked with isNull because getInt returns a
            // primitive int and cannot express NULL; keeping null lets callers tell an unset value
            // from a status or priority of 0.
            serviceDetails.setServiceStatus(cursor.isNull(cursor.getColumnIndex("SERVICE_STATUS")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_STATUS")));
            serviceDetails.setServicePriority(cursor.isNull(cursor.getColumnIndex("SERVICE_PRIORITY")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_PRIORITY")));
            serviceDetails.setExpiryDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE")));
        }

        // The cursor is closed before closeDatabase so it is not left reading from a closed
        // handle.
        cursor.close();
        closeDatabase();

        return serviceDetails;
    }

    /**
     * Passing null as the where clause deletes every row, and delete returns how many were
     * removed, 0 for an empty table. Because REC_ID is AUTOINCREMENT, later inserts keep counting
     * up from the highest id used before the delete instead of starting again at 1.
     */
    public int deleteAllServices() {
        logger.debug("In deleteAllServices() of ServiceDetailsDao...");

        this.database = getDatabase();
        int deleteCount = database.delete("SERVICE_DETAILS", null, null);
        closeDatabase();

        return deleteCount;
    }

    public boolean isServiceExist(String serviceId) {
        logger.debug("In isServiceExist() of ServiceDetailsDao...");

        StringBuilder querySql = new StringBuilder();
        // A row counts as existing only when its SERVICE_STATUS is set. A row whose status is NULL
        // gives false here, even though getServiceByServiceId still finds it.
        querySql.append("SELECT COUNT(1) ").
                append("FROM SERVICE_DETAILS ").
                append("WHERE SERVICE_ID = ? AND ").
                append("      SERVICE_STATUS IS NOT NULL ");
        ArrayList<String> queryConds = new ArrayList<String>();
        queryConds.add(serviceId);

        String[] queryCondsArray = new String[queryConds.size()];
        System.arraycopy(queryConds.toArray(), 0, queryCondsArray, 0, queryConds.size());

        Cursor cursor = queryCursor(querySql.toString(), queryCondsArray);

        // COUNT(1) always yields one row; the count itself is in the first column.
        int serviceCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;

        cursor.close();
        closeDatabase();

        // Any count above zero gives true, so two rows with the same SERVICE_ID and a set status
        // count as existing just like one.
        return serviceCount != 0;
    }

    /**
     * Overwrites every column except REC_ID with the values from serviceDetails in all rows whose
     * AID equals aid, and returns the number of rows changed, 0 when none match. AID itself is
     * rewritten from serviceDetails.getAid(), so a value there that differs from aid moves the row
     * to the new AID.
     */
    public int updateService(String aid, ServiceDetails serviceDetails) {
        logger.debug("In updateServiceByAid() of ServiceDetailsDao...");

        this.database = getDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("AID", serviceDetails.getAid());
        contentValues.put("NAME", serviceDetails.getName());
        contentValues.put("PAYMENT_TYPE", serviceDetails.getPaymentType());
        contentValues.put("SERVICE_LOGO_NAME", serviceDetails.getServiceLogoName());
        contentValues.put("SERVICE_ID", serviceDetails.getServiceId());
        contentValues.put("SERVICE_NAME", serviceDetails.getServiceName());
        contentValues.put("SERVICE_STATUS", serviceDetails.getServiceStatus());
        contentValues.put("SERVICE_VERSION", serviceDetails.getServiceVersion());
        contentValues.put("PARTIAL_PAN", serviceDetails.getPartialPan());
        contentValues.put("SUPPORT_PHONE_NO", serviceDetails.getCustomerSupportPhoneNumber());
        contentValues.put("HOLDER_NAME", serviceDetails.getHolderName());
        contentValues.put("ISSUER_URL", serviceDetails.getIssuerUrl());
        contentValues.put("SERVICE_STATUS", serviceDetails.getServiceStatus());
        contentValues.put("SERVICE_PRIORITY", serviceDetails.getServicePriority());
        contentValues.put("EXPIRY_DATE", serviceDetails.getExpiryDate());

        int updatedCount = this.database.update("SERVICE_DETAILS", contentValues, "AID=?", new String[] {
                aid
        });
        closeDatabase();

        return updatedCount;
    }

    /**
     * Changes only SERVICE_STATUS and returns how many rows matched aid, 0 when none did.
     */
    public int updateServiceStatus(String aid, Integer serviceStatus) {
        logger.debug("In updateServiceStatusByAid() of ServiceDetailsDao...");

        this.database = getDatabase();
        ContentValues contentValues = new ContentValues();

        // Passing null stores NULL and so marks the service as unavailable to isServiceExist and
        // getAllAvailableServices. Every row with this AID is changed, since AID is not declared
        // unique.
        contentValues.put("SERVICE_STATUS", serviceStatus);

        int updatedCount = this.database.update("SERVICE_DETAILS", contentValues, "AID=?", new String[] {
                aid
        });
        closeDatabase();

        return updatedCount;
    }

    /**
     * Refreshes only the card-derived columns of the rows matching aid, namely partial PAN,
     * support phone, holder name, issuer URL, status, priority and expiry, and leaves AID, NAME,
     * PAYMENT_TYPE and the service identity columns as they were; returns the number of rows
     * updated.
     */
    public int updateServiceByCardInfo(String aid, CardInfo cardInfo) {
        logger.debug("In updateServiceByAid() of ServiceDetailsDao...");

        this.database = getDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("PARTIAL_PAN", cardInfo.getPartialPan());
        contentValues.put("SUPPORT_PHONE_NO", cardInfo.getCustomerSupportPhoneNumber());
        contentValues.put("HOLDER_NAME", cardInfo.getHolderName());
        contentValues.put("ISSUER_URL", cardInfo.getIssuerUrl());
        // The status here comes from the card info. A null value stores NULL, which drops the
        // service from isServiceExist and getAllAvailableServices.
        contentValues.put("SERVICE_STATUS", cardInfo.getServiceContactlessStatusFromAppDir());
        contentValues.put("SERVICE_PRIORITY", cardInfo.getServicePriority());
        contentValues.put("EXPIRY_DATE", cardInfo.getExpiryDate());

        int updatedCount = this.database.update("SERVICE_DETAILS", contentValues, "AID=?", new String[] {
                aid
        });
        closeDatabase();

        return updatedCount;
    }

    // Returns an empty ServiceDetails when no row matches.
    public ServiceDetails getServiceByAid(String aid) {
        logger.debug("In getServiceByAid() of ServiceDetailsDao...");

        StringBuilder querySql = new StringBuilder();
        querySql.append("SELECT ").
                append("    REC_ID, ").
                append("    AID, ").
                append("    NAME, ").
                append("    PAYMENT_TYPE, ").
                append("    SERVICE_LOGO_NAME, ").
                append("    SERVICE_ID, ").
                append("    SERVICE_NAME, ").
                append("    SERVICE_VERSION, ").
                append("    PARTIAL_PAN, ").
                append("    SUPPORT_PHONE_NO, ").
                append("    HOLDER_NAME, ").
                append("    ISSUER_URL, ").
                append("    SERVICE_STATUS, ").
                append("    SERVICE_PRIORITY, ").
                append("    EXPIRY_DATE ").
                append("FROM SERVICE_DETAILS ").
                append("WHERE AID = ? ");

        ArrayList<String> queryConds = new ArrayList<String>();
        queryConds.add(aid);

        String[] queryCondsArray = new String[queryConds.size()];
        System.arraycopy(queryConds.toArray(), 0, queryCondsArray, 0, queryConds.size());

        ServiceDetails serviceDetails = new ServiceDetails();

        Cursor cursor = queryCursor(querySql.toString(), queryCondsArray);

        // AID has no unique constraint, so when several rows carry the same AID only the first one
        // the query yields is read into the result.
        if (cursor.moveToFirst()) {
            serviceDetails.setRecId(cursor.getInt(cursor.getColumnIndex("REC_ID")));
            serviceDetails.setAid(cursor.getString(cursor.getColumnIndex("AID")));
            serviceDetails.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            serviceDetails.setPaymentType(cursor.getInt(cursor.getColumnIndex("PAYMENT_TYPE")));
            serviceDetails.setServiceId(cursor.getString(cursor.getColumnIndex("SERVICE_ID")));
            serviceDetails.setServiceName(cursor.getString(cursor.getColumnIndex("SERVICE_NAME")));
            serviceDetails.setServiceLogoName(cursor.getString(cursor.getColumnIndex("SERVICE_LOGO_NAME")));
            serviceDetails.setServiceVersion(cursor.getString(cursor.getColumnIndex("SERVICE_VERSION")));
            serviceDetails.setPartialPan(cursor.getString(cursor.getColumnIndex("PARTIAL_PAN")));
            serviceDetails.setCustomerSupportPhoneNumber(cursor.getString(cursor.getColumnIndex("SUPPORT_PHONE_NO")));
            serviceDetails.setHolderName(cursor.getString(cursor.getColumnIndex("HOLDER_NAME")));
            serviceDetails.setIssuerUrl(cursor.getString(cursor.getColumnIndex("ISSUER_URL")));
            serviceDetails.setServiceStatus(cursor.isNull(cursor.getColumnIndex("SERVICE_STATUS")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_STATUS")));
            serviceDetails.setServicePriority(cursor.isNull(cursor.getColumnIndex("SERVICE_PRIORITY")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_PRIORITY")));
            serviceDetails.setExpiryDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE")));
        }

        cursor.close();
        closeDatabase();

        return serviceDetails;
    }

    /**
     * Reads the rows whose SERVICE_STATUS is set, in ascending REC_ID, which follows insertion
     * order because REC_ID is AUTOINCREMENT. With no such rows the empty list is returned, and
     * null is returned only when reading throws.
     */
    public List<ServiceDetails> getAllAvailableServices() {
        logger.debug("In getAllAvailableServices() of ServiceDetailsDao...");

        List<ServiceDetails> serviceDetailsList = new ArrayList<ServiceDetails>();

        Cursor cursor = null;
        try {
            StringBuilder querySql = new StringBuilder();
            querySql.append("SELECT * ").
                    append("from SERVICE_DETAILS ").
                    append("WHERE SERVICE_STATUS IS NOT NULL ").
                    append("ORDER BY REC_ID ");

            cursor = queryCursor(querySql.toString(), null);

            // getCount gives the row total up front, so the loop reads exactly that many rows and
            // steps the cursor forward after each; for 3 matching rows it reads positions 0, 1 and
            // 2.
            int cursorCount = cursor.getCount();

            if (cursorCount == 0) {
                return serviceDetailsList;
            } else {
                cursor.moveToFirst();

                for (int i = 0; i < cursorCount; i++) {
                    ServiceDetails serviceDetails = new ServiceDetails();

                    serviceDetails.setRecId(cursor.getInt(cursor.getColumnIndex("REC_ID")));
                    serviceDetails.setAid(cursor.getString(cursor.getColumnIndex("AID")));
                    serviceDetails.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                    serviceDetails.setPaymentType(cursor.getInt(cursor.getColumnIndex("PAYMENT_TYPE")));
                    serviceDetails.setServiceId(cursor.getString(cursor.getColumnIndex("SERVICE_ID")));
                    serviceDetails.setServiceName(cursor.getString(cursor.getColumnIndex("SERVICE_NAME")));
                    serviceDetails.setServiceLogoName(cursor.getString(cursor.getColumnIndex("SERVICE_LOGO_NAME")));
                    serviceDetails.setServiceVersion(cursor.getString(cursor.getColumnIndex("SERVICE_VERSION")));
                    serviceDetails.setPartialPan(cursor.getString(cursor.getColumnIndex("PARTIAL_PAN")));
                    serviceDetails.setCustomerSupportPhoneNumber(cursor.getString(cursor.getColumnIndex("SUPPORT_PHONE_NO")));
                    serviceDetails.setHolderName(cursor.getString(cursor.getColumnIndex("HOLDER_NAME")));
                    serviceDetails.setIssuerUrl(cursor.getString(cursor.getColumnIndex("ISSUER_URL")));
                    serviceDetails.setServiceStatus(cursor.isNull(cursor.getColumnIndex("SERVICE_STATUS")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_STATUS")));
                    serviceDetails.setServicePriority(cursor.isNull(cursor.getColumnIndex("SERVICE_PRIORITY")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_PRIORITY")));
                    serviceDetails.setExpiryDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE")));

                    serviceDetailsList.add(serviceDetails);

                    cursor.moveToNext();
                }

                return serviceDetailsList;
            }
        } catch (Exception exception) {
            // Any exception while querying or reading is logged with its stack trace and turned
            // into a null result, so callers must handle null as well as an empty list.
            logger.error("getAllAvailableServices Exception: " + Log.getStackTraceString(exception));
            return null;
        } finally {
            // The finally block runs after every return in the try, so the cursor and the handle
            // are closed on a full result, an empty result and a failure alike; cursor is still
            // null when the query itself threw.
            if (cursor != null) cursor.close();
            closeDatabase();
        }
    }

    /**
     * Reads every row of the table into a new list in ascending REC_ID, whatever its status.
     */
    public List<ServiceDetails> getAllServices() {
        logger.debug("In getAllServices() of ServiceDetailsDao...");

        List<ServiceDetails> serviceDetailsList = new ArrayList<ServiceDetails>();

        Cursor cursor = null;
        try {
            StringBuilder querySql = new StringBuilder();
            querySql.append("SELECT * ").append("from SERVICE_DETAILS ").append("ORDER BY REC_ID ");

            cursor = queryCursor(querySql.toString(), null);

            int cursorCount = cursor.getCount();

            // With no rows the empty list is returned, and null only when reading throws. Unlike
            // getAllAvailableServices, rows with a NULL SERVICE_STATUS are included.
            if (cursorCount == 0) {
                return serviceDetailsList;
            } else {
                cursor.moveToFirst();

                for (int i = 0; i < cursorCount; i++) {
                    ServiceDetails serviceDetails = new ServiceDetails();

                    serviceDetails.setRecId(cursor.getInt(cursor.getColumnIndex("REC_ID")));
                    serviceDetails.setAid(cursor.getString(cursor.getColumnIndex("AID")));
                    serviceDetails.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                    serviceDetails.setPaymentType(cursor.getInt(cursor.getColumnIndex("PAYMENT_TYPE")));
                    serviceDetails.setServiceId(cursor.getString(cursor.getColumnIndex("SERVICE_ID")));
                    serviceDetails.setServiceName(cursor.getString(cursor.getColumnIndex("SERVICE_NAME")));
                    serviceDetails.setServiceLogoName(cursor.getString(cursor.getColumnIndex("SERVICE_LOGO_NAME")));
                    serviceDetails.setServiceVersion(cursor.getString(cursor.getColumnIndex("SERVICE_VERSION")));
                    serviceDetails.setPartialPan(cursor.getString(cursor.getColumnIndex("PARTIAL_PAN")));
                    serviceDetails.setCustomerSupportPhoneNumber(cursor.getString(cursor.getColumnIndex("SUPPORT_PHONE_NO")));
                    serviceDetails.setHolderName(cursor.getString(cursor.getColumnIndex("HOLDER_NAME")));
                    serviceDetails.setIssuerUrl(cursor.getString(cursor.getColumnIndex("ISSUER_URL")));
                    serviceDetails.setServiceStatus(cursor.isNull(cursor.getColumnIndex("SERVICE_STATUS")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_STATUS")));
                    serviceDetails.setServicePriority(cursor.isNull(cursor.getColumnIndex("SERVICE_PRIORITY")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_PRIORITY")));
                    serviceDetails.setExpiryDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE")));

                    serviceDetailsList.add(serviceDetails);

                    cursor.moveToNext();
                }

                return serviceDetailsList;
            }
        } catch (Exception exception) {
            logger.error("getAllServices Exception: " + Log.getStackTraceString(exception));
            return null;
        } finally {
            if (cursor != null) cursor.close();
            closeDatabase();
        }
    }

    /**
     * Maps each SERVICE_ID to the details of its row, reading every row including those with a
     * NULL status; an empty table gives an empty map and a failure while reading gives null.
     */
    public Map<String, ServiceDetails> getServiceIdDetailsMap() {
        logger.debug("In getServiceIdDetailsMap() of ServiceDetailsDao...");

        Map<String, ServiceDetails> serviceIdDetailsMap = new HashMap<String, ServiceDetails>();

        Cursor cursor = null;
        try {
            StringBuilder querySql = new StringBuilder();
            querySql.append("SELECT * ").
                    append("from SERVICE_DETAILS ").
                    append("ORDER BY REC_ID ");

            cursor = queryCursor(querySql.toString(), null);

            int cursorCount = cursor.getCount();

            if (cursorCount == 0) {
                return serviceIdDetailsMap;
            } else {
                cursor.moveToFirst();

                for (int i = 0; i < cursorCount; i++) {
                    ServiceDetails serviceDetails = new ServiceDetails();

                    serviceDetails.setRecId(cursor.getInt(cursor.getColumnIndex("REC_ID")));
                    serviceDetails.setAid(cursor.getString(cursor.getColumnIndex("AID")));
                    serviceDetails.setName(cursor.getString(cursor.getColumnIndex("NAME")));
                    serviceDetails.setPaymentType(cursor.getInt(cursor.getColumnIndex("PAYMENT_TYPE")));
                    serviceDetails.setServiceId(cursor.getString(cursor.getColumnIndex("SERVICE_ID")));
                    serviceDetails.setServiceName(cursor.getString(cursor.getColumnIndex("SERVICE_NAME")));
                    serviceDetails.setServiceLogoName(cursor.getString(cursor.getColumnIndex("SERVICE_LOGO_NAME")));
                    serviceDetails.setServiceVersion(cursor.getString(cursor.getColumnIndex("SERVICE_VERSION")));
                    serviceDetails.setPartialPan(cursor.getString(cursor.getColumnIndex("PARTIAL_PAN")));
                    serviceDetails.setCustomerSupportPhoneNumber(cursor.getString(cursor.getColumnIndex("SUPPORT_PHONE_NO")));
                    serviceDetails.setHolderName(cursor.getString(cursor.getColumnIndex("HOLDER_NAME")));
                    serviceDetails.setIssuerUrl(cursor.getString(cursor.getColumnIndex("ISSUER_URL")));
                    serviceDetails.setServiceStatus(cursor.isNull(cursor.getColumnIndex("SERVICE_STATUS")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_STATUS")));
                    serviceDetails.setServicePriority(cursor.isNull(cursor.getColumnIndex("SERVICE_PRIORITY")) ? null : cursor.getInt(cursor.getColumnIndex("SERVICE_PRIORITY")));
                    serviceDetails.setExpiryDate(cursor.getString(cursor.getColumnIndex("EXPIRY_DATE")));

                    // Rows arrive in ascending REC_ID, so when two rows share a SERVICE_ID the
                    // later put replaces the earlier one: with REC_ID 3 and 7 holding the same id,
                    // the map keeps the row with REC_ID 7.
                    serviceIdDetailsMap.put(serviceDetails.getServiceId(), serviceDetails);

                    cursor.moveToNext();
                }

                return serviceIdDetailsMap;
            }
        } catch (Exception exception) {
            logger.error("getServiceIdDetailsMap Exception: " + Log.getStackTraceString(exception));
            return null;
        } finally {
            if (cursor != null) cursor.close();
            closeDatabase();
        }
    }

    /**
     * Called by the framework while it is creating the file, with the handle it is opening; the
     * table is built on that handle instead of through getDatabase, because the helper has not
     * finished opening yet.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        logger.debug("In onCreate() of ServiceDetailsDao...");

        StringBuilder createTableSql = new StringBuilder();
        // AID, NAME, PAYMENT_TYPE, SERVICE_LOGO_NAME, SERVICE_ID, SERVICE_NAME and SERVICE_VERSION
        // must be set on every insert, while the card fields, status, priority and expiry may be
        // NULL. SQLite does not enforce the VARCHAR and CHAR lengths, so longer text is stored as
        // given, and IF NOT EXISTS keeps the statement from failing when the table is already
        // there.
        createTableSql.append("CREATE TABLE IF NOT EXISTS SERVICE_DETAILS ( ").append("REC_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ").append("AID VARCHAR(50) NOT NULL, ").append("NAME VARCHAR(10) NOT NULL, ")
                .append("PAYMENT_TYPE INTEGER NOT NULL, ").append("SERVICE_LOGO_NAME VARCHAR(50) NOT NULL, ").append("SERVICE_ID CHAR(8) NOT NULL, ")
                .append("SERVICE_NAME VARCHAR(50) NOT NULL, ").append("SERVICE_VERSION VARCHAR(10) NOT NULL, ").append("PARTIAL_PAN VARCHAR(20), ").append("SUPPORT_PHONE_NO VARCHAR(20), ")
                .append("HOLDER_NAME VARCHAR(30), ").append("ISSUER_URL VARCHAR(200), ").append("SERVICE_STATUS INTEGER, ").append("SERVICE_PRIORITY INTEGER, ").append("EXPIRY_DATE VARCHAR(6) ").append(") ");

        database.execSQL(createTableSql.toString());
    }

    /**
     * Runs when the stored schema version is lower than the one the helper was built with; its
     * body does nothing, so the existing table and its rows stay as they are after such a change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int i, int j) {

    }
}
