/*
 * Performs one-time application startup. A static AtomicBoolean lets only the first call to
 * initializeForFirstRun in the process run the sequence, and later calls return immediately. The
 * sequence fills default preferences, upgrades and seeds the database, repairs invalid counter
 * reset crons, and drops obsolete preferences. It then starts the keep-alive service and the
 * traffic watcher, hands every stored cron task and every counter to the task scheduler, and logs
 * what exists. The self test runs before scheduling, so the counters reloaded for renewal
 * scheduling already carry any repaired cron.
 */
package com.telnelia.datalock.model.initializing;

import android.content.Context;
import android.text.TextUtils;

import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.crontasks.TaskScheduler;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;
import com.telnelia.datalock.model.entity.CronTask;
import com.telnelia.datalock.service.KeepAliveService;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.CronExpression;

public class Initializer {
    private static final String TAG = Initializer.class.getSimpleName();

    /**
     * The flag is set before initialization runs, so if initializeApp throws, later calls still
     * skip it for the rest of the process lifetime.
     */
    private static AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final Registry registry;

    /**
     * Concurrent callers race on compareAndSet: exactly one wins and runs the sequence on its own
     * thread. The others return at once, possibly before initialization has finished.
     */
    public static void initializeForFirstRun(Context appContext) {
        if (!checkIfInitializedAndMarkInitialized()) {
            Initializer initializer = new Initializer(appContext);
            initializer.initializeApp(appContext);
        }
    }


    private Initializer(Context applicationContext) {
        registry = Registry.getInstance(applicationContext);
    }

    private void initializeApp(Context appContext) {
        L.i(TAG, "Starting application initialization");

        //check default values
        registry.getPrefs().initDefaultValues();

        //check db schema and data
        new DbDataInitializer(registry).upgrade();

        //check consistency
        selfTest();

        //remove obsolete preferences
        registry.getPrefs().removeObsoletePreferences();

        //keepalive service
        KeepAliveService.start(appContext);

        //start traffic watcher
        registry.getTrafficWatcher().start();

        //schedule cron tasks to quartz
        scheduleCronTasks();

        //schedule counters renew
        scheduleCountersRenew();

        //print info
        List<Counter> existingCounters = registry.getCounterDal().loadAllCounters();
        L.i(TAG, String.format(Locale.US, "Existing Counters(%d): %s", existingCounters.size(), existingCounters));

        List<CronTask> existingCronTasks = registry.getCronTaskDal().loadAll();
        L.i(TAG, String.format(Locale.US, "Existing CronTasks(%d): %s", existingCronTasks.size(), existingCronTasks));


        L.i(TAG, "Initialization finished.");
    }


    /**
     * For each stored counter, an empty cron is accepted only for TOTAL_STATS, DEFAULT, DAY_PLAN
     * and NIGHT_PLAN. Any other cron must parse as a Quartz CronExpression and compute a next fire
     * time from now. On any exception, the counter's cron is replaced with the default for its
     * name and written back through an update.
     */
    private void selfTest() {
        L.i(TAG, "Running self test");
        List<Counter> counters = registry.getCounterDal().loadAllCounters();
        for (final Counter counter : counters) {
            String cron = counter.getResetCron();
            String counterName = counter.getName();
            try {
                // Name matching ignores case, so a counter named "default" with an empty cron is
                // skipped. A DAY_STATS counter with an empty cron is not skipped; it goes to the
                // parser, and any exception there resets it to EVERY_DAY.
                if (TextUtils.isEmpty(cron) && (CounterNames.TOTAL_STATS.equalsIgnoreCase(counterName) ||
                        CounterNames.DEFAULT.equalsIgnoreCase(counterName) ||
                        CounterNames.DAY_PLAN.equalsIgnoreCase(counterName) ||
                        CounterNames.NIGHT_PLAN.equalsIgnoreCase(counterName))) {
                    continue; //empty cron string is allowed for these counters
                }

                CronExpression cronExpression = new CronExpression(cron);
                cronExpression.getNextValidTimeAfter(new Date());

            } catch (Exception ex) {
                L.i(TAG, String.format(Locale.US, "Illegal value for cron '%s' in counter %s. Exception: %s",
                        cron, counterName, ex.getMessage()));
                // getDefaultCron throws for an unknown name, and because that happens inside the
                // catch block, the exception escapes selfTest and stops initialization.
                String defaultCron = getDefaultCron(counterName);
                L.i(TAG, String.format(Locale.US, "Restoring default cron '%s' for counter %s",
                        defaultCron, counterName));
                counter.setResetCron(defaultCron);
                registry.getCounterDal().doWritableOperation(new CounterDal.DaoOperation<Void>() {
                    @Override
                    public Void daoOperation(CounterDao dao) {
                        dao.update(counter);
                        return null;
                    }
                });
            }
        }
        L.i(TAG, "Running self test finished");
    }

    /**
     * Matches names ignoring case. It gives the same crons DbDataInitializer seeds for its four
     * counters, and EVERY_DAY for DAY_PLAN and NIGHT_PLAN as well.
     */
    private String getDefaultCron(String counterName) {
        String result;
        if (CounterNames.DAY_STATS.equalsIgnoreCase(counterName)) {
            result = CronExpressions.EVERY_DAY;
        } else if (CounterNames.MONTH_STATS.equalsIgnoreCase(counterName)) {
            result = CronExpressions.EVERY_MONTH;
        } else if (CounterNames.TOTAL_STATS.equalsIgnoreCase(counterName)) {
            result = CronExpressions.NEVER;
        } else if (CounterNames.DEFAULT.equalsIgnoreCase(counterName)) {
            result = CronExpressions.EVERY_DAY;
        } else if (CounterNames.DAY_PLAN.equalsIgnoreCase(counterName)) {
            result = CronExpressions.EVERY_DAY;
        } else if (CounterNames.NIGHT_PLAN.equalsIgnoreCase(counterName)) {
            result = CronExpressions.EVERY_DAY;
        } else {
            throw new RuntimeException("Illegal counter name: " + counterName);
        }
        return result;
    }

    private static boolean checkIfInitializedAndMarkInitialized() {
        // compareAndSet succeeds only when the flag was false, so only the first caller gets
        // false, meaning "not yet initialized"; every later call gets true.
        return !isInitialized.compareAndSet(false, true);
    }

    private void scheduleCronTasks() {
        TaskScheduler taskScheduler = registry.getTaskScheduler();

        List<CronTask> cronTasks = registry.getCronTaskDal().loadAll();
        for (CronTask cronTask : cronTasks) {
            taskScheduler.scheduleCronTask(cronTask);
        }

    }

    /**
     * Counters are reloaded here, after selfTest, so the scheduler receives any cron that the self
     * test repaired.
     */
    private void scheduleCountersRenew() {
        TaskScheduler taskScheduler = registry.getTaskScheduler();

        List<Counter> counters = registry.getCounterDal().loadAllCounters();
        for (Counter counter : counters) {
            taskScheduler.scheduleCounterRenew(counter);
        }
    }

}
