/*
 * Maps CronTask objects to and from rows of the CronTasks table through the SQLiteDatabase given
 * at construction. toContentValues never puts the _id column, so SQLite assigns the key on insert,
 * and update and delete find their row through selectionById. Both loads query ALL_COLUMNS, and
 * toEntity reads that result by position, so the column order there and the indexes here must
 * agree.
 */
package com.telnelia.datalock.dal.impl.crontask;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnelia.datalock.dal.CronTaskDao;
import com.telnelia.datalock.model.entity.CronTask;

import java.util.ArrayList;
import java.util.List;

public class CronTaskDaoImpl implements CronTaskDao {
    private static final String TABLE_NAME = CronTaskTableDescriptor.TABLE_NAME;
    private final SQLiteDatabase db;

    public CronTaskDaoImpl(SQLiteDatabase db) {
        this.db = db;
    }

    @Override
    public CronTask insert(CronTask cronTask) {
        ContentValues values = toContentValues(cronTask);
        // Android's insert returns the new row id, or -1 if the insert fails; either value is
        // stored on the entity as is.
        long id = db.insert(TABLE_NAME, null, values);
        cronTask.setId(id);
        return cronTask;
    }

    @Override
    public CronTask update(CronTask cronTask) {
        ContentValues values = toContentValues(cronTask);
        // The id is concatenated into the WHERE clause; with a null id the clause reads "_id =
        // null", which matches no row, so nothing is updated.
        String selection = selectionById(cronTask.getId());
        db.update(TABLE_NAME, values, selection, null);
        return cronTask;
    }

    @Override
    final public List<CronTask> loadAll() {
        List<CronTask> all = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, CronTaskTableDescriptor.ALL_COLUMNS, null, null, null, null, null);
        try {
            // On an empty table moveToFirst finds no row, isAfterLast is then true, the loop is
            // skipped, and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CronTask cronTask = toEntity(cursor);
                all.add(cronTask);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return all;
    }

    @Override
    public CronTask loadById(long id) {
        String selection = CronTaskTableDescriptor._ID + " = " + id;
        Cursor cursor = db.query(TABLE_NAME, CronTaskTableDescriptor.ALL_COLUMNS, selection, null, null, null, null);
        try {
            // Returns null when no row has that id; the finally block closes the cursor on both
            // paths.
            return cursor.moveToFirst() ? toEntity(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    final public void delete(CronTask cronTask) {
        String selection = selectionById(cronTask.getId());
        db.delete(TABLE_NAME, selection, null);
    }

    @Override
    public void deleteAll() {
        db.delete(TABLE_NAME, null, null);
    }


    private CronTask toEntity(Cursor cursor) {
        CronTask cronTask = new CronTask();
        // Indexes 0 to 4 follow the order of CronTaskTableDescriptor.ALL_COLUMNS.
        cronTask.setId(cursor.getLong(0));
        cronTask.setName(cursor.getString(1));
        cronTask.setCron(cursor.getString(2));
        cronTask.setAction(CronTask.Action.valueOf(cursor.getString(3)));
        // Pairs with the 1/0 written in toContentValues; any positive stored value reads back as
        // enabled.
        cronTask.setNotificationEnabled(cursor.getInt(4) > 0);
        return cronTask;
    }

    private ContentValues toContentValues(CronTask cronTask) {
        ContentValues values = new ContentValues();
        values.put(CronTaskTableDescriptor.NAME, cronTask.getName());
        values.put(CronTaskTableDescriptor.CRON, cronTask.getCron());
        values.put(CronTaskTableDescriptor.ACTION, cronTask.getAction().name());
        values.put(CronTaskTableDescriptor.NOTIFICATION_ENABLED, cronTask.isNotificationEnabled() ? 1 : 0);
        return values;
    }

    private String selectionById(Long id) {
        return CronTaskTableDescriptor._ID + " = " + id;
    }
}
