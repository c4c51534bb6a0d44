/*
 * Posts the app's status-bar notifications: one-shot alerts for mobile data being turned off or
 * on, for a plan renewal and for a plan limit being reached, plus one ongoing status notification
 * that describes a usage counter. Each alert is built fresh by createNotification, while the
 * ongoing notification reuses a single builder created in the constructor. updateAppNotification
 * picks a counter from CounterDal, derives a title, text and icon from it and posts them under a
 * fixed id, which hideAppNotification cancels. Tapping any of these notifications opens the app's
 * launcher activity.
 */
package com.telnelia.datalock.inventory.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.inventory.BytesFormat;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.mobiledata.MobileDataFacade;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;
import com.telnelia.datalock.model.preferences.Preferences;

import java.util.Map;

public final class NotificationsManager {
    private static final String TAG = NotificationsManager.class.getSimpleName();

    /**
     * Each kind of notification has its own id, so posting again under the same id replaces the
     * previous notification of that kind, while different kinds can be shown side by side.
     */
    private static final int NOTIFICATION_TURN_OFF_ID = 1;
    private static final int NOTIFICATION_TURN_ON_ID = 2;
    private static final int NOTIFICATION_APP = 3;
    private static final int NOTIFICATION_PLAN_RENEWED_ID = 4;
    private static final int NOTIFICATION_PLAN_LIMIT_REACHED = 5;

    private final Context context;
    private final Preferences prefs;
    private final CounterDal counterDal;
    private MobileDataFacade mobileDataFacade;

    /**
     * Shared by every status update, which overwrites only the title, text and icon;
     * setOnlyAlertOnce keeps repeated updates silent after the first alert. Being ongoing and not
     * auto-cancelled, it stays when swiped or tapped.
     */
    private final NotificationCompat.Builder appNotificationBuilder;

    public NotificationsManager(final Context context, final Preferences preferences, final CounterDal counterDal, MobileDataFacade mobileDataFacade) {
        this.context = context;
        this.prefs = preferences;
        this.counterDal = counterDal;
        this.mobileDataFacade = mobileDataFacade;
        appNotificationBuilder = new NotificationCompat.Builder(context)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(getPendingIntentToLaunchActivity(context));
    }

    public void notifyDataDisabled(String message){
        Notification n = createDataDisabledNotification(message);
        sendNotification(n, NOTIFICATION_TURN_OFF_ID);
    }

    public void notifyDataEnabled(String message){
        Notification n = createDataEnabledNotification(message);
        sendNotification(n, NOTIFICATION_TURN_ON_ID);
    }

    public void notifyPlanRenewed(String message){
        Notification n = createPlanRenewedNotification(message);
        sendNotification(n, NOTIFICATION_PLAN_RENEWED_ID);
    }

    /**
     * The message is passed as the ticker and title, with no body text.
     */
    public void notifyPlanLimitReached() {
        String message = context.getString(R.string.notification_plan_limit_reached);
        Notification n = createNotification(message, null);
        sendNotification(n, NOTIFICATION_PLAN_LIMIT_REACHED);
    }

    /**
     * Does nothing when the preference is off; an already shown notification stays until
     * hideAppNotification cancels it.
     */
    public void updateAppNotification() {
        if (prefs.isAppNotificationEnabled()) {
            final Map<String, Counter> counters = counterDal.loadUserCounters();

            final long now = System.currentTimeMillis();
            Counter activeCounter = null;
            // Among counters that are active now and have a limit, keeps the one with the fewest
            // bytes left; a counter with 200 MB left loses to one with 50 MB left. The comparison
            // is strict, so on a tie the counter met first in the map's iteration order wins.
            for (Counter counter : counters.values()) {
                if (counter.isActive(now) && counter.isLimitEnabled()) {
                    if (activeCounter == null) {
                        activeCounter = counter;
                    } else if (counter.getBytesRemain() < activeCounter.getBytesRemain()) {
                        // choose the counter with the fewest bytes remaining
                        activeCounter = counter;
                    }
                }
            }

            // With no active limited counter, falls back by priority: the day plan if active, else
            // the night plan if active, else the default counter, whether or not that one has a
            // limit.
            if (activeCounter == null) {
                final Counter defaultCounter = counters.get(CounterNames.DEFAULT);
                final Counter dayCounter = counters.get(CounterNames.DAY_PLAN);
                final Counter nightCounter = counters.get(CounterNames.NIGHT_PLAN);

                if (dayCounter != null && dayCounter.isActive(now)) {
                    activeCounter = dayCounter;
                } else if (nightCounter != null && nightCounter.isActive(now)) {
                    activeCounter = nightCounter;
                } else {
                    activeCounter = defaultCounter;
                }
            }

            updateAppNotification(activeCounter);
        }
    }

