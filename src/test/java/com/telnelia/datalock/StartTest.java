/*
 * Checks what the application leaves behind at start: the seeded plan and statistic counters with
 * their renewal alarms, and the upgrade of a version 4 database whose single ACTIVE counter and
 * old preferences become the DEFAULT plan.
 */
package com.telnelia.datalock;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void applicationSeedsCountersAndSchedulesTheirRenewals() {
        Application app = RuntimeEnvironment.getApplication();
        Registry registry = Registry.getInstance(app);

        Map<String, Counter> plans = registry.getCounterDal().loadUserCounters();
        Map<String, Counter> stats = registry.getCounterDal().loadStats();
        // A fresh install has exactly one user plan, DEFAULT, and it switches data off at its
        // limit.
        assertEquals("[DEFAULT]", plans.keySet().toString());
        assertTrue(plans.get("DEFAULT").isDisableDataOnLimit());
        assertEquals(3, stats.size());

        // DEFAULT, DAY_STATS and MONTH_STATS renew on a cron; TOTAL_STATS has none.
        List<String> alarmUris = new ArrayList<String>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmUris.add(shadowOf(alarm.operation).getSavedIntent().getData().toString());
        }
        assertEquals(3, alarmUris.size());
        assertTrue(alarmUris.contains("content://counter/" + plans.get("DEFAULT").getId()));
        assertTrue(alarmUris.contains("content://counter/" + stats.get("MONTH_STATS").getId()));
    }

    @Test
    public void version4DatabaseIsUpgradedWithItsActiveCounterAsDefault() throws Exception {
        // An older version left its database and settings behind.
        Application app = RuntimeEnvironment.getApplication();
        // The registry made before the test may already have created this database, so it is
        // dropped and rebuilt with the old tables.
        app.deleteDatabase("datalock");
        SQLiteDatabase db = app.openOrCreateDatabase("datalock", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE Counters (_id INTEGER PRIMARY KEY, counterName TEXT, bytesLimit INTEGER, resetCron TEXT, lastRenewDate INTEGER)");
        db.execSQL("CREATE TABLE Stats (_id INTEGER PRIMARY KEY, counterId INTEGER, interfaceName TEXT, bytesCounted INTEGER, bytesLastSystemValue INTEGER)");
        db.execSQL("CREATE TABLE CronTasks (_id INTEGER PRIMARY KEY, name TEXT, cron TEXT, action TEXT, notification INTEGER)");
        db.execSQL("INSERT INTO Counters (counterName, bytesLimit, resetCron, lastRenewDate) VALUES ('ACTIVE', 1048576, '0 0 0 1 * ? *', 0)");
        // Marking it version 4 makes the app's next open treat it as an older schema to upgrade.
        db.setVersion(4);
        db.close();
        // These settings are expected to turn into the DEFAULT counter's flags checked at the end.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("AUTO_DATA_TURN_OFF_ENABLED", true)
                .putBoolean("DATA_OFF_NOTIFICATION_ENABLED", true)
                .commit();

        // The device's locale writes digits of its own.
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        Counter counter;
        try {
            counter = Registry.getInstance(app).getCounterDal().loadByName("DEFAULT");
        } finally {
            Locale.setDefault(deviceLocale);
        }

        // The ACTIVE row's limit and cron survive unchanged, read back in plain digits despite the
        // locale.
        assertEquals(1048576, counter.getBytesLimit());
        assertEquals("0 0 0 1 * ? *", counter.getResetCron());
        assertTrue(counter.isDisableDataOnLimit());
        assertTrue(counter.isDataDisabledNotification());
        // Flags with no old setting come out false or null.
        assertFalse(counter.isEnableDataOnRenew());
        assertNull(counter.getActivateAtHour());
    }
}
