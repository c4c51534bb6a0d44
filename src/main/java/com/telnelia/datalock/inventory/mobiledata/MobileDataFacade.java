package com.telnelia.datalock.inventory.mobiledata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnelia.datalock.model.preferences.Preferences;

import java.util.Arrays;
import java.util.List;

/**
 * The one way into mobile data: the first supported locker does the work, and network state comes
 * from ConnectivityManager. The APN locker comes first, since it works only where the user allows
 * it.
 */
public class MobileDataFacade {
    private final Context context;
    private final ApnDataLocker apnDataLocker;
    private final List<MobileDataLocker> lockers;

    public MobileDataFacade(Context context, Preferences prefs) {
        this.context = context;
        apnDataLocker = new ApnDataLocker(context, prefs);
        // The order is the priority: findLocker takes the first locker that reports itself
        // supported, and the APN locker is tried first.
        lockers = Arrays.asList(apnDataLocker, new GingerbreadDataLocker(context), new FroyoDataLocker(context));
    }

    /**
     * Returns null when no locker works on this device; callers treat that as "can't switch".
     */
    private MobileDataLocker findLocker() {
        for (MobileDataLocker locker : lockers) {
            if (locker.isSupported()) {
                return locker;
            }
        }
        return null;
    }

    /**
     * Decides whether the app offers a data switch on this device at all.
     */
    public boolean isDataToggleSupported() {
        return findLocker() != null;
    }

    /**
     * Where no locker is supported, data counts as enabled, as the lockers report it when they
     * can't tell.
     */
    public boolean isDataEnabled() {
        MobileDataLocker locker = findLocker();
        return locker == null || locker.isDataEnabled();
    }

    /**
     * @return whether the state changed; false where no locker is supported.
     */
    public boolean setDataEnabled(boolean enabled) {
        MobileDataLocker locker = findLocker();
        return locker != null && locker.setDataEnabled(enabled);
    }

    /**
     * Restores the APNs whether or not the user allows the APN locker, so none stays disabled.
     */
    public void forceEnableApn() {
        // This calls the APN locker directly, without findLocker, so it runs even when that locker
        // is not the one in use.
        apnDataLocker.setDataEnabled(true);
    }

    /**
     * True for any connected network, Wi-Fi included, not only mobile data.
     */
    public boolean isDataOrWifiConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Can be null on a device with no mobile network.
     */
    public NetworkInfo getMobileNetworkInfo() {
        return getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    public NetworkInfo.State getWifiNetworkState() {
        NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // With no Wi-Fi network info, the state reads as UNKNOWN instead of null.
        return info != null ? info.getState() : NetworkInfo.State.UNKNOWN;
    }

    public void registerNetworkStateChangedReceiver(BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterNetworkStateChangedReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
