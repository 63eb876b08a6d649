/*
 * Persists named sets of service records in a two-table SQLite database. Each set is one
 * ServiceList row, and its entries are ServiceRecord rows that point back to it through
 * fServiceListId. addServices replaces a whole set inside one transaction, getServices reads one
 * back, and both find the set by name through findServiceListId. Each record's config object is
 * stored as a Java-serialized blob and rebuilt on read, so reading needs the same class available.
 * With one schema version, onCreate builds both tables and onUpgrade simply runs it again.
 */
package com.calnelio.tsm.registry.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.registry.ServiceRegistryException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class RegistryDatabase extends SQLiteOpenHelper
{
    public static final String COLUMN_SERVICE_LOGO = "serviceLogo";
    public static final String COLUMN_SERVICE_NAME = "serviceName";
    public static final String COLUMN_SERVICE_TYPE = "serviceType";
    public static final String COLUMN_SERVICE_OBJECT_ID = "serviceObjectId";
    public static final String COLUMN_IS_INSTALLED = "isInstalled";
    public static final String COLUMN_CONFIG = "config";
    public static final String COLUMN_SERVICE_LIST_ID = "fServiceListId";
    public static final String COLUMN_LIST_NAME = "listName";

    /**
     * The order is fixed because getServices reads the cursor by index: 0 is the logo blob and 5
     * the config blob, so reordering this array breaks those reads.
     */
    private static final String[] RECORD_COLUMNS = new String[] { COLUMN_SERVICE_LOGO, COLUMN_SERVICE_NAME,
            COLUMN_SERVICE_TYPE, COLUMN_SERVICE_OBJECT_ID, COLUMN_IS_INSTALLED, COLUMN_CONFIG };

    private final Logger LOG = LogManager.getLogger(RegistryDatabase.class);

    RegistryDatabase(Context context)
    {
        // Database file name and schema version 1; raising the version makes the helper call
        // onUpgrade.
        super(context, "ServiceRegistry", null, 1);
    }

    /**
     * Replaces the set named setName: any old set and its records are deleted, a new ServiceList
     * row is inserted, then one ServiceRecord row per array element is inserted with that row's
     * id. All of it runs in one transaction, so any exception also undoes the deletion.
     */
    final void addServices(String setName, ServiceRecord[] services) throws ServiceRegistryException, IOException
    {
        LOG.trace("AddServices");
        ContentValues values = new ContentValues();
        values.put(COLUMN_LIST_NAME, setName);

        SQLiteDatabase db = getWritableDatabase();
        LOG.trace("AddServices - Got writable database");

        try
        {
            db.beginTransaction();

            // Passing false makes removeServices join this method's transaction instead of opening
            // its own, so the old set survives if a later insert fails.
            removeServices(setName, false);

            LOG.debug("AddServices - Adding service list : " + setName);
            // insertOrThrow throws SQLException on a failed insert, which skips
            // setTransactionSuccessful and rolls back everything done so far.
            long setId = db.insertOrThrow("ServiceList", null, values);
            if (setId < 0)
            {
                LOG.debug("AddServices - Failed to add service list '" + setName + "' to database");
                throw new ServiceRegistryException("Failed to add service list '" + setName + "' to database");
            }
            LOG.debug("AddServices - Added service list ID : " + setId);

            // services must not be null; RegistryStorage rejects null or empty arrays before
            // reaching this method.
            for (int i = 0; i < services.length; i++)
            {
                // The same ContentValues object carried the list name, so it is cleared before
                // each record is filled.
                values.clear();
                values.put(COLUMN_SERVICE_LIST_ID, setId);
                values.put(COLUMN_SERVICE_LOGO, services[i].getLogo());
                values.put(COLUMN_SERVICE_NAME, services[i].getName());
                values.put(COLUMN_SERVICE_TYPE, services[i].getType());
                values.put(COLUMN_SERVICE_OBJECT_ID, services[i].getObjectId());
                // The boolean is stored as an integer 1 or 0; getServices treats 0 as false and
                // any other value as true.
                values.put(COLUMN_IS_INSTALLED, services[i].isInstalled());

                // the config object is stored in its serialized form
                Object config = services[i].getConfig();
                LOG.trace("objectToBytes");
                byte[] configBytes;
                // A null config is stored as SQL NULL, which getServices turns back into a null
                // config.
                if (config == null)
                {
                    configBytes = null;
                }
                else
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ObjectOutput output = new ObjectOutputStream(stream);
                    // config must be Serializable; otherwise writeObject throws
                    // NotSerializableException, an IOException, and the whole transaction is
                    // rolled back.
                    output.writeObject(config);
                    configBytes = stream.toByteArray();
                    output.close();
                    stream.close();
                }
                values.put(COLUMN_CONFIG, configBytes);

                LOG.debug("AddServices - Adding service " + services[i].getName());
                long id = db.insertOrThrow("ServiceRecord", null, values);
                if (id < 0)
                {
                    LOG.debug("AddServices - Failed to add service record " + services[i].getName() + " to database");
                    throw new ServiceRegistryException("Failed to add service record " + services[i].getName() +
                            " to database");
                }
                else
                {
                    LOG.debug("AddServices - Added service ID " + id);
                }
            }
            // Marking success must stay the last step; endTransaction commits only if it was
            // reached.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        LOG.trace("AddServices - end");
    }

    /**
     * Deletes the named set's records and then its ServiceList row; an unknown name leaves the
     * database unchanged. With transactionEnabled false the caller owns the transaction, as in
     * addServices, and with true this method opens and ends its own.
     */
    final void removeServices(String name, boolean transactionEnabled)
    {
        LOG.trace("RemoveServices");
        SQLiteDatabase db = getWritableDatabase();
        LOG.trace("RemoveServices - Got writable database");

        try
        {
            if (transactionEnabled)
            {
                db.beginTransaction();
            }

            // AUTOINCREMENT ids start at 1, so both 0 and the -1 that findServiceListId returns
            // for a missing name mean not found.
            long listId = findServiceListId(db, name);
            if (listId <= 0)
            {
                LOG.debug("RemoveServices - Service not found : " + name);
                // The finally block still runs and ends the transaction without marking it
                // successful, which changes nothing since nothing was deleted.
                return;
            }
            else
            {
                String[] selectionArgs = new String[] { Long.toString(listId) };

                LOG.trace("RemoveServices - Deleting records");
                // Records go before their list row, so no ServiceRecord row is left pointing at a
                // deleted list id.
                db.delete("ServiceRecord", COLUMN_SERVICE_LIST_ID + "=?", selectionArgs);
                LOG.debug("RemoveServices - Deleting service : " + name);
                db.delete("ServiceList", "_id=?", selectionArgs);
            }

            if (transactionEnabled)
            {
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            if (transactionEnabled)
            {
                db.endTransaction();
            }
        }
        LOG.trace("RemoveServices - end");
    }

    /**
     * Empties both tables in one transaction, child rows first; a failure rolls back both
     * deletions.
     */
    final void removeAllServices()
    {
        LOG.trace("RemoveAllServices");
        SQLiteDatabase db = getWritableDatabase();
        LOG.trace("RemoveAllServices - Got writable database");
        try
        {
            db.beginTransaction();

            LOG.trace("RemoveAllServices - Deleting all records");
            db.delete("ServiceRecord", null, null);
            LOG.trace("RemoveAllServices - Deleting all service");
            db.delete("ServiceList", null, null);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        LOG.trace("RemoveAllServices - end");
    }

    /**
     * Returns the named set's records in query order, or null both when the name is unknown and
     * when the set has no records. Config blobs are deserialized here, so a blob whose class
     * cannot be loaded throws ClassNotFoundException.
     */
    final ServiceRecord[] getServices(String setName) throws StreamCorruptedException, IOException,
            ClassNotFoundException
    {
        LOG.trace("GetServices");
        SQLiteDatabase db = getReadableDatabase();
        LOG.trace("GetServices - Got readable database");

        long setId = findServiceListId(db, setName);
        if (setId <= 0)
        {
            LOG.debug("GetServices - Service not found : " + setName);
            return null;
        }

        Cursor cursor = null;
        ArrayList<ServiceRecord> services = new ArrayList<ServiceRecord>();
        try
        {
            LOG.debug("GetServices - Querying database ID " + setId);
            cursor = db.query("ServiceRecord", RECORD_COLUMNS, COLUMN_SERVICE_LIST_ID + "=?",
                    new String[] { Long.toString(setId) }, null, null, null);

            LOG.trace("GetServices - Reading through cursor");
            while (cursor.moveToNext())
            {
                ServiceRecord record = new ServiceRecord();
                record.setLogo(cursor.getBlob(0));
                record.setName(cursor.getString(1));
                record.setType(cursor.getInt(2));
                record.setObjectId(cursor.getString(3));
                if (cursor.getInt(4) == 0)
                {
                    record.setInstalled(false);

                }
                else
                {
                    record.setInstalled(true);
                }

                // the config object is stored in its serialized form
                byte[] configBytes = cursor.getBlob(5);
                LOG.trace("bytesToObject");
                Object config;
                if (configBytes == null)
                {
                    config = null;
                }
                else
                {
                    ByteArrayInputStream stream = new ByteArrayInputStream(configBytes);
                    ObjectInput input = new ObjectInputStream(stream);
                    config = input.readObject();
                    stream.close();
                    input.close();
                }
                record.setConfig(config);

                services.add(record);

                LOG.debug("GetServices - Found " + record.getName());
            }

            // An empty set is reported as null rather than as an empty array, the same result as
            // an unknown name.
            if (services.size() > 0)
            {

                LOG.debug("GetServices - end. Returning " + services.size() + " services");
                return services.toArray(new ServiceRecord[0]);

            }
            else
            {
                LOG.debug("GetServices - end. No services found");
                return null;
            }

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first ServiceList row whose listName equals name, or -1 if there is
     * none. The schema does not force names to be unique; addServices keeps them unique by
     * removing an old set before inserting it again.
     */
    private long findServiceListId(SQLiteDatabase db, String name)
    {
        LOG.trace("getServiceListNameId");
        Cursor cursor = null;
        long serviceListId = -1;

        try
        {
            LOG.debug("getServiceListNameId - Querying for " + name);
            // The name is bound as a selection argument, so it is matched literally and never
            // becomes part of the SQL text.
            cursor = db.query("ServiceList", new String[] { "_id" }, COLUMN_LIST_NAME + "=?", new String[] { name },
                    null, null, null, "1");

            if (cursor.moveToFirst())
            {
                LOG.debug("getServiceListNameId - id found");
                serviceListId = cursor.getLong(0);
            }
            else
            {
                LOG.debug("getServiceListNameId - service not found");
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return serviceListId;
    }

    /**
     * IF NOT EXISTS lets onUpgrade run this again on an existing database without failing or
     * losing rows. The config column has no declared type, so it keeps whatever blob or NULL is
     * inserted.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        LOG.trace("Creating database");
        String table1Sql = "CREATE TABLE IF NOT EXISTS ServiceList"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_LIST_NAME + " TEXT NOT NULL)";

        String table2Sql = "CREATE TABLE IF NOT EXISTS ServiceRecord"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_SERVICE_LOGO + " BLOB NULL,"
                + COLUMN_SERVICE_NAME + " TEXT NOT NULL," + COLUMN_SERVICE_TYPE + " INTEGER NOT NULL,"
                + COLUMN_SERVICE_OBJECT_ID + " TEXT NULL," + COLUMN_IS_INSTALLED + " INTEGER NOT NULL,"
                + COLUMN_CONFIG + " NULL," + COLUMN_SERVICE_LIST_ID + " INTEGER NOT NULL, FOREIGN KEY ("
                + COLUMN_SERVICE_LIST_ID + ") REFERENCES ServiceList (_id));";

        db.execSQL(table1Sql);
        db.execSQL(table2Sql);
        LOG.trace("New database created");
    }

    /**
     * An upgrade only creates tables that are missing; existing tables keep their old layout and
     * data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        LOG.trace("Upgrading database");
        onCreate(db);
    }
}
