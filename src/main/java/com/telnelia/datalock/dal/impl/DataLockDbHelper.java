/*
 * Builds, upgrades and rebuilds the SQLite schema of Counters, Stats and CronTasks through
 * SQLiteOpenHelper callbacks. A new file gets createDB directly, while an existing one below
 * version 4 is dropped and rebuilt and a version-4 one is altered in place. Any upgrade failure is
 * reported through AppAssert before the tables are rebuilt empty, and every rebuild during an
 * upgrade also resets preferences.
 */
package com.telnelia.datalock.dal.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.inventory.errorreport.AssertException;
import com.telnelia.datalock.model.preferences.Preferences;

import java.util.Locale;

/**
 * Database Helper class.
 * 
 */
public class DataLockDbHelper extends SQLiteOpenHelper {
	private static final String TAG = DataLockDbHelper.class.getSimpleName();
	
	/** Name of the database file */
	public static final String DATABASE_NAME = "datalock";
	
	/**
	 * Database version.<br>
	 * Increment it when changing schema for upgrades to work properly
	 */
	public static final int DATABASE_VERSION = 5;
	 
	/**
	 * Used by onUpgrade for AppAssert reports, and by the upgrade and reset steps to reach
	 * SharedPreferences.
	 */
	private final Context context;
	
