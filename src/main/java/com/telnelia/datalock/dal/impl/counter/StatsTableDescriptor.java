/*
 * Names the Stats table and its columns, with DDL that creates the table and an index on counter
 * id and interface name. That pair is what StatDaoImpl uses to find the row for one interface of
 * one counter. ALL_COLUMNS fixes the order in which StatDaoImpl.toEntity reads columns by
 * position.
 */
package com.telnelia.datalock.dal.impl.counter;

public final class StatsTableDescriptor
{
	public static final String TABLE_NAME = "Stats";

	public static final String _ID = "_id";
	public static final String COUNTER_ID = "counterId";
	public static final String INTERFACE_NAME = "interfaceName";
	public static final String BYTES_COUNTED = "bytesCounted";
	public static final String BYTES_LAST_SYSTEM_VALUE = "bytesLastSystemValue";

	public static final String[] ALL_COLUMNS = new String[] {
			_ID,
			COUNTER_ID,
			INTERFACE_NAME,
			BYTES_COUNTED,
			BYTES_LAST_SYSTEM_VALUE
	};

	public static final String CREATE_TABLE_SQL =
			"CREATE TABLE " + TABLE_NAME + " (" +
					_ID + " INTEGER PRIMARY KEY, " +
					COUNTER_ID + " INTEGER, " +
					INTERFACE_NAME + " TEXT, " +
					BYTES_COUNTED + " INTEGER, " +
					BYTES_LAST_SYSTEM_VALUE + " INTEGER" +
					"); " +
					"CREATE INDEX " + TABLE_NAME + "_" + "counterAndInterface" + "_idx" + " ON " + TABLE_NAME + "(" + COUNTER_ID + ", " + INTERFACE_NAME + ");";
}
