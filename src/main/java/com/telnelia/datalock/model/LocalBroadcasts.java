/*
 * Sends and subscribes to in-process broadcasts through LocalBroadcastManager, so they reach only
 * receivers inside this app. Each send method builds an Intent whose action is one of the action
 * constants and puts its values under the matching extra keys. Receivers register for one action
 * at a time and are removed by passing the same receiver object.
 */
package com.telnelia.datalock.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcasts {
    public static final String COUNTERS_UPDATED = "com.telnelia.datalock.COUNTERS_UPDATED";
    public static final String DATA_STATE_CHANGED = "com.telnelia.datalock.DATA_STATE_CHANGED";
    public static final String DATA_ENABLED_EXTRA = "DATA_ENABLED_EXTRA";

    public static final String TRAFFIC_UPDATE = "com.telnelia.datalock.TRAFFIC_UPDATE";
    public static final String TIME_EXTRA = "TIME_EXTRA";
    public static final String TRAFFIC_TOTAL_EXTRA = "TRAFFIC_TOTAL_EXTRA";

    /**
     * The filter matches only the single action given, so a receiver that wants several broadcasts
     * is registered once per action.
     */
    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, String broadcast) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(broadcast));
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendCountersUpdated(Context context) {
        Intent intent = new Intent(COUNTERS_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendDataStateChanged(Context context, boolean dataEnabled) {
        Intent intent = new Intent(DATA_STATE_CHANGED);
        intent.putExtra(DATA_ENABLED_EXTRA, dataEnabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers read both values as longs: the byte total under TRAFFIC_TOTAL_EXTRA and the
     * timestamp under TIME_EXTRA.
     */
    public static void sendTrafficTotalUpdated(Context context, long trafficTotal, long time) {
        Intent intent = new Intent(TRAFFIC_UPDATE);
        intent.putExtra(TRAFFIC_TOTAL_EXTRA, trafficTotal);
        intent.putExtra(TIME_EXTRA, time);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
