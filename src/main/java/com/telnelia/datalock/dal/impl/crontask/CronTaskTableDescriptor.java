/*
 * Names the CronTasks table and its columns and holds the SQL that creates the table and its name
 * index, for use by the DAO in this package.
 */
package com.telnelia.datalock.dal.impl.crontask;

public class CronTaskTableDescriptor {
    public static final String TABLE_NAME = "CronTasks";

    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String CRON = "cron";
    public static final String ACTION = "action";
    public static final String NOTIFICATION_ENABLED = "notification";

    /**
     * CronTaskDaoImpl.toEntity reads columns by index in this order, so inserting or reordering
     * entries shifts every field it reads.
     */
    public static final String[] ALL_COLUMNS = {_ID, NAME, CRON, ACTION, NOTIFICATION_ENABLED};

    /**
     * In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so the id returned by
     * SQLiteDatabase.insert equals _id. The table name is repeated literally here and must match
     * TABLE_NAME.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE CronTasks (" +
            _ID + " INTEGER PRIMARY KEY, " +
            NAME + " TEXT, " +
            CRON + " TEXT, " +
            ACTION + " TEXT, " +
            NOTIFICATION_ENABLED + " INTEGER);";

    /**
     * Run apart from CREATE_TABLE_SQL: execSQL runs only the first statement of a string.
     */
    public static final String CREATE_INDEX_SQL =
            "CREATE INDEX CronTasks_name_idx ON " + TABLE_NAME + "(" + NAME + ");";
}
