/*
 * Carries out the work behind fired alarms. Each public entry point loads a counter or cron task
 * by id, performs its job, then asks TaskScheduler to arm the next one-shot alarm, so a task keeps
 * recurring only while this chain succeeds. Cron tasks are dispatched on their action. They either
 * switch mobile data on or off through MobileDataFacade or renew the default counter, followed by
 * an optional user notification, a local broadcast so listeners refresh, and a log line. When an
 * id no longer resolves, only an error is logged and nothing is rescheduled.
 */
package com.telnelia.datalock.model.crontasks;

import android.content.Context;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CronTaskDal;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.inventory.mobiledata.MobileDataFacade;
import com.telnelia.datalock.inventory.notifications.NotificationsManager;
import com.telnelia.datalock.model.LocalBroadcasts;
import com.telnelia.datalock.model.counter.CounterManager;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CronTask;
import com.telnelia.datalock.view.TaskService;

import java.util.Locale;

public class TaskManager {

    private static final String TAG = TaskService.class.getSimpleName();

    private final Context context;
    private final CounterDal counterDal;
    private final CronTaskDal cronTaskDal;
    private final CounterManager counterManager;
    private final TaskScheduler taskScheduler;
    private final MobileDataFacade mobileDataFacade;
    private final NotificationsManager notificationsManager;

    public TaskManager(Context context,
                       CounterDal counterDal,
                       CounterManager counterManager,
                       CronTaskDal cronTaskDal,
                       TaskScheduler taskScheduler,
                       MobileDataFacade mobileDataFacade,
                       NotificationsManager notificationsManager) {
        this.context = context;
        this.counterDal = counterDal;
        this.counterManager = counterManager;
        this.taskScheduler = taskScheduler;
        this.cronTaskDal = cronTaskDal;
        this.mobileDataFacade = mobileDataFacade;
        this.notificationsManager = notificationsManager;
    }

    public void executeCounterRenewTask(long counterId) {
        Counter counter = counterDal.loadById(counterId);
        if (counter == null) {
            L.e(TAG, "Can't load counter by id: " + counterId);
        } else {

            counterManager.executeScheduledRenew(counter);
            // Renew first, then reschedule, so the next alarm is computed from the counter state
            // the renew produced.
            taskScheduler.scheduleCounterRenew(counter);
        }
    }

    public void executeCronTask(long taskId) {
        CronTask cronTask = cronTaskDal.loadById(taskId);
        if (cronTask == null) {
            L.w(TAG, String.format(Locale.US, "[Error] Cron task not found; taskId=%s", taskId));
        } else {

            // Rescheduling happens even if the action changed nothing, e.g. when data toggling is
            // unsupported, so the task stays armed for its next cron time.
            executeTask(cronTask);
            taskScheduler.scheduleCronTask(cronTask);
        }
    }

    /**
     * Runs one cron task action without touching its schedule; ENABLE_DATA and DISABLE_DATA share
     * the same shape and differ only in the boolean and the notification used.
     */
    private void executeTask(CronTask cronTask) {
        switch (cronTask.getAction()) {
            case ENABLE_DATA:
                // Without toggle support nothing changes, so no notification, broadcast or
                // app-notification refresh is sent, only a warning.
                if (mobileDataFacade.isDataToggleSupported()) {
                    mobileDataFacade.setDataEnabled(true);

                    if (cronTask.isNotificationEnabled()) {
                        String notificationText =
                                Util.getString(context, R.string.notification_task_executed_text, cronTask.getName());
                        notificationsManager.notifyDataEnabled(notificationText);
                    }
                    // The broadcast and the persistent app notification refresh are sent whether
                    // or not the task asked for its own notification.
                    LocalBroadcasts.sendDataStateChanged(context, true);

                    notificationsManager.updateAppNotification();

                    L.i(TAG, String.format(Locale.US, "Data Enabled by cron task: '[%s] %s'", cronTask.getId(), cronTask.getName()));

                } else {
                    L.w(TAG, "Can't enable data by cron task, data toggling not supported.");
                }
                break;

            case DISABLE_DATA:
                if (mobileDataFacade.isDataToggleSupported()) {
                    mobileDataFacade.setDataEnabled(false);

                    if (cronTask.isNotificationEnabled()) {
                        String notificationText =
                                Util.getString(context, R.string.notification_task_executed_text, cronTask.getName());
                        notificationsManager.notifyDataDisabled(notificationText);
                    }
                    LocalBroadcasts.sendDataStateChanged(context, false);

                    notificationsManager.updateAppNotification();

                    L.i(TAG, String.format(Locale.US, "Data Disabled by cron task: '[%s] %s'", cronTask.getId(), cronTask.getName()));

                } else {
                    L.w(TAG, "Can't disable data by cron task, data toggling not supported.");
                }
                break;

            // Plan renewal needs no data-toggle support; it renews the default counter rather than
            // one tied to this task, then tells listeners that counters changed.
            case RENEW_PLAN:
                counterManager.executeDefaultCounterRenew();

                if (cronTask.isNotificationEnabled()) {
                    String notificationText = Util.getString(context, R.string.notification_task_executed_text, cronTask.getName());
                    notificationsManager.notifyPlanRenewed(notificationText);
                }
                LocalBroadcasts.sendCountersUpdated(context);

                L.i(TAG, String.format(Locale.US, "Counter renewed by cron task: '[%s] %s'", cronTask.getId(), cronTask.getName()));
                break;

            // Any action not handled above is logged and reported through AppAssert, and the
            // caller still reschedules the task.
            default:
                String msg = "Unknown cron task action: " + cronTask.toString();
                L.e(TAG, msg);
                AppAssert.fail(context, msg);
                break;
        }
    }

}
