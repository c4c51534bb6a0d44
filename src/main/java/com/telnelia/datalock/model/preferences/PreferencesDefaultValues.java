/*
 * Fallback values for the four boolean settings in Preferences; all are enabled, and
 * package-private scope keeps them within this package.
 */
package com.telnelia.datalock.model.preferences;

class PreferencesDefaultValues {
    public static final boolean DEFAULT_LAUNCH_ON_BOOT_ENABLED = true;
    public static final boolean DEFAULT_BACKGROUND_REALTIME_MONITORING_ENABLED = true;
    public static final boolean DEFAULT_APP_NOTIFICATION_ENABLED = true;
    public static final boolean DEFAULT_APN_ENABLED = true;
}
