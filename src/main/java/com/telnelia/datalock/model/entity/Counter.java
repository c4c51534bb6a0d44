/*
 * Tracks mobile data usage against a byte limit. Raw per-interface byte totals from the system are
 * fed to updateCounterWithNewSystemValue. That method turns growth since the last reading into
 * counted bytes kept in StatsMap, counting them only while the optional daily window checked by
 * isActive is open. The limit check keeps a small reserve below bytesLimit. The reset cron
 * together with lastRenewDate yields the next renew time, and reset clears counted bytes and
 * restarts lastRenewDate. Most setters report whether the value actually changed.
 */
package com.telnelia.datalock.model.entity;

import android.text.TextUtils;

import com.telnelia.datalock.DataLockApplication;
import com.telnelia.datalock.inventory.BytesUnit;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.inventory.errorreport.AssertException;
import com.telnelia.datalock.inventory.systemstatistic.InterfaceStatistic;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Counter implements Serializable {

    private static final String TAG = Counter.class.getSimpleName();

    // If user sets the limit to 100mb, we will disable data at 98mb by default.
    private static final int MAX_LIMIT_RESERVE_BYTES = 2 * BytesUnit.MB.bytes();

    private Long id;
    private String name;
    private long bytesLimit;
    private long lastRenewDate;
    private String resetCron;
    private StatsMap stats;

    /**
     * Bytes held back below bytesLimit; recomputed only through setBytesLimit.
     */
    private long limitReserve;
    private boolean disableDataOnLimit;
    private boolean disableDataOnRenew;
    private boolean enableDataOnRenew;
    private boolean dataDisabledNotification;

    /**
     * Daily active window in local time; when any of these four is null the counter counts at all
     * times.
     */
    private Integer activateAtHour;
    private Integer activateAtMinute;
    private Integer deactivateAtHour;
    private Integer deactivateAtMinute;

    /**
     * Leaves stats unset, so setStats has to be called before any method that reads stats.
     */
    public Counter() {
    }

    public Counter(String name, long bytesLimit, String resetCron) {
        this.name = name;
        this.resetCron = resetCron;
        setBytesLimit(bytesLimit); // also updates limit reserve.
        stats = new StatsMap();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTotalBytesCounted() {
        return stats.getTotalBytesCounted();
    }

    public double getMegaBytesCounted() {
        return ((double)stats.getTotalBytesCounted()) / 1024 / 1024;
    }

    /**
     * Truncates toward zero and can exceed 100 once usage passes the limit, e.g. 1,500 bytes of a
     * 1,000 byte limit gives 150; 0 when no limit is set.
     */
    public int getPercentageUsed() {
        return (this.bytesLimit > 0)
                ? (int) ((double) getTotalBytesCounted() / (double) this.bytesLimit * 100d)
                : 0;
    }

    public long getBytesLimit() {
        return bytesLimit;
    }

    public boolean isLimitEnabled() {
        return this.bytesLimit > 0;
    }

    /**
     * @return true if value was changed, otherwise false.
     */
    public boolean setBytesLimit(long bytesLimit) {
        // The reserve is refreshed only on a real change; setting the same limit again leaves it
        // as is.
        if (this.bytesLimit != bytesLimit) {
            this.bytesLimit = bytesLimit;
            updateLimitReserve();
            return true;
        }
        return false;
    }

    public double getMegaBytesLimit() {
        return ((double)this.bytesLimit) / 1024 / 1024;
    }

    /**
     * Never negative: 0 when no limit is set or when counted bytes have reached the limit.
     */
    public long getBytesRemain() {
        long result = 0;

        if (this.bytesLimit > 0) {
            long bytesTotal = getTotalBytesCounted();
            if (this.bytesLimit > bytesTotal) {
                result = this.bytesLimit - bytesTotal;
            }
        }

        return result;
    }

    public long getLastRenewDate() {
        return lastRenewDate;
    }

    /**
     * @return true if value was changed, otherwise false.
     */
    public boolean setLastRenewDate(long lastRenewDate) {
        if (this.lastRenewDate != lastRenewDate) {
            this.lastRenewDate = lastRenewDate;
            return true;
        }

        return false;
    }

    public String getResetCron() {
        return resetCron;
    }

    /**
     * @return true if value was changed, otherwise false.
     */
    public boolean setResetCron(String resetCron) {
        // TextUtils.equals treats two nulls as equal, so null to null reports no change.
        if (!TextUtils.equals(this.resetCron, resetCron)) {
            this.resetCron = resetCron;
            return true;
        }
        return false;
    }

    public StatsMap getStats() {
        return stats;
    }

    public void setStats(StatsMap stats) {
        this.stats = stats;
    }

    /**
     * Only Counter can create instances; the public fields are mutated while per-interface results
     * are merged.
     */
    public static class UpdateStatsResult {
        public boolean stateChanged;
        /**
         * Bytes newly counted by the update; non-zero only if {@link #stateChanged} is true.
         */
        public long bytesDelta;

        private UpdateStatsResult(boolean stateChanged, long bytesDelta) {
            this.stateChanged = stateChanged;
            this.bytesDelta = bytesDelta;
        }
    }

    /**
     * stateChanged is true when any interface moved its baseline or counted bytes, and bytesDelta
     * is the sum over all interfaces.
     */
    public UpdateStatsResult updateCounterWithNewSystemValue(List<InterfaceStatistic> interfaceStats, long currentTime) {
        UpdateStatsResult result = new UpdateStatsResult(false, 0);

        // On the first reading the system totals become the baseline, nothing is counted,
        // bytesDelta stays 0 and lastRenewDate restarts.
        if (isStatsEmpty()) {
            //
            // We just received the Counter Statistic for the first time.
            // So set all system statistic to be the initial baseline and restart the lastRenewDate value.
            //
            initWithNewSystemValue(interfaceStats);
            result.stateChanged = true;
            return result;
        }

        // Evaluated once, so every interface in this call is judged against the same active state.
        boolean isActive = isActive(currentTime);

        for (InterfaceStatistic istat : interfaceStats) {

            UpdateStatsResult intermediateResult = updateWithNewSystemValue(istat, isActive);

            result.stateChanged |= intermediateResult.stateChanged;
            result.bytesDelta += intermediateResult.bytesDelta;

        }

        return result;
    }

    /**
     * lastRenewDate becomes now, or 0 when stats are empty, which findNextRenewDate then treats as
     * never set.
     */
    public void reset() {
        stats.resetBytesCounted();
        resetLastRenewDate();
    }

    public boolean isActiveAndLimitExceeded(long currentTime) {
        return isDisableDataOnLimit() && isActive(currentTime) && isLimitExceeded();
    }

    /**
     * Trips before the nominal limit, e.g. with a 10,000,000 byte limit the reserve is 200,000, so
     * it is exceeded once more than 9,800,000 bytes are counted.
     */
    public boolean isLimitExceeded() {
        return isLimitEnabled() && stats.getTotalBytesCounted() > (this.bytesLimit - limitReserve);
    }

    public boolean isStatsEmpty() {
        return stats.isEmpty();
    }

    public boolean isRenewCronConfigured() {
        return !TextUtils.isEmpty(resetCron);
    }

    /**
     * @return Returns the next renew date based on the last renew date
     * and a cron expression or `null` if date could not be determined.
     */
    public static Date findNextRenewDate(long lastRenewDate, String renewCron) {
        final Date result;

        if (Util.isEmpty(renewCron)) {
            result = null;

        } else {

            // Rewrites each ' 00' field to ' 0' before parsing, e.g. '0 00 1 * ?' becomes '0 0 1 *
            // ?'; a leading '00' has no space before it and stays.
            if (renewCron.contains("00")) {
                L.w(TAG, "Fixing '00' in reset-cron");
                renewCron = renewCron.replace(" 00", " 0");
            }

            final long now = System.currentTimeMillis();
            final long normalizedLastRenewDate;

            // A zero or future last renew date is replaced by now, so the next date is then
            // computed from the current time.
            if (lastRenewDate == 0) {
                // First renew date never initialized.
                normalizedLastRenewDate = now;

            } else if (lastRenewDate > now) {
                L.w(TAG, String.format("Last renew date is greater than now; lastRenewDate: %d, now: %d", lastRenewDate, now));
                normalizedLastRenewDate = now;

            } else {
                normalizedLastRenewDate = lastRenewDate;
            }

            result = CronExpressions.getNextValidTimeAfter(new Date(normalizedLastRenewDate), renewCron);
            // A null result is reported through AppAssert but is still returned to the caller.
            if (result == null) {
                AppAssert.fail(DataLockApplication.getContext(), String.format("Could not found the next renew date for; renewCron: %s, lastRenewDate: %d", renewCron, lastRenewDate));
            }
        }

        return result;
    }

    /**
     * @return Returns the next renew date based on the last renew date
     * and a cron expression or `null` if date could not be determined.
     */
    public Date findNextRenewDate() {
        return findNextRenewDate(lastRenewDate, resetCron);
    }

    public boolean isDisableDataOnLimit() {
        return disableDataOnLimit;
    }

    public void setDisableDataOnLimit(boolean disableDataOnLimit) {
        this.disableDataOnLimit = disableDataOnLimit;
    }

    public boolean isDisableDataOnRenew() {
        return disableDataOnRenew;
    }

    public void setDisableDataOnRenew(boolean disableDataOnRenew) {
        this.disableDataOnRenew = disableDataOnRenew;
    }

    public boolean isEnableDataOnRenew() {
        return enableDataOnRenew;
    }

    public void setEnableDataOnRenew(boolean enableDataOnRenew) {
        this.enableDataOnRenew = enableDataOnRenew;
    }

    public boolean isDataDisabledNotification() {
        return dataDisabledNotification;
    }

    public void setDataDisabledNotification(boolean dataDisabledNotification) {
        this.dataDisabledNotification = dataDisabledNotification;
    }

    public Integer getActivateAtHour() {
        return activateAtHour;
    }

    public void setActivateAtHour(Integer activateAtHour) {
        this.activateAtHour = activateAtHour;
    }

    public Integer getActivateAtMinute() {
        return activateAtMinute;
    }

    public void setActivateAtMinute(Integer activateAtMinute) {
        this.activateAtMinute = activateAtMinute;
    }

    public Integer getDeactivateAtHour() {
        return deactivateAtHour;
    }

    public void setDeactivateAtHour(Integer deactivateAtHour) {
        this.deactivateAtHour = deactivateAtHour;
    }

    public Integer getDeactivateAtMinute() {
        return deactivateAtMinute;
    }

    public void setDeactivateAtMinute(Integer deactivateAtMinute) {
        this.deactivateAtMinute = deactivateAtMinute;
    }

    public boolean isActive(long currentTime) {

        //counter is always active
        if (activateAtHour == null || activateAtMinute == null || deactivateAtHour == null || deactivateAtMinute == null) {
            return true;
        }

        final Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.US);

        cal.setTimeInMillis(currentTime);

        final int pickedHour = cal.get(Calendar.HOUR_OF_DAY);
        final int pickedMin = cal.get(Calendar.MINUTE);

        final int hoursToMinutes = 60;
        final int hourInMinutes = pickedHour * hoursToMinutes;
        final int pickedTime = hourInMinutes + pickedMin;
        final int midnight = 1440; // minutes in a day
        final int pickedActivate = activateAtMinute + (activateAtHour * hoursToMinutes);
        int pickedDeactivate = deactivateAtMinute + (deactivateAtHour * hoursToMinutes);

        // Times are minutes since midnight, checked against the window [activate, deactivate), and
        // a window that ends before it starts wraps past midnight. For 22:00 to 06:00, activate is
        // 1320 and deactivate 360 becomes 1800. At 02:00 the time 120 is below 1320, becomes 1560
        // and is active; at 12:00 it becomes 2160 and is inactive.
        if (pickedDeactivate < pickedActivate) {
            pickedDeactivate += midnight;
        }

        int currentTimePlusMidnight = 0;
        if (pickedTime < pickedActivate) {
            currentTimePlusMidnight = pickedTime + midnight;
        }

        if (currentTimePlusMidnight > 0) {
            return currentTimePlusMidnight >= pickedActivate && currentTimePlusMidnight < pickedDeactivate;
        }

        // Equal activate and deactivate times give an empty window, so the counter is then never
        // active.
        return pickedTime >= pickedActivate && pickedTime < pickedDeactivate;

    }
    /**
     * @return whether the state changed and how many bytes were counted.
     */
    private UpdateStatsResult updateWithNewSystemValue(InterfaceStatistic interfaceStat, boolean isActive) {
        UpdateStatsResult result = null;

        long bytesNewSystemValue = interfaceStat.getBytesTotal();

        Stat stat = stats.getStat(interfaceStat.getInterfaceName());

        // Zero leaves the baseline untouched, so the next non-zero reading is compared with the
        // last non-zero one.
        final boolean isDeviceDisconnectedState = bytesNewSystemValue == 0;
        if (isDeviceDisconnectedState) {
            // A zero value means there is no value or the device is not connected to the network at the moment.
            result = new UpdateStatsResult(false, 0);

        } else {

            // The first non-zero reading only becomes the baseline; stateChanged is true so the
            // new baseline gets saved, but nothing is counted.
            boolean firstReceivedSystemValue = (stat.getBytesLastSystemValue() == 0
                    && bytesNewSystemValue > 0);
            if (firstReceivedSystemValue) {
                // If there is no value received yet, just use the incoming value
                // as a new set point to calculate the difference from.
                stat.setBytesLastSystemValue(bytesNewSystemValue);
                result = new UpdateStatsResult(true, 0);

            } else {

                // E.g. a drop from 9,000 to 1,200 counts the full 1,200.
                final boolean systemCounterUnexpectedlyChanged = (bytesNewSystemValue < stat.getBytesLastSystemValue()
                        && bytesNewSystemValue > 0
                        && stat.getBytesLastSystemValue() > 0);
                if (systemCounterUnexpectedlyChanged) {
                    // The system counter went down, e.g. after a reset.
                    // The new value is treated as the difference between the current and the last.
                    long delta = bytesNewSystemValue;
                    // The baseline moves even when inactive, so traffic seen outside the active
                    // window is dropped for good, not counted later.
                    stat.setBytesLastSystemValue(bytesNewSystemValue);

                    if (isActive) {
                        stat.incBytesCounted(delta);
                        result = new UpdateStatsResult(true, delta);

                    } else {
                        result = new UpdateStatsResult(true, 0);
                    }

                } else {

                    final boolean noTrafficChanges = (bytesNewSystemValue == stat.getBytesLastSystemValue());
                    if (noTrafficChanges) {
                        // Nothing changed -- skip the operation.
                        result = new UpdateStatsResult(false, 0);

                    } else {
                        final boolean trafficChangesDetected = (bytesNewSystemValue > stat.getBytesLastSystemValue());
                        if (trafficChangesDetected) {
                            // E.g. baseline 5,000 and reading 7,500 count 2,500 while active and
                            // move the baseline to 7,500.
                            long delta = bytesNewSystemValue - stat.getBytesLastSystemValue();
                            stat.setBytesLastSystemValue(bytesNewSystemValue);

                            if (isActive) {
                                stat.incBytesCounted(delta);
                                result = new UpdateStatsResult(true, delta);

                            } else {
                                result = new UpdateStatsResult(true, 0);
                            }

                        } else {

                            // Never expected: the new value is below the last one but not positive.
                            // Stats are undefined -- skip the operation (incorrect data).
                            AppAssert.fail(new AssertException(String.format(Locale.US, "Unexpected state; stat: %s, new-stat: %s", stat, interfaceStat)));
                            result = new UpdateStatsResult(false, 0);
                        }
                    }
                }
            }
        }

        return result;
    }

    private void initWithNewSystemValue(List<InterfaceStatistic> interfaceStats) {
        stats.resetTo(interfaceStats);
        resetLastRenewDate();
    }

    private void resetLastRenewDate() {
        this.lastRenewDate = stats.isEmpty()
                ? 0
                : System.currentTimeMillis();
    }

    private void updateLimitReserve() {
        // 2% of the limit, truncated to whole bytes and capped at MAX_LIMIT_RESERVE_BYTES, e.g. a
        // 10,000,000 byte limit gives 200,000; a zero limit gives zero.
        limitReserve = (long) (this.bytesLimit * 0.02);
        if (limitReserve > MAX_LIMIT_RESERVE_BYTES) {
            limitReserve = MAX_LIMIT_RESERVE_BYTES;
        }
    }

    @Override
    public String toString() {
        return "Counter{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", bytesLimit=" + bytesLimit +
                ", lastRenewDate=" + lastRenewDate +
                ", resetCron='" + resetCron + '\'' +
                '}';
    }
}
