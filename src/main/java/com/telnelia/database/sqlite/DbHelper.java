package com.telnelia.database.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Simple interface for acquiring SQLite database objects. Intended to simplify creating
 * applications that access database from multiple threads.
 *
 */
public interface DbHelper {
	/**
     * Create and/or open a database that will be used for reading and writing.
     * Once opened successfully, the database is cached, so you can call this
     * method every time you need to write to the database.
     *
     * @return a read/write database object valid until the {@link #close()} method is
	 *         called
     * @throws SQLiteException if the database cannot be opened for writing
     */
	SQLiteDatabase getWritableDatabase();
	
	/**
     * Create and/or open a database.  This will be the same object returned by
     * {@link #getWritableDatabase()} unless some problem, such as a full disk,
     * requires the database to be opened read-only.  In that case, a read-only
     * database object will be returned.
     *
     * @see #getWritableDatabase()
     *
     * @return a database object valid until {@link #getWritableDatabase()}
     *     or {@link #close()} is called.
     * @throws SQLiteException if the database cannot be opened
     */
	SQLiteDatabase getReadableDatabase();
	
	/**
     * Close any open database object.
     */
	void close();
}
