package com.telnelia.datalock;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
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
}