    private void updateAppNotification(final Counter activeCounter) {
        String title;
        // The default counter shows the bare app name; any other counter gets its display name
        // appended after a dash.
        if (activeCounter.getName().equals(CounterNames.DEFAULT)) {
            title = context.getString(R.string.app_name);
        } else {
            title = context.getString(R.string.app_name) + " - " + CounterNames.getCounterDisplayName(context, activeCounter.getName());
        }

        String text;
        int percentageUsed = activeCounter.getPercentageUsed();
        // With a limit, the text carries the percentage and the usage against the limit; without
        // one, it shows only the counted total.
        if (activeCounter.isLimitEnabled()) {
            String formattedUsage = BytesFormat.formatUsage(context, activeCounter.getTotalBytesCounted(), activeCounter.getBytesLimit());
            text = Util.getString(context, R.string.notification_status_text, percentageUsed, formattedUsage);
        } else {
            String formattedUsage = BytesFormat.formatGeneric(context, activeCounter.getTotalBytesCounted());
            text = Util.getString(context, R.string.notification_app_status_text_nolimit, formattedUsage);
        }

        int icon;
        // The icon set follows the mobile data state, and the icon level drops in 25% bands as
        // usage rises: 80% used with data on falls into the >= 75 band and gives ic_stat_on_1, and
        // 100% or more gives the _0 icon.
        if (mobileDataFacade.isDataEnabled()) {
            if (percentageUsed >= 100) {
                icon = R.drawable.ic_stat_on_0;
            } else if (percentageUsed >= 75) {
                icon = R.drawable.ic_stat_on_1;
            } else if (percentageUsed >= 50) {
                icon = R.drawable.ic_stat_on_2;
            } else if (percentageUsed >= 25) {
                icon = R.drawable.ic_stat_on_3;
            } else {
                icon = R.drawable.ic_stat_on_4;
            }
        } else {
            if (percentageUsed >= 100) {
                icon = R.drawable.ic_stat_off_0;
            } else if (percentageUsed >= 75) {
                icon = R.drawable.ic_stat_off_1;
            } else if (percentageUsed >= 50) {
                icon = R.drawable.ic_stat_off_2;
            } else if (percentageUsed >= 25) {
                icon = R.drawable.ic_stat_off_3;
            } else {
                icon = R.drawable.ic_stat_off_4;
            }
        }

        Notification n = createAppNotification(title, text, icon);
        sendNotification(n, NOTIFICATION_APP);
    }

    /**
     * Cancels only the ongoing status notification; alerts posted under other ids stay.
     */
    public void hideAppNotification() {
        getNotificationManager().cancel(NOTIFICATION_APP);
    }

    private Notification createAppNotification(String title, String text, int icon) {
        return appNotificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .build();
    }

    private void sendNotification(final Notification n, final int notificationId) {
        getNotificationManager().notify(notificationId, n);
    }

    private Notification createDataDisabledNotification(String message) {
        String title = context.getString(R.string.notification_data_disabled_title);
        return createNotification(title, message);
    }

    private Notification createDataEnabledNotification(String message) {
        String title = context.getString(R.string.notification_data_enabled_title);
        return createNotification(title, message);
    }

    private Notification createPlanRenewedNotification(String message) {
        String title = context.getString(R.string.notification_renew_title);
        return createNotification(title, message);
    }

    /**
     * A new builder per alert; tickerText serves as both ticker and title, and auto-cancel removes
     * the alert once it is tapped.
     */
    private Notification createNotification(String tickerText, String message) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_statusbar)
                .setTicker(tickerText)
                .setContentTitle(tickerText)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(getPendingIntentToLaunchActivity(context))
                .build();
    }

    /**
     * Wraps the launch intent of this app's own package. Because the request code and intent are
     * the same on every call, all notifications share one PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes its extras instead of creating another.
     */
    private PendingIntent getPendingIntentToLaunchActivity(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Looked up from the context on every call rather than cached.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


}
