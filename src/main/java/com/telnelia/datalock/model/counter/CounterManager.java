/*
 * Keeps data-usage counters in step with the system's per-interface traffic statistics and applies
 * their rules for switching mobile data on and off. executeUpdateStatistics reads the statistics
 * and keeps only the interfaces chosen in InterfacesPreferences. It updates every stored counter
 * inside one writable DAL operation, then checks active user counters for exceeded limits and may
 * switch data off. Finally it refreshes the app notification and broadcasts the results. The renew
 * methods reset a counter through the DAL and broadcast COUNTERS_UPDATED, and each data state
 * change they cause is followed by a DATA_STATE_CHANGED broadcast.
 */
package com.telnelia.datalock.model.counter;

import android.content.Context;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.mobiledata.MobileDataFacade;
import com.telnelia.datalock.inventory.notifications.NotificationsManager;
import com.telnelia.datalock.inventory.systemstatistic.InterfaceNamesUtil;
import com.telnelia.datalock.inventory.systemstatistic.InterfaceStatistic;
import com.telnelia.datalock.inventory.systemstatistic.SystemTrafficStatisticsReader;
import com.telnelia.datalock.model.LocalBroadcasts;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;
import com.telnelia.datalock.model.preferences.InterfacesPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CounterManager {
    private static final String TAG = CounterManager.class.getSimpleName();

    private final Context context;
    private final MobileDataFacade mobileDataFacade;
    private final CounterDal counterDal;
    private final NotificationsManager notificationsManager;
    private final InterfacesPreferences interfacesPreferences;

    private final SystemTrafficStatisticsReader systemTrafficStatisticsReader;

    public CounterManager(Context context,
                          MobileDataFacade mobileDataFacade,
                          CounterDal counterDal,
                          NotificationsManager notificationsManager,
                          InterfacesPreferences interfacesPreferences) {
        this.context = context;
        this.mobileDataFacade = mobileDataFacade;
        this.counterDal = counterDal;
        this.notificationsManager = notificationsManager;
        this.interfacesPreferences = interfacesPreferences;

        systemTrafficStatisticsReader = new SystemTrafficStatisticsReader();
    }

    /**
     * Renews the counter at its scheduled renewal time and applies its data on/off settings
     * @param counter counter
     */
    public void executeScheduledRenew(Counter counter) {
        // Enabling runs before disabling, so a counter with both flags set ends with data switched
        // off when toggling works.
        doCounterRenew(counter);
        doEnableDataOnRenew(counter);
        doDisableDataOnRenew(counter);
        // Only user counters refresh the app notification after a scheduled renew.
        if(CounterNames.isUserCounter(counter.getName())) {
            notificationsManager.updateAppNotification();
        }
    }

    /**
     * Renew default user counter
     */
    public void executeDefaultCounterRenew() {
        // Unlike the scheduled renew, this changes no data state and no notification.
        Counter counter = counterDal.loadByName(CounterNames.DEFAULT);
        doCounterRenew(counter);
    }

    /**
     * Read system statistic and update all counters with it
     * @return true if any user counter received new traffic
     */
    public boolean executeUpdateStatistics() {
        List<InterfaceStatistic> statisticAll = systemTrafficStatisticsReader.readStatistic();
        final long nowTime = System.currentTimeMillis();

        // Counters see only the selected interfaces, while the traffic broadcast at the end sums
        // every interface that was read.
        final List<InterfaceStatistic> statistic3g = extract3gStatistic(statisticAll);

        // Counters are written before the broadcast and before the user counters are reloaded, so
        // both see the new values.
        boolean userCountersHaveTraffic = daoUpdateStatistics(statistic3g, nowTime);

        LocalBroadcasts.sendCountersUpdated(context);

        Map<String, Counter> userCounters = counterDal.loadUserCounters();
        for (Counter counter : userCounters.values()) {
            // A counter over its limit is handled on every update pass while it stays active, not
            // only on the pass that crosses the limit.
            if (counter.isActive(nowTime) && counter.isLimitExceeded()) {
                boolean dataStateChanged = doDisableDataOnLimit(counter);
                // A false result means data toggling is unsupported, disabling on limit is off, or
                // the facade reported no change. In those cases only the plan-limit notification
                // is shown, and only if the counter asks for notifications.
                if (!dataStateChanged) {
                    if (counter.isDataDisabledNotification()) {
                        notificationsManager.notifyPlanLimitReached();
                    }
                }
            }
        }

        notificationsManager.updateAppNotification();

        broadcastTrafficUpdate(statisticAll, nowTime);

        return userCountersHaveTraffic;
    }

    private void doCounterRenew(Counter counter) {
        counterDal.renew(counter);

        LocalBroadcasts.sendCountersUpdated(context);

        L.i(TAG, String.format(Locale.US, "Counter renewed: '[%s] %s'", counter.getId(), counter.getName()));
    }

    /**
     * Returns false without calling the facade when toggling is unsupported or the counter does
     * not disable data on limit. Otherwise it returns the facade's result, and only a true result
     * leads to the notification and the broadcast.
     */
    private boolean doDisableDataOnLimit(Counter counter) {
        boolean dataStateChanged = false;
        if(!mobileDataFacade.isDataToggleSupported()) {
            return false;
        }
        if(!counter.isDisableDataOnLimit()) {
            return false;
        }
        dataStateChanged = mobileDataFacade.setDataEnabled(false);
        if (dataStateChanged) {
            if (counter.isDataDisabledNotification()) {
                String notificationText = context.getString(R.string.notification_limit_reached_text);
                notificationsManager.notifyDataDisabled(notificationText);
            }
            LocalBroadcasts.sendDataStateChanged(context, false);
        }
        return dataStateChanged;
    }

    private void broadcastTrafficUpdate(List<InterfaceStatistic> totalStatistic, long time) {
        // Example: two interfaces with 1000 and 500 bytes in total give a broadcast total of 1500.
        long total = 0;
        for (InterfaceStatistic stat : totalStatistic) {
            total += stat.getBytesTotal();
        }
        LocalBroadcasts.sendTrafficTotalUpdated(context, total, time);
    }

    private void doEnableDataOnRenew(Counter counter) {
        boolean dataStateChanged = false;
        if (counter.isEnableDataOnRenew() && mobileDataFacade.isDataToggleSupported()) {
            dataStateChanged = mobileDataFacade.setDataEnabled(true);

            L.i(TAG, String.format(Locale.US, "Data Enabled on Plan renew; dataStateChanged=%s",
                            dataStateChanged));

            if (dataStateChanged) {
                LocalBroadcasts.sendDataStateChanged(context, true);
            }
        }
    }

    private void doDisableDataOnRenew(Counter counter) {
        boolean dataStateChanged = false;

        if (counter.isDisableDataOnRenew() && mobileDataFacade.isDataToggleSupported()) {
            dataStateChanged = mobileDataFacade.setDataEnabled(false);

            L.i(TAG, String.format(Locale.US, "Data Disabled on Plan renew; dataStateChanged=%s",
                            dataStateChanged));

            if (dataStateChanged) {
                LocalBroadcasts.sendDataStateChanged(context, false);
            }
        }
    }

    /**
     * Returns true when at least one user counter gained bytes in this pass. The AtomicBoolean
     * serves as a holder the anonymous class can write to.
     */
    private boolean daoUpdateStatistics(final List<InterfaceStatistic> stats,
                                     final long statsTime) {

        final AtomicBoolean userCountersHaveTraffic = new AtomicBoolean();

        daoUpdateCounters(new UpdateCounterDaoOperation() {
            @Override
            public void call(CounterDao dao, Counter counter) {
                Counter.UpdateStatsResult result = counter.updateCounterWithNewSystemValue(
                        stats, statsTime);

                if (CounterNames.isUserCounter(counter.getName())) {
                    if (result.bytesDelta > 0) {
                        userCountersHaveTraffic.set(true);
                    }
                }

                // Counters whose update reports no state change are not written back.
                if (result.stateChanged) {
                    dao.update(counter);
                    dao.updateStats(counter);
                }
            }
        });

        return userCountersHaveTraffic.get();
    }

    /**
     * A statistic that matches several selected names is added once per match. An empty selection
     * yields an empty list, so no counter receives traffic.
     */
    private List<InterfaceStatistic> extract3gStatistic(List<InterfaceStatistic> allStats) {
        List<InterfaceStatistic> stats3g = new ArrayList<>();
        // Extract 3g interface names list
        List<String> selectedInterfaces = interfacesPreferences.getSelectedInterfaces();
        // compare to selected interface names list and extract data
        for (InterfaceStatistic stat : allStats) {
            for (String shortName : selectedInterfaces) {
                if (InterfaceNamesUtil.compare(shortName, stat.getInterfaceName())) {
                    stats3g.add(stat);
                }
            }
        }
        return stats3g;
    }

    /**
     * Loads every counter, user or not, inside the single writable operation the DAL provides, and
     * passes the same dao to each call.
     */
    private void daoUpdateCounters(final UpdateCounterDaoOperation operation) {
        counterDal.doWritableOperation(new CounterDal.DaoOperation<Void>() {
            @Override
            public Void daoOperation(CounterDao dao) {
                List<Counter> counters = dao.loadAll();
                for (Counter counter : counters) {
                    operation.call(dao, counter);
                }
                return null;
            }
        });
    }

    private interface UpdateCounterDaoOperation {
        void call(CounterDao dao, Counter counter);
    }
}
