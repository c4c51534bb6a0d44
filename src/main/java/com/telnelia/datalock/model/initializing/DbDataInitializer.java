/*
 * Brings the database to a usable state at startup. A schema step currently commits an empty
 * transaction, and then the DEFAULT, DAY_STATS, MONTH_STATS and TOTAL_STATS counters are inserted
 * when absent. If either step throws, the database is dropped and recreated inside one transaction
 * and the counters are seeded again, so all previous data is lost. Both the schema step and the
 * recovery open the writable database and close the helper when done.
 */
package com.telnelia.datalock.model.initializing;

import android.database.sqlite.SQLiteDatabase;

import com.telnelia.database.sqlite.DbHelper;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.impl.DataLockDbHelper;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;

class DbDataInitializer {
    private static final String TAG = DbDataInitializer.class.getSimpleName();

    private final CounterDal counterDal;
    private final DbHelper dbHelper;

    public DbDataInitializer(Registry registry) {
        this.counterDal = registry.getCounterDal();
        this.dbHelper = registry.getDbHelper();
    }

    /**
     * The recovery path has no handler of its own, so an exception during drop, create or the
     * second seeding propagates to the caller.
     */
    public void upgrade() {
        try {
            upgradeSchema();
            initializeData();
        } catch (Exception ex) {
            L.e(TAG, "Error upgrading DB data: " + ex.getMessage(), ex);
            AppAssert.fail(ex);
            L.i(TAG, "Recreating DB from scratch");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Drop and create share a single transaction, which commits because
            // setTransactionSuccessful is called before endTransaction.
            db.beginTransaction();
            DataLockDbHelper.dropDB(db);
            DataLockDbHelper.createDB(db);
            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();
            L.i(TAG, "Recreating DB data from scratch");
            initializeData();
            L.i(TAG, "Recreating DB finished");
        }
    }

    private void upgradeSchema() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        //no schema changes are currently applied

        db.setTransactionSuccessful();
        db.endTransaction();
        dbHelper.close();
    }

    private void initializeData() {
        // Each counter is checked by name on its own, so a partial set is completed without
        // duplicating those already present. Only DEFAULT gets limit-based disabling and the
        // data-disabled notification switched on. The other three are plain statistics counters,
        // and TOTAL_STATS uses the NEVER reset cron.
        if (!counterDal.counterExist(CounterNames.DEFAULT)) {
            L.i(TAG, "Creating DEFAULT counter...");
            Counter defaultCounter = new Counter(CounterNames.DEFAULT, 0, CronExpressions.EVERY_DAY);
            defaultCounter.setDisableDataOnLimit(true);
            defaultCounter.setDataDisabledNotification(true);
            counterDal.insert(defaultCounter);
        }
        if (!counterDal.counterExist(CounterNames.DAY_STATS)) {
            L.i(TAG, "Creating DAY_STATS counter...");
            counterDal.insert(new Counter(CounterNames.DAY_STATS, 0, CronExpressions.EVERY_DAY));
        }
        if (!counterDal.counterExist(CounterNames.MONTH_STATS)) {
            L.i(TAG, "Creating MONTH_STATS counter...");
            counterDal.insert(new Counter(CounterNames.MONTH_STATS, 0, CronExpressions.EVERY_MONTH));
        }
        if (!counterDal.counterExist(CounterNames.TOTAL_STATS)) {
            L.i(TAG, "Creating TOTAL_STATS counter...");
            counterDal.insert(new Counter(CounterNames.TOTAL_STATS, 0, CronExpressions.NEVER));
        }
    }
}
