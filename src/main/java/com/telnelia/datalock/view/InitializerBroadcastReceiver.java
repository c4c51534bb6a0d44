/*
 * Reapplies the app locale through Util.initLocale on every broadcast it receives, without reading
 * the intent.
 */
package com.telnelia.datalock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnelia.datalock.inventory.Util;

public class InitializerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = InitializerBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Util.initLocale(context);
    }
}
