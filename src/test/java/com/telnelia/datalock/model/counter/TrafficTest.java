/*
 * Drives the traffic counting path against the app's database: readings fed to the DEFAULT
 * counter, statistics passes run by hand on the registry's CounterManager, and the notifications
 * and data toggle that follow. AppTestBase stops the traffic worker, so each pass here runs only
 * when called. One test rebuilds the registry as on an API level 13 device with an APN provider
 * under authority "telephony", so data is switched off by editing APN rows.
 */
package com.telnelia.datalock.model.counter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;

import com.telnelia.datalock.AppTestBase;
import com.telnelia.datalock.ApnProviderStandIn;
import com.telnelia.datalock.DataLockApplication;
import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.inventory.systemstatistic.InterfaceStatistic;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.Stat;
import com.telnelia.datalock.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest extends AppTestBase {
    private static final long MB = 1024 * 1024;
    /**
     * The id the status notification is posted under, as the tests read it.
     */
    private static final int STATUS_ID = 3;
    private Application app;
    private Registry registry;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        registry = Registry.getInstance(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Async tasks run inline on the calling thread, so their effects exist by the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void countsEachInterfacesRiseFromItsBaseline() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // Noon lies outside the 01:00-02:00 window set later, so that part counts nothing.
        long now = noon.getTimeInMillis();

        // The first reading only records baselines, counting nothing.
        Counter plan = feed(now, reading("rmnet0", 1000), reading("ppp0", 200));
        assertEquals(0, plan.getTotalBytesCounted());
        plan = feed(now, reading("rmnet0", 3500), reading("ppp0", 600));
        // 3500 - 1000 = 2500 on rmnet0 and 600 - 200 = 400 on ppp0.
        assertEquals(2500, counted(plan, "rmnet0"));
        assertEquals(400, counted(plan, "ppp0"));
        // rmnet0 restarted from zero
        plan = feed(now, reading("rmnet0", 700), reading("ppp0", 600));
        // A reading below the baseline is taken as a restart, so all 700 bytes are added: 2500 +
        // 700 = 3200.
        assertEquals(3200, counted(plan, "rmnet0"));

        // Outside 01:00-02:00 the baselines move on and nothing is counted.
        plan.setActivateAtHour(1);
        plan.setActivateAtMinute(0);
        plan.setDeactivateAtHour(2);
        plan.setDeactivateAtMinute(0);
        store(plan);
        plan = feed(now, reading("rmnet0", 5700), reading("ppp0", 900));
        // The total stays 3200 + 400 = 3600 while rmnet0's baseline moves from 700 to 5700.
        assertEquals(3600, plan.getTotalBytesCounted());
        assertEquals(5700, plan.getStats().getStat("rmnet0").getBytesLastSystemValue());

        // Renewal zeroes the counts but keeps the baselines, so the next pass counts only the rise
        // above 5700 and 900.
        registry.getCounterDal().renew(plan);
        plan = registry.getCounterDal().loadByName("DEFAULT");
        assertEquals(0, plan.getTotalBytesCounted());
        assertEquals(5700, plan.getStats().getStat("rmnet0").getBytesLastSystemValue());
        assertEquals(900, plan.getStats().getStat("ppp0").getBytesLastSystemValue());
    }

    @Test
    public void planAtItsLimitIsNotifiedOnADeviceThatCannotSwitchData() throws Exception {
        overLimit(100 * MB);
        // Run directly, since the traffic worker is stopped.
        counterManager(registry).executeUpdateStatistics();

        // Data stays on, so the limit is reported by notification 5 and the status icon is an on
        // icon.
        assertEquals(app.getString(R.string.notification_plan_limit_reached), title(notifications.getNotification(5)));
        Notification status = notifications.getNotification(STATUS_ID);
        assertEquals(app.getString(R.string.app_name), title(status));
        assertEquals(R.drawable.ic_stat_on_0, status.icon);
    }

    @Test
    public void dataGoesOffAtTheLimitAndBackOnAfterRenewal() throws Exception {
        // Registered under authority telephony, where the APN locker reads and edits rows; row 1
        // is the default data APN, row 2 the MMS one.
        ApnProviderStandIn apns = Robolectric.buildContentProvider(ApnProviderStandIn.class).create("telephony").get();
        apns.addRow(1, "internet", "default");
        apns.addRow(2, "mms", "mms");
        // The registry as the application builds it on an API level 13 device.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is 13 only while the registry is built, so its lockers are picked for that
        // level; the rest of the test runs on the normal level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
        Registry device13 = new Registry(app);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Field field = DataLockApplication.class.getDeclaredField("registry");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        AtomicReference<Registry> current = (AtomicReference<Registry>) field.get(app);
        // Components that take the registry from the application now get device13; the original is
        // restored in finally.
        current.set(device13);
        try {
            Counter plan = overLimit(100 * MB);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.mobile_data_toggle);
            // Data counts as on before the pass.
            assertTrue(toggle.isChecked());

            counterManager(device13).executeUpdateStatistics();
            // Runs what the pass posted to the main thread before the checks.
            ShadowLooper.idleMainLooper();
            // Only the default-type row is changed; the MMS row keeps its values.
            assertArrayEquals(new String[] {"internetapndroid", "defaultapndroid"}, apns.row(1));
            assertArrayEquals(new String[] {"mms", "mms"}, apns.row(2));
            assertEquals(app.getString(R.string.notification_data_disabled_title), title(notifications.getNotification(1)));
            // With data switched off, the off notice (id 1) replaces the limit notice (id 5).
            assertNull(notifications.getNotification(5));
            assertEquals(R.drawable.ic_stat_off_0, notifications.getNotification(STATUS_ID).icon);
            assertFalse(toggle.isChecked()); // DATA_STATE_CHANGED said false
            // A click while data was turned off automatically only shows a toast; the APN stays
            // disabled.
            toggle.performClick();
            assertEquals(app.getString(R.string.toast_auto_turned_off), ShadowToast.getTextOfLatestToast());
            assertFalse(toggle.isChecked());
            assertEquals("internetapndroid", apns.row(1)[0]);

            // Renewing the plan clears the automatic turn-off, so the next click restores the APN
            // and checks the toggle.
            device13.getTaskManager().executeCounterRenewTask(plan.getId());
            toggle.performClick();
            ShadowLooper.idleMainLooper();
            assertArrayEquals(new String[] {"internet", "default"}, apns.row(1));
            assertTrue(toggle.isChecked());
            assertTrue(toggle.isEnabled());
            // After renewal nothing is used, so the status shows ic_stat_on_4.
            assertEquals(R.drawable.ic_stat_on_4, notifications.getNotification(STATUS_ID).icon);
        } finally {
            current.set(registry);
        }
    }

    @Test
    public void statusShowsTheMostConstrainedActivePlan() {
        // With only DEFAULT and nothing used, the title is the app name and the text gives the
        // bytes used.
        registry.getNotificationsManager().updateAppNotification();
        expectStatus(app.getString(R.string.app_name), "Used: 0 B", R.drawable.ic_stat_on_4);

        Counter plan = registry.getCounterDal().loadByName("DEFAULT");
        plan.setBytesLimit(1000 * MB);
        plan.getStats().put(new Stat("rmnet0", 100 * MB, 1));
        store(plan);
        // The day plan is 60% used against DEFAULT's 10% (100 of 1000 MB), so it is the one shown.
        Counter day = new Counter("DAY_PLAN", 100 * MB, "0 0 0 * * ? *");
        day.getStats().put(new Stat("rmnet0", 60 * MB, 1));
        registry.getCounterDal().insert(day);
        registry.getNotificationsManager().updateAppNotification();
        expectStatus("DataLock - Day plan", "60% used: 60.0 of 100 MB", R.drawable.ic_stat_on_2);
    }

    private void expectStatus(String title, String text, int icon) {
        Notification status = notifications.getNotification(STATUS_ID);
        assertEquals(title, title(status));
        assertEquals(text, String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(icon, status.icon);
    }

    /** DEFAULT, as seeded (data off and a notice at its limit), at its limit. */
    private Counter overLimit(long limit) {
        Counter plan = registry.getCounterDal().loadByName("DEFAULT");
        plan.setBytesLimit(limit);
        // Counted bytes equal to the limit put the plan exactly at it.
        plan.getStats().put(new Stat("rmnet0", limit, 1));
        store(plan);
        // No interface is selected, so the pass counts nothing from this host's own file.
        for (String name : registry.getInterfacesPreferences().getAllInterfaces()) {
            // Each interface name is set false as its own preference key.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(name, false).commit();
        }
        return plan;
    }

    /**
     * Reads TrafficWatcher's private CounterManager so a pass can run synchronously on the test
     * thread.
     */
    private static CounterManager counterManager(Registry registry) throws Exception {
        Field field = TrafficWatcher.class.getDeclaredField("counterManager");
        field.setAccessible(true);
        return (CounterManager) field.get(registry.getTrafficWatcher());
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static InterfaceStatistic reading(String name, long total) {
        return new InterfaceStatistic(name, total, 0);
    }

    private static long counted(Counter counter, String iface) {
        return counter.getStats().getStat(iface).getBytesCounted();
    }

    /** One reading applied to DEFAULT and stored, as CounterManager's statistics pass does. */
    private Counter feed(final long time, final InterfaceStatistic... readings) {
        registry.getCounterDal().doWritableOperation(new CounterDal.DaoOperation<Void>() {
            public Void daoOperation(CounterDao dao) {
                Counter counter = dao.loadByName("DEFAULT");
                // Nothing is written unless the counter reports that its state changed.
                if (counter.updateCounterWithNewSystemValue(Arrays.asList(readings), time).stateChanged) {
                    dao.update(counter);
                    dao.updateStats(counter);
                }
                return null;
            }
        });
        // Reloaded so the result reflects what was stored.
        return registry.getCounterDal().loadByName("DEFAULT");
    }

    private void store(final Counter counter) {
        registry.getCounterDal().doWritableOperation(new CounterDal.DaoOperation<Void>() {
            public Void daoOperation(CounterDao dao) {
                dao.update(counter);
                dao.updateStats(counter);
                return null;
            }
        });
    }
}
