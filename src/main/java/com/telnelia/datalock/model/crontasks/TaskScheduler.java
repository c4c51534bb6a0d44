/*
 * Arms and disarms one-shot AlarmManager alarms for cron tasks and counter renewals. Each alarm is
 * a broadcast PendingIntent whose intent carries the shared receiver action and a data URI built
 * from the entity id. Scheduling the same id again therefore replaces the earlier alarm, and a
 * cancel call rebuilds an equal intent to find it. Because each alarm fires once, TaskManager
 * calls the schedule methods again after every run. Cron tasks use RTC, which waits until the
 * device is awake, while counter renewals use RTC_WAKEUP and wake the device.
 */
package com.telnelia.datalock.model.crontasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.inventory.errorreport.AssertException;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CronTask;
import com.telnelia.datalock.view.CronTaskBroadcastReceiver;
import com.telnelia.datalock.view.TaskService;

import java.util.Date;
import java.util.Locale;

public class TaskScheduler {

    private static final String TAG = TaskScheduler.class.getSimpleName();

    /**
     * Shared by every intent built here; a cancel only finds the alarm because action and URI
     * equal those used when scheduling, and extras play no part in that match.
     */
    private final String action;
    private final Context context;

    public TaskScheduler(Context context) {
        this.context = context;
        this.action = CronTaskBroadcastReceiver.getAction(this.context);
    }

    public void cancelCronTask(CronTask cronTask) {
        if (cronTask.getId() == null) {
            L.i(TAG, "Tried to cancel a not saved CronTask");
            return;
        }

        Uri uri = toCronTaskUri(cronTask.getId());
        Intent intent = new Intent(action, uri);
        PendingIntent pendingIntent = getBroadcast(intent);

        AlarmManager alarmManager = getAlarmManager();
        // Both calls are needed: the first removes the pending alarm, the second invalidates the
        // PendingIntent itself so a later getBroadcast creates a fresh one.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        L.i(TAG, String.format(Locale.US, "Cancelled a CronTask: '[%s] %s'", cronTask.getId(), cronTask.getName()));
    }

    /**
     * Unsaved counters are skipped silently, unlike cron tasks, which log the attempt.
     */
    public void cancelCounterRenewTask(Counter counter) {
        if (counter.getId() == null) {
            return; // Counter was not saved.
        }

        Uri uri = toCounterUri(counter.getId());
        Intent intent = new Intent(action, uri);
        PendingIntent pendingIntent = getBroadcast(intent);

        AlarmManager alarmManager = getAlarmManager();
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        L.i(TAG, String.format(Locale.US, "Cancelled a Counter Renew Task: '[%s] %s'", counter.getId(), counter.getName()));
    }

    /**
     * @return A time in milliseconds on which the next task will be run or null if task is not properly configured.
     */
    public Long scheduleCronTask(CronTask cronTask) {

        if (cronTask.getId() == null) {
            AppAssert.fail(new AssertException("Tried to schedule a not saved CronTask"));
            return null;
        }

        // The next fire time is taken after the current time, not after the last run; null means
        // the cron expression gave no next time, and no alarm is set.
        Date nextFireTime = CronExpressions.getNextValidTimeAfter(new Date(), cronTask.getCron());
        if (nextFireTime == null) {
            L.w(TAG, "Tried to schedule a CronTask with invalid cron expression");
            return null;
        }

        Uri uri = toCronTaskUri(cronTask.getId());
        Intent intent = new Intent(action, uri);

        // The id extra tells the receiver which task to run; FLAG_UPDATE_CURRENT makes a
        // reschedule overwrite the extras of an existing PendingIntent.
        intent.putExtra(TaskService.CRON_TASK_ID_EXTRA, cronTask.getId());
        PendingIntent pendingIntent = getBroadcast(intent);

        AlarmManager alarmManager = getAlarmManager();
        alarmManager.set(AlarmManager.RTC, nextFireTime.getTime(), pendingIntent);

        L.i(TAG, String.format(Locale.US,"Scheduled a CronTask; Cron Task: '[%s] %s'; Next run: %s", cronTask.getId(), cronTask.getName(), nextFireTime));
        return nextFireTime.getTime();
    }

    /**
     * @return A time in milliseconds on which the next task will be run or null if task is not properly configured.
     */
    public Long scheduleCounterRenew(Counter counter) {
        final Long nextRunTime;

        // Without a reset cron no alarm is armed and null is returned. counter.getId() is unboxed
        // into toCounterUri below, so a counter scheduled here must already have an id.
        if (counter.isRenewCronConfigured()) {

            Date nextRunDate = counter.findNextRenewDate();
            if (nextRunDate == null) {
                L.w(TAG, String.format(Locale.US, "Could not find the next renew date for counter: %s", counter));
                nextRunTime = null;

            } else {
                Uri uri = toCounterUri(counter.getId());
                Intent intent = new Intent(action, uri);

                intent.putExtra(TaskService.COUNTER_ID_EXTRA, counter.getId());
                PendingIntent pendingIntent = getBroadcast(intent);

                AlarmManager alarmManager = getAlarmManager();
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextRunDate.getTime(), pendingIntent);

                L.i(TAG, String.format(Locale.US,"Scheduled a Counter Renew CronTask; Counter: '[%s] %s'; Next run: %s", counter.getId(), counter.getName(), nextRunDate));
                nextRunTime = nextRunDate.getTime();
            }
        } else {
            nextRunTime = null;
        }

        return nextRunTime;
    }


    private Uri toCronTaskUri(long taskId) {
        return Uri.parse("content://crontask/" + taskId);
    }

    private Uri toCounterUri(long counterId) {
        return Uri.parse("content://counter/" + counterId);
    }

    /**
     * The request code is always 0, so alarms are told apart only by their intent URI.
     */
    private PendingIntent getBroadcast(Intent intent) {
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

}
