/*
 * Runs DbOperation callbacks against a database from the DbHelper and closes the helper in a
 * finally block whether the callback returns or throws. Writable operations also run inside a
 * transaction that is marked successful only when the callback returns normally, so an exception
 * rolls its changes back.
 */
package com.telnelia.datalock.dal.impl;

import android.database.sqlite.SQLiteDatabase;

import com.telnelia.database.sqlite.DbHelper;

public class BaseDal {
	
	public interface DbOperation<T> {
		T call(SQLiteDatabase db);
	}

	private final DbHelper dbHelper;
	
	public BaseDal(DbHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	public <T> T doWritableDbOperation(DbOperation<T> operation) {
		// Start transaction and provide db to operation instance:
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			T result = operation.call(db);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
			dbHelper.close();
		}
	}
	
	public <T> T doReadableDbOperation(DbOperation<T> operation) {
		// Provide db to operation instance.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			return operation.call(db);
		} finally {
			dbHelper.close();
		}
	}
}
