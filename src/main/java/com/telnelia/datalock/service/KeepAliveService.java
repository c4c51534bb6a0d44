/*
 * Service with no work of its own: start() launches it from any context, and onBind returns null,
 * so clients cannot bind to it.
 */
package com.telnelia.datalock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class KeepAliveService extends Service {

    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, KeepAliveService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
