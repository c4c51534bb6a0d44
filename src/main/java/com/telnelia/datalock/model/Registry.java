/*
 * Builds one instance of each model, data-access and system-facing object, wires their
 * dependencies in the constructor and hands them out through getters. The instance is reached
 * through the application object, so every caller with a Context shares the same objects. Both
 * data-access objects work through one ConcurrentSQLiteOpenHelper that wraps DataLockDbHelper. One
 * CounterManager is shared by the traffic watcher and the task manager.
 */
package com.telnelia.datalock.model;

import android.content.Context;

import com.telnelia.database.sqlite.ConcurrentSQLiteOpenHelper;
import com.telnelia.database.sqlite.DbHelper;
import com.telnelia.datalock.DataLockApplication;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CronTaskDal;
import com.telnelia.datalock.dal.impl.DataLockDbHelper;
import com.telnelia.datalock.dal.impl.counter.CounterDalImpl;
import com.telnelia.datalock.dal.impl.crontask.CronTaskDalImpl;
import com.telnelia.datalock.inventory.mobiledata.MobileDataFacade;
import com.telnelia.datalock.inventory.notifications.NotificationsManager;
import com.telnelia.datalock.model.counter.CounterManager;
import com.telnelia.datalock.model.counter.TrafficWatcher;
import com.telnelia.datalock.model.crontasks.TaskManager;
import com.telnelia.datalock.model.crontasks.TaskScheduler;
import com.telnelia.datalock.model.preferences.InterfacesPreferences;
import com.telnelia.datalock.model.preferences.Preferences;

public class Registry {
    private final Preferences prefs;
    private final MobileDataFacade mobileDataFacade;
    private final DbHelper dbHelper;
    private final CounterDal counterDal;
    private final CronTaskDalImpl cronTaskDal;
    private final TrafficWatcher trafficWatcher;
    private final NotificationsManager notificationsManager;
    private final InterfacesPreferences interfacesPreferences;
    private final TaskScheduler taskScheduler;
    private final TaskManager taskManager;

    /**
     * Works only when the application class is DataLockApplication; any other application class
     * makes the cast throw ClassCastException.
     */
    public static Registry getInstance(Context context) {
        DataLockApplication app = (DataLockApplication)context.getApplicationContext();
        return app.getRegistry();
    }

    /**
     * Each object is built after everything it is passed, so prefs comes first. The counter DAL,
     * mobile data facade and notifications manager all exist before the CounterManager that uses
     * them.
     */
    public Registry(final Context context) {
        prefs = new Preferences(context);
        mobileDataFacade = new MobileDataFacade(context, prefs);
        // The raw helper is only wrapped and never stored, so all database access goes through the
        // wrapper held in the field.
        DataLockDbHelper dbHelper = new DataLockDbHelper(context);
        this.dbHelper = new ConcurrentSQLiteOpenHelper(dbHelper);
        counterDal = new CounterDalImpl(this.dbHelper);
        cronTaskDal = new CronTaskDalImpl(this.dbHelper);

        notificationsManager = new NotificationsManager(context, prefs, counterDal, mobileDataFacade);

        interfacesPreferences = new InterfacesPreferences(context);
        // This CounterManager is held only by the watcher and task manager built below; no getter
        // exposes it.
        CounterManager counterManager = new CounterManager(context, mobileDataFacade, counterDal, notificationsManager,
                interfacesPreferences);
        trafficWatcher = new TrafficWatcher(context, prefs, counterManager);
        taskScheduler = new TaskScheduler(context);
        taskManager = new TaskManager(context, counterDal,
                counterManager, cronTaskDal, taskScheduler, mobileDataFacade, notificationsManager);
    }

    public MobileDataFacade getMobileDataFacade() {
        return mobileDataFacade;
    }

    public Preferences getPrefs() {
        return prefs;
    }

    public CounterDal getCounterDal() {
        return counterDal;
    }

    /**
     * The field keeps the concrete type, but callers see only the CronTaskDal interface.
     */
    public CronTaskDal getCronTaskDal() {
        return cronTaskDal;
    }

    public TrafficWatcher getTrafficWatcher() {
        return trafficWatcher;
    }

    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    public InterfacesPreferences getInterfacesPreferences() {
        return interfacesPreferences;
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }

    public TaskScheduler getTaskScheduler() {
        return taskScheduler;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }
}
