/*
 * Relays a broadcast to TaskService by copying its data URI and extras onto a service intent and
 * starting that service. getAction builds the action name by appending ".RUN_CRON_TASK" to the
 * package name.
 */
package com.telnelia.datalock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CronTaskBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = CronTaskBroadcastReceiver.class.getSimpleName();

    public static String getAction(Context ctx) {
        return ctx.getPackageName() + ".RUN_CRON_TASK";
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intent serviceIntent = new Intent(ctx, TaskService.class);
        serviceIntent.setData(intent.getData());
        serviceIntent.putExtras(intent.getExtras());
        ctx.startService(serviceIntent);
    }
}
