/*
 * Lets several threads share one SQLiteOpenHelper: a thread's first get call opens a database
 * through the helper and records it for that thread. close drops the caller's record and closes
 * the helper only once no thread holds a record, and every method synchronizes on this object.
 */
package com.telnelia.database.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Implementation of DbHelper that supports using SQLiteDatabase in multiple threads.
 *
 */
public class ConcurrentSQLiteOpenHelper implements DbHelper {

	/**
	 * Weak keys let a thread's entry disappear once that Thread is garbage collected, even without
	 * a close call.
	 */
	private final Map<Thread, SQLiteDatabase> thread2db = new WeakHashMap<Thread, SQLiteDatabase>();
	
	private final SQLiteOpenHelper dbHelper;
	
	public ConcurrentSQLiteOpenHelper(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = thread2db.get(Thread.currentThread());
		if (db == null) {
			db = dbHelper.getWritableDatabase();
			thread2db.put(Thread.currentThread(), db);
		}
		
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = thread2db.get(Thread.currentThread());
		if (db == null) {
			db = dbHelper.getReadableDatabase();
			thread2db.put(Thread.currentThread(), db);
		}
		
		return db;
	}

	@Override
	public synchronized void close() {
		// One close ends the thread's entry however many get calls it made, so a second close from
		// the same thread throws.
		SQLiteDatabase db = thread2db.remove(Thread.currentThread());
		if (db == null) {
			throw new IllegalStateException("Database is not opened for current thread.");
		}
		
		if (thread2db.isEmpty()) {
			dbHelper.close();
		}
	}
}
