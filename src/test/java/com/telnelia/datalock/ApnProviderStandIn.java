package com.telnelia.datalock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's telephony APN provider (authority "telephony", read as
 * content://telephony/carriers/current), which a device up to API level 13 lets the APN locker
 * read and edit. It holds the rows it is given (_id, apn, type) and answers queries and updates,
 * all rows or one row by "_id=?", from them.
 */
public class ApnProviderStandIn extends ContentProvider {
    /**
     * Rows are stored as {_id, apn, type} in this column order; update relies on _id being index
     * 0.
     */
    public static final String[] COLUMNS = {"_id", "apn", "type"};
    private final List<Object[]> rows = new ArrayList<>();

    public void addRow(long id, String apn, String type) {
        rows.add(new Object[] {id, apn, type});
    }

    /** The row's apn and type. */
    public String[] row(long id) {
        for (Object[] row : rows) {
            if (row[0].equals(id)) {
                return new String[] {(String) row[1], (String) row[2]};
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            if (selected(row, selection, selectionArgs)) {
                // A copy, so a later update doesn't change rows an open cursor already holds.
                cursor.addRow(row.clone());
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (Object[] row : rows) {
            if (selected(row, selection, selectionArgs)) {
                // Starts at 1, so _id is never rewritten; only apn and type take new values,
                // stored as strings.
                for (int i = 1; i < COLUMNS.length; i++) {
                    if (values.containsKey(COLUMNS[i])) {
                        row[i] = values.getAsString(COLUMNS[i]);
                    }
                }
                count++;
            }
        }
        return count;
    }

    private static boolean selected(Object[] row, String selection, String[] selectionArgs) {
        // Any non-null selection is taken to mean "_id=?": only selectionArgs[0] is compared,
        // against the row's id as text.
        return selection == null || String.valueOf(row[0]).equals(selectionArgs[0]);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