	/**
	 * Constructor<br>
	 * Takes and keeps a reference of the passed context for error reporting and preferences access.
	 * @param context the context
	 */
	public DataLockDbHelper(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the file's stored version and calls
		// onCreate or onUpgrade when the database is first opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		L.i(TAG, "Creating new Database; ver=" + DATABASE_VERSION);
		createDB(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		L.i(TAG, String.format(Locale.US, "Upgrading DB from version=%d to version=%d", oldVersion, newVersion));
		
		try {
			// Example: oldVersion 3 rebuilds the tables and resets preferences, while oldVersion 4
			// keeps its rows and gains the version-5 columns.
			if (oldVersion < 4) {
				/*
				 * Too old version - we can start from version 4 only. 
				 * There is no reasonable upgrade path -> drop and recreate.
				*/
				L.w(TAG, "DB version is too old, recreating it from scratch");
				dropAndRecreate(db);
				
				// Reset preferences because they originate from older app version:
				resetPreferences();
			} else if (oldVersion < 5) {
				upgradeSchema4To5(db, oldVersion, newVersion);
			}
		} catch (Exception ex) {
			String errMsg = "Error during upgrade: " + ex.getMessage();
			AppAssert.fail(context, new AssertException(errMsg, ex));
			
			// Something went wrong during upgrade, let's recreate DB without preserving data.
			dropAndRecreate(db);
			
			// Reset preferences because they originate from older app version:
			resetPreferences();
		}
	}

	public static void dropDB(SQLiteDatabase db) {
		L.i(TAG, "Dropping tables...");
		db.execSQL("DROP TABLE IF EXISTS Stats");
		db.execSQL("DROP TABLE IF EXISTS Counters");
		db.execSQL("DROP TABLE IF EXISTS CronTasks");
	}

	public static void createDB(SQLiteDatabase db) {
		L.i(TAG, "Creating tables...");
		
		String createExpression;

        // The last eight columns are the ones upgradeSchema4To5 adds, so new and upgraded
        // databases end with the same Counters columns.
        createExpression = "CREATE TABLE Counters (_id INTEGER PRIMARY KEY, counterName TEXT, bytesLimit INTEGER, resetCron TEXT, lastRenewDate INTEGER, disableDataOnLimit INTEGER, disableDataOnRenew INTEGER, enableDataOnRenew INTEGER, dataDisabledNotification INTEGER, activateAtHour INTEGER, activateAtMinute INTEGER, deactivateAtHour INTEGER, deactivateAtMinute INTEGER );";
		L.i(TAG, "Creating table: " + createExpression);
		db.execSQL(createExpression);
		db.execSQL("CREATE INDEX Counters_counterName_idx ON Counters(counterName);");

        createExpression = "CREATE TABLE Stats (_id INTEGER PRIMARY KEY, counterId INTEGER, interfaceName TEXT, bytesCounted INTEGER, bytesLastSystemValue INTEGER);";
		L.i(TAG, "Creating table: " + createExpression);
		db.execSQL(createExpression);
		// The composite index on (counterId, interfaceName) serves lookups by counter alone or by
		// counter plus interface.
		db.execSQL("CREATE INDEX Stats_counterAndInterface_idx ON Stats(counterId, interfaceName);");

        createExpression = "CREATE TABLE CronTasks (_id INTEGER PRIMARY KEY, name TEXT, cron TEXT, action TEXT, notification INTEGER);";
		L.i(TAG, "Creating table: " + createExpression);
		db.execSQL(createExpression);
		db.execSQL("CREATE INDEX CronTasks_name_idx ON CronTasks(name);");

        L.i(TAG, "Database created");
	}
	
	/**
	 * Dropping first is required because createDB uses plain CREATE TABLE and CREATE INDEX, which
	 * fail if the table or index already exists.
	 */
	private void dropAndRecreate(SQLiteDatabase db) {
		dropDB(db);
		createDB(db);
	}
	
	private void upgradeSchema4To5(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Add columns to Counters table:
		db.execSQL("ALTER TABLE Counters ADD COLUMN disableDataOnLimit INTEGER DEFAULT 0;");
		// Flag columns default to 0 and the activate and deactivate times to NULL, so existing
		// rows get 0 flags and NULL times.
		db.execSQL("ALTER TABLE Counters ADD COLUMN disableDataOnRenew INTEGER DEFAULT 0;");
		db.execSQL("ALTER TABLE Counters ADD COLUMN enableDataOnRenew INTEGER DEFAULT 0;");
		db.execSQL("ALTER TABLE Counters ADD COLUMN dataDisabledNotification INTEGER DEFAULT 0;");
		db.execSQL("ALTER TABLE Counters ADD COLUMN activateAtHour INTEGER DEFAULT NULL;");
		db.execSQL("ALTER TABLE Counters ADD COLUMN activateAtMinute INTEGER DEFAULT NULL;");
		db.execSQL("ALTER TABLE Counters ADD COLUMN deactivateAtHour INTEGER DEFAULT NULL;");
		db.execSQL("ALTER TABLE Counters ADD COLUMN deactivateAtMinute INTEGER DEFAULT NULL;");
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The four former global boolean preferences are read and turned into 1 or 0 for the
		// INTEGER flag columns, and a missing key counts as false.
		int autoDataTurnOffEnabled = pref.getBoolean("AUTO_DATA_TURN_OFF_ENABLED", false) ? 1 
				: 0;
		int disableDataOnRenewEnabled = pref.getBoolean("DISABLE_DATA_ON_RENEW", 
				false) ? 1 : 0;
		int autoDataTurnOnEnabled = pref.getBoolean("AUTO_DATA_TURN_ON_ENABLED", false) 
				? 1 : 0;
		int dataOffNotificationEnabled = pref.getBoolean(
				"DATA_OFF_NOTIFICATION_ENABLED", false) ? 1 : 0;
		
		// Only the row named 'ACTIVE' is renamed to 'DEFAULT' and given the preference flags,
		// while other rows keep the column defaults. Example: AUTO_DATA_TURN_OFF_ENABLED true and
		// the rest false gives disableDataOnLimit 1 and the other three flags 0.
		String conversionExpr = String.format(Locale.US, "UPDATE Counters SET counterName = 'DEFAULT', disableDataOnLimit = %d, disableDataOnRenew = %d, enableDataOnRenew = %d, dataDisabledNotification = %d WHERE counterName = 'ACTIVE';",
				autoDataTurnOffEnabled, disableDataOnRenewEnabled, autoDataTurnOnEnabled, dataOffNotificationEnabled);
		
		db.execSQL(conversionExpr);
	}
	
	private void resetPreferences() {
		L.i(TAG, "Resetting preferences to default values");
		new Preferences(context).resetToDefaultValues();
	}
}
