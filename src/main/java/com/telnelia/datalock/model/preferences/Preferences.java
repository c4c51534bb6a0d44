/*
 * Typed access to four boolean settings and a last-run version string, all kept in the default
 * shared preferences under keys taken from string resources. Each getter falls back to the
 * matching constant in PreferencesDefaultValues, and each setter commits its own edit at once.
 * initDefaultValues and resetToDefaultValues run these setters in sequence and then log the
 * resulting values.
 */
package com.telnelia.datalock.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.L;

public final class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();

    private final Context context;
    private final SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Writes each setting's current value back, which stores the default for any key not yet
     * present and leaves existing choices unchanged; e.g. with no stored APN key, isApnEnabled
     * returns true and true is then committed.
     */
    public void initDefaultValues() {
        L.i(TAG, "Initializing default preferences values");
        setApnEnabled(isApnEnabled());
        setAppNotification(isAppNotificationEnabled());
        setLaunchAtBootEnabled(isLaunchAtBootEnabled());
        setBackgroundRealtimeMonitoringEnabled(isBackgroundRealtimeMonitoringEnabled());
        logPreferencesValues();
    }

    /**
     * Deletes keys this class no longer reads, in one commit; removing a key that is absent has no
     * effect, so this can run repeatedly.
     */
    public void removeObsoletePreferences() {
        L.i(TAG, "Removing obsolete preferences");
        sharedPreferences.edit()
                .remove("LAST_AD_CLICK_TIME")
                .remove("COMPATIBILITY_TEST_PERFORMED")
                .remove("COMPATIBILITY_TEST_PERFORMED_2")
                .remove("DATA_TOGGLE_SUPPORTED")
                .remove("GINGERBREAD_LOCKER_SUPPORTED")
                .remove("FROYO_LOCKER_SUPPORTED")
                .remove("APN_LOCKER_SUPPORTED")
                .remove("pref_force_update_stats_when_disconnected")
                .remove("OLD_DB_VERSION")
                .remove("NEW_DB_VERSION")
                .remove("RUN_WITHOUT_ADS_COUNTDOWN")
                .remove("ACTIVE_COUNTER_NAME")
                .remove("LAST_STATISTIC_UPDATE_TIME")
                .remove("MainActivity.SUB_VIEW_INDEX")
                .remove("AUTO_DATA_TURN_OFF_ENABLED")
                .remove("DISABLE_DATA_ON_RENEW")
                .remove("AUTO_DATA_TURN_ON_ENABLED")
                .remove("DATA_OFF_NOTIFICATION_ENABLED")
                .remove("DATA_ON_NOTIFICATION_ENABLED")
                .remove("MONITORING_ENABLED")
                .remove("UPDATE_INTERVAL")
                .remove("MAIN_ACTIVITY_ON_TOP")
                .commit();
    }

    /**
     * Each setter commits separately, so registered change listeners react to each key in turn.
     */
    public void resetToDefaultValues() {
        // The order of these calls is the order in which listeners see the changes: monitoring
        // first, launch at boot last.
        setBackgroundRealtimeMonitoringEnabled(PreferencesDefaultValues.DEFAULT_BACKGROUND_REALTIME_MONITORING_ENABLED);
        setApnEnabled(PreferencesDefaultValues.DEFAULT_APN_ENABLED);
        setAppNotification(PreferencesDefaultValues.DEFAULT_APP_NOTIFICATION_ENABLED);
        setLaunchAtBootEnabled(PreferencesDefaultValues.DEFAULT_LAUNCH_ON_BOOT_ENABLED);
        logPreferencesValues();
    }

    /**
     * Key names are looked up from string resources through the context on every call, so the
     * getter and setter of one setting must use the same resource id.
     */
    public void setBackgroundRealtimeMonitoringEnabled(boolean enabled) {
        sharedPreferences.edit()
                .putBoolean(context.getString(R.string.pref_background_realtime_monitoring_enabled), enabled)
                .commit();
    }

    public boolean isBackgroundRealtimeMonitoringEnabled() {
        return sharedPreferences.getBoolean(context.getString(R.string.pref_background_realtime_monitoring_enabled),
                PreferencesDefaultValues.DEFAULT_BACKGROUND_REALTIME_MONITORING_ENABLED);
    }

    public void setApnEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean(context.getString(R.string.pref_apn_enabled), enabled).commit();
    }

    public boolean isApnEnabled() {
        return sharedPreferences.getBoolean(context.getString(R.string.pref_apn_enabled),
                PreferencesDefaultValues.DEFAULT_APN_ENABLED);
    }

    public boolean isAppNotificationEnabled() {
        return sharedPreferences.getBoolean(context.getString(R.string.pref_app_notification_enabled),
                PreferencesDefaultValues.DEFAULT_APP_NOTIFICATION_ENABLED);
    }

    public void setAppNotification(boolean enabled) {
        sharedPreferences.edit().putBoolean(context.getString(R.string.pref_app_notification_enabled), enabled).commit();
    }

    public boolean isLaunchAtBootEnabled() {
        return sharedPreferences.getBoolean(context.getString(R.string.pref_launch_at_boot_enabled),
                PreferencesDefaultValues.DEFAULT_LAUNCH_ON_BOOT_ENABLED);
    }

    public void setLaunchAtBootEnabled(boolean autoStart) {
        sharedPreferences.edit().putBoolean(context.getString(R.string.pref_launch_at_boot_enabled), autoStart).commit();
    }

    /**
     * Exposes the underlying store so callers can register change listeners on it, as
     * AppPreferencesActivity does.
     */
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public String getLastRunVersion() {
        // Returns null when no version has been stored yet.
        return sharedPreferences.getString(context.getString(R.string.pref_whatsnew_version), null);
    }

    public void setLastRunVersion(String version) {
        sharedPreferences.edit().putString(context.getString(R.string.pref_whatsnew_version), version).commit();
    }

    /**
     * Logs by reading each value again from the store, so it shows what was actually committed.
     */
    private void logPreferencesValues() {
        L.i(TAG, "Preferences values:");
        L.i(TAG, "isApnEnabled=" + isApnEnabled());
        L.i(TAG, "isAppNotificationEnabled=" + isAppNotificationEnabled());
        L.i(TAG, "isLaunchAtBootEnabled=" + isLaunchAtBootEnabled());
        L.i(TAG, "isBackgroundRealtimeMonitoringEnabled=" + isBackgroundRealtimeMonitoringEnabled());
    }
}
