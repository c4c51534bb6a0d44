/*
 * Names the Counters table and its columns as constants shared by the DAO code, plus the DDL that
 * creates the table and an index on the counter name. ALL_COLUMNS fixes the column order that
 * every counter query projects. CounterDaoImpl.toEntity reads cursor columns by that position.
 */
package com.telnelia.datalock.dal.impl.counter;

public class CounterTableDescriptor 
{
	public static final String TABLE_NAME = "Counters"; 
	
	public static final String _ID = "_id";
	public static final String COUNTER_NAME = "counterName";
	public static final String BYTES_LIMIT = "bytesLimit";
	public static final String RESET_CRON = "resetCron";
	public static final String LAST_RENEW_DATE = "lastRenewDate";
	public static final String DISABLE_DATA_ON_LIMIT = "disableDataOnLimit";
	public static final String DISABLE_DATA_ON_RENEW = "disableDataOnRenew";
	public static final String ENABLE_DATA_ON_RENEW = "enableDataOnRenew";
	public static final String DATA_DISABLED_NOTIFICATION = "dataDisabledNotification";
	public static final String ACTIVATE_AT_HOUR = "activateAtHour";
	public static final String ACTIVATE_AT_MINUTE = "activateAtMinute";
	public static final String DEACTIVATE_AT_HOUR = "deactivateAtHour";
	public static final String DEACTIVATE_AT_MINUTE = "deactivateAtMinute";
	
	/**
	 * Order matters: toEntity reads index 0 as the id, 3 as the reset cron and 9 through 12 as the
	 * activation times. Inserting or moving an entry here shifts every later read.
	 */
	public static final String[] ALL_COLUMNS = new String[]  
    {
		_ID,
		COUNTER_NAME,
		BYTES_LIMIT,
		RESET_CRON,
		LAST_RENEW_DATE,
		DISABLE_DATA_ON_LIMIT,
		DISABLE_DATA_ON_RENEW,
		ENABLE_DATA_ON_RENEW,
		DATA_DISABLED_NOTIFICATION,
		ACTIVATE_AT_HOUR,
		ACTIVATE_AT_MINUTE,
		DEACTIVATE_AT_HOUR,
		DEACTIVATE_AT_MINUTE
    };
	
	/**
	 * Booleans are stored in INTEGER columns holding 1 or 0. Declaring _id as INTEGER PRIMARY KEY
	 * lets SQLite assign the row id that insert returns. The name index serves lookups by name,
	 * which carry no uniqueness constraint.
	 */
	public static final String CREATE_TABLE_SQL = 
			"CREATE TABLE " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY, " +
			COUNTER_NAME + " TEXT, " +
			BYTES_LIMIT + " INTEGER, " +
			RESET_CRON + " TEXT, " +
			LAST_RENEW_DATE + " INTEGER, " +
			DISABLE_DATA_ON_LIMIT + " INTEGER, " +
			DISABLE_DATA_ON_RENEW + " INTEGER, " +
			ENABLE_DATA_ON_RENEW + " INTEGER, " +
			DATA_DISABLED_NOTIFICATION + " INTEGER, " +
			ACTIVATE_AT_HOUR + " INTEGER, " +
			ACTIVATE_AT_MINUTE + " INTEGER, " +
			DEACTIVATE_AT_HOUR + " INTEGER, " +
			DEACTIVATE_AT_MINUTE + " INTEGER " +
			"); " +
			"CREATE INDEX " + TABLE_NAME + "_" + COUNTER_NAME + "_idx" + " ON " + TABLE_NAME + "(" + COUNTER_NAME + ");";
}
