package com.syvovex.wallet.cache;

import android.content.Context;

/**
 *  Houses the database name and version and creates the wallet tables when the database file is missing
 */
public class WalletDbInitializer {
	
	public static final String DB_NAME = "walletDb.db";
	public static final int DB_VERSION = 1;
	private WalletParamDao paramDao;
	private ServiceDetailsDao secureDao;
	private SavedServiceDbHelper recordDao;
	
	/**
	 * Constructor to create a database if the designated file is not detected under the application context
	 * @param context
	 */
	public WalletDbInitializer(Context context)
	{
		// Runs only when the file is missing; an existing file with a missing table is left as it
		// is.
		if (!isDatabaseCreated(context)){
			/**
			 * Initialize WalletParamDao;
			 * Create WalletParamDao table;
			 * close WalletParamDao database;
			 */
			paramDao = new WalletParamDao(context);
			// onCreate is called by hand. SQLiteOpenHelper calls it only while the file has no
			// stored version, so once the first open records DB_VERSION, a later helper opening
			// the same file gets no automatic call. On a new file WalletParamDao's onCreate can
			// run twice, which IF NOT EXISTS allows.
			paramDao.onCreate(paramDao.getDatabase());
			paramDao.closeDatabase();
			
			/**
			 * Initialize ServiceDetailsDao;
			 * Create ServiceDetailsDao table;
			 * close ServiceDetailsDao database;
			 */
			secureDao = new ServiceDetailsDao(context);
			secureDao.onCreate(secureDao.getDatabase());
			secureDao.closeDatabase();
			
			/**
			 * Initialize SavedServiceDbHelper;
			 * Create SavedServiceDbHelper table;
			 * close SavedServiceDbHelper database;
			 */
			recordDao = new SavedServiceDbHelper(context);
			recordDao.onCreate(recordDao.openDatabase());
			recordDao.closeDatabase();

		} 
	}
	
	/**
	 * Check to see if the database file exist by calling a context and its predefined name
	 * @param context
	 * @return true/false
	 */
	public boolean isDatabaseCreated(Context context){
		return context.getDatabasePath(DB_NAME).exists();
	}

}
