/*
 * Runs one background thread that keeps asking CounterManager to update traffic statistics,
 * waiting between passes on a ManualResetEvent. Phone data-activity and connection-state
 * callbacks, update() and startTrafficListener() signal that event to bring the next pass forward.
 * The next wait's length depends on the fast-update flag, whether background monitoring is on,
 * whether user counters got traffic, and how often the phone listener has fired. start() must be
 * called to launch the thread; the listener methods can then be called again as preferences
 * change.
 */
package com.telnelia.datalock.model.counter;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.ManualResetEvent;
import com.telnelia.datalock.model.preferences.Preferences;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TrafficWatcher {
    private static final String TAG = TrafficWatcher.class.getSimpleName();

    private final Context context;
    private final Preferences prefs;
    private final CounterManager counterManager;
    /**
     * Signalled by the listener callbacks and public methods, and reset by the worker after each
     * pass.
     */
    private final ManualResetEvent sync = new ManualResetEvent(false);
    private final AtomicBoolean fastUpdate = new AtomicBoolean(false);
    /**
     * Counts onDataActivity callbacks up to SYSTEM_DATA_LISTENER_VERIFY_TIMES. Until that count is
     * reached the listener is not relied on, and idle waits stay at SEC_12 at most.
     */
    private final AtomicInteger systemDataListenerVerified = new AtomicInteger(0);
    private final AtomicBoolean backgroundMonitoringEnabled = new AtomicBoolean(true);
    private final Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            workerThread();
        }
    });

    /**
     * One listener for the watcher's life: stopping unregisters the very listener that starting
     * registered.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataActivity(int direction) {
            if (systemDataListenerVerified.get() < SYSTEM_DATA_LISTENER_VERIFY_TIMES) {
                systemDataListenerVerified.incrementAndGet();
            }
            sync.set();
        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            sync.set();
        }
    };

    private static final int SEC = 1000;
    private static final int SEC_2_5 = 2500;
    private static final int SEC_12 = 12*SEC;
    private static final int MIN_20 = 20*60*SEC;
    private static final int SYSTEM_DATA_LISTENER_VERIFY_TIMES = 5;

    public TrafficWatcher(Context context, Preferences prefs, CounterManager counterManager) {
        this.context = context;
        this.prefs = prefs;
        this.counterManager = counterManager;
    }

    private void workerThread() {
        try {
            long lastDataActivity = 0;
            long timeOut = SEC_12;
            while (true) {
                sync.waitOne(timeOut);
                long current = System.currentTimeMillis();
                // keep at least SEC_2_5 between two consecutive updates
                if (lastDataActivity > (current - SEC_2_5) && lastDataActivity <= current) {
                    // Example: if the last pass ended 1000 ms ago, the thread sleeps 2500 + last -
                    // now = 1500 ms. The second bound skips the sleep when the clock has moved
                    // backwards.
                    long updateIn = SEC_2_5 + lastDataActivity - current;
                    Thread.sleep(updateIn);
                }
                final boolean userCounterChanged = updateStatistics();
                if (fastUpdate.get()) {
                    timeOut = SEC_2_5;
                } else if (!backgroundMonitoringEnabled.get()) {
                    timeOut = MIN_20;
                } else if (userCounterChanged) {
                    timeOut = SEC_2_5;
                } else if (systemDataListenerVerified.get() >= SYSTEM_DATA_LISTENER_VERIFY_TIMES) {
                    if (timeOut < SEC_12) {
                        timeOut += SEC;
                    } else {
                        timeOut = MIN_20;
                    }
                } else {
                    // Without a verified listener, idle waits grow by a second but are capped at
                    // SEC_12, so regular polling continues.
                    timeOut = timeOut + SEC;
                    if (timeOut > SEC_12) {
                        timeOut = SEC_12;
                    }
                }

                sync.reset();
                lastDataActivity = System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            L.e(TAG, "Unexpected InterruptedException", e);
        }
    }

    // returns userCounterChanged flag
    private boolean updateStatistics() {
        boolean result;
        try {
            result = counterManager.executeUpdateStatistics();
        } catch (RuntimeException ex) {
            L.e(TAG, "Unexpected RuntimeException in counterManager.executeUpdateStatistics", ex);
            // A failed pass is treated as new traffic, so the next wait is short and the update is
            // retried soon, unless fast update is off and monitoring is disabled.
            result = true;
        }

        return result;
    }

    public void start() {
        // Prevents repeated calls from starting the thread twice; as a daemon thread it does not
        // keep the process alive.
        if(!worker.isAlive()) {
            worker.setDaemon(true);
            worker.start();
        }
        startTrafficListener();
    }

    public void startTrafficListener() {
        if(!prefs.isBackgroundRealtimeMonitoringEnabled()) {
            stopTrafficListener();
        } else {
            // Verification starts again from zero each time the listener is registered.
            systemDataListenerVerified.set(0);
            backgroundMonitoringEnabled.set(true);
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_DATA_ACTIVITY |
                                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                );
            } catch (Exception e) {
                L.e(TAG, "Unexpected exception when trying to start TelephonyManager listener", e);
            }
            // Wakes the worker so that a pass runs at once rather than after the current timeout.
            sync.set();
        }
    }

    public void stopTrafficListener() {
        backgroundMonitoringEnabled.set(false);
        systemDataListenerVerified.set(0);
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            L.e(TAG, "Unexpected exception when trying to stop TelephonyManager listener", e);
        }
    }

    public void setFastUpdate(boolean enabled) {
        fastUpdate.set(enabled);
    }

    public void update() {
        sync.set();
    }
}
