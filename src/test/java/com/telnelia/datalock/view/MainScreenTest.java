/*
 * Checks the main screen against usage stored before each test. It covers the default plan card
 * and the day, month and total statistics, a long-press prompt that zeroes only the pressed
 * statistic, and the mobile data toggle on a device that reports no support. storeUsage writes
 * four named counters through the CounterDal that the assertions later read back, and each test
 * then builds MainActivity so it loads those values.
 */
package com.telnelia.datalock.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnelia.datalock.AppTestBase;
import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.Stat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {
    /**
     * Bytes in one binary megabyte; the expected texts divide stored byte counts by it, so 10 * MB
     * shows as 10.0.
     */
    private static final long MB = 1024 * 1024;
    private CounterDal counterDal;

    @Before
    public void storeUsage() {
        counterDal = Registry.getInstance(RuntimeEnvironment.getApplication()).getCounterDal();
        // Only DEFAULT gets a limit, 100 MB; the three statistic counters are stored with limit 0.
        store("DEFAULT", 10 * MB, 100 * MB);
        store("DAY_STATS", 5 * MB, 0);
        store("MONTH_STATS", 20 * MB, 0);
        store("TOTAL_STATS", 300 * MB, 0);
    }

    private void store(String name, long counted, long limit) {
        // A counter must already exist under this name; its loaded row is changed and written back
        // rather than inserted.
        final Counter counter = counterDal.loadByName(name);
        counter.setBytesLimit(limit);
        // Counted bytes go on a stat for interface rmnet0, with 0 as the stat's third value.
        counter.getStats().put(new Stat("rmnet0", counted, 0));
        // The limit lives on the counter row and the bytes on its stats, so both updates are
        // issued inside one writable operation.
        counterDal.doWritableOperation(new CounterDal.DaoOperation<Void>() {
            public Void daoOperation(CounterDao dao) {
                dao.update(counter);
                dao.updateStats(counter);
                return null;
            }
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPlansAndStatistics() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before the assertions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        View defaultPlan = activity.findViewById(R.id.default_plan_fragment);
        assertEquals("Default plan", text(defaultPlan, R.id.plan_caption));
        // 10 MB counted against the 100 MB limit; the expected figures keep three significant
        // digits, as 5.00, 20.0 and 300 below show.
        assertEquals("10.0 of 100 MB", text(defaultPlan, R.id.used_text));
        assertTrue(text(defaultPlan, R.id.time_left).startsWith("Renews in"));
        assertEquals(View.GONE, activity.findViewById(R.id.day_plan_fragment).getVisibility());
        assertEquals("5.00 MB", text(activity.getWindow().getDecorView(), R.id.stats_day));
        assertEquals("20.0 MB", text(activity.getWindow().getDecorView(), R.id.stats_month));
        assertEquals("300 MB", text(activity.getWindow().getDecorView(), R.id.stats_total));
    }

    @Test
    public void longPressResetsThatStatisticOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.stats_month).performLongClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset this month's statistic?", org.robolectric.Shadows.shadowOf(prompt).getMessage().toString());
        // Confirming runs the reset; idling the main looper lets posted work finish before the
        // counters are read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Only the month counter drops to zero, while the day and total counters keep 5 MB and 300
        // MB.
        assertEquals(0, counterDal.loadByName("MONTH_STATS").getTotalBytesCounted());
        assertEquals(5 * MB, counterDal.loadByName("DAY_STATS").getTotalBytesCounted());
        assertEquals(300 * MB, counterDal.loadByName("TOTAL_STATS").getTotalBytesCounted());
    }

    @Test
    public void dataToggleOnAnUnsupportedDeviceSaysSoAndStaysOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.mobile_data_toggle);
        // The toggle starts checked, showing data on.
        assertTrue(toggle.isChecked());

        // AsyncTask's background step runs in place, so its result is queued on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        toggle.performClick();
        ShadowLooper.idleMainLooper();

        // After the click the toast reports the lack of support, the toggle stays checked and it
        // is also disabled.
        assertEquals(activity.getString(R.string.device_not_supported_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(toggle.isChecked());
        assertFalse(toggle.isEnabled());
    }
}
