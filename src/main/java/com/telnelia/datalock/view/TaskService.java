/*
 * Handles one scheduling intent at a time on IntentService's worker thread. It reads an optional
 * cron task id and an optional counter id from the extras and runs the matching TaskManager action
 * for each id present. It then asserts that exactly one of the two was given: if both are present,
 * both actions run before the assertion fails, and if neither is present, nothing runs.
 */
package com.telnelia.datalock.view;

import android.app.IntentService;
import android.content.Intent;

import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.crontasks.TaskManager;

import java.util.Locale;

public class TaskService extends IntentService {
    private static final String TAG = TaskService.class.getSimpleName();

    public static final String COUNTER_ID_EXTRA = "COUNTER_ID_EXTRA";
    public static final String CRON_TASK_ID_EXTRA = "CRON_TASK_ID_EXTRA";

    public TaskService() {
        super("CronTaskService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TaskManager taskManager = Registry.getInstance(this).getTaskManager();

        Long cronTaskId = null, counterId = null;
        // containsKey is checked first because getLong returns 0 for a missing key, which could
        // not be told apart from a real id of 0.
        if (intent.getExtras().containsKey(CRON_TASK_ID_EXTRA)) {
            cronTaskId = intent.getExtras().getLong(CRON_TASK_ID_EXTRA);
        }

        if (cronTaskId != null) {
            taskManager.executeCronTask(cronTaskId);
        }

        if (intent.getExtras().containsKey(COUNTER_ID_EXTRA)) {
            counterId = intent.getExtras().getLong(COUNTER_ID_EXTRA);
        }

        if (counterId != null) {
            taskManager.executeCounterRenewTask(counterId);
        }

        AppAssert.assertTrue((counterId != null && cronTaskId == null) ||
                (counterId == null && cronTaskId != null),
            String.format(Locale.US,
                    "Only one of CounterId(%s) or CronTaskId(%s) must be null", counterId, cronTaskId));
    }
}
