/*
 * Settings screen built from an XML preference resource. Clicks on its informational entries open
 * other activities, email composers, the store or the what's-new dialog. While the screen is
 * resumed, a shared-preferences listener turns stored setting changes into side effects: showing
 * or hiding the app notification, enabling or disabling the boot receiver, forcing APN on, and
 * starting or stopping the traffic listener. Shared objects come from the Registry instance
 * obtained in onCreate.
 */
package com.telnelia.datalock.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.notifications.NotificationsManager;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.preferences.Const;
import com.telnelia.datalock.model.preferences.Preferences;

public final class AppPreferencesActivity extends PreferenceActivity {
    private static final String TAG = AppPreferencesActivity.class.getSimpleName();

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * because unregistering needs the same instance that was registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = createPreferencesListener();
    /**
     * Created lazily by getWhatsNewDialog and shared by the click handler and the dialog
     * callbacks.
     */
    private WhatsNewDialog whatsNewDialog;
    private Registry registry;
    private Preferences prefs;
    private NotificationsManager notificationsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.initLocaleForActivity(this);
        super.onCreate(savedInstanceState);

        registry = Registry.getInstance(this);
        prefs = registry.getPrefs();
        notificationsManager = registry.getNotificationsManager();

        // Every key passed to findPreference below must exist in this resource; findPreference
        // returns null otherwise and the chained call fails.
        addPreferencesFromResource(R.xml.preference_group_settings);

        // Each handler returns true to report the click as handled.
        findPreference(getString(R.string.preferences_activity_about_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onAboutClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_tips_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onTipsClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_system_settings_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onSystemSettingsClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_interfaces_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onInterfacesClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_whatsnew_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onWhatsNewClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_share_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onShareClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_feedback_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onFeedbackClicked();
                return true;
            }
        });

        findPreference(getString(R.string.preferences_activity_market_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                onMarketClicked();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        Util.initLocaleForActivity(this);
        super.onResume();
        // Registered only while resumed, so setting changes made while this screen is paused
        // trigger none of the side effects in onPreferenceChanged.
        registerPreferencesListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterPreferencesListener();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener createPreferencesListener() {
        return new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                onPreferenceChanged(key);
            }
        };
    }

    private void registerPreferencesListener() {
        prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferencesListener);
    }

    private void unregisterPreferencesListener() {
        prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferencesListener);
    }

    private void onAboutClicked() {
        startActivity(new Intent().setClass(this, AboutActivity.class));
    }

    /**
     * Maps a changed key to its side effect by comparing it with key strings from resources; any
     * other key is ignored. Each branch re-reads the new value through prefs rather than using the
     * listener arguments.
     */
    private void onPreferenceChanged(String key) {
        if (key.equals(getString(R.string.pref_app_notification_enabled))) {
            if (prefs.isAppNotificationEnabled()) {
                showAppNotification();
            } else {
                hideAppNotification();
            }
        } else if (key.equals(getString(R.string.pref_launch_at_boot_enabled))) {
            onLaunchAtBootChanged();
        } else if (key.equals(getString(R.string.pref_apn_enabled))) {
            // Runs on every change of this option, whether it was switched on or off.
            L.i(TAG, "Forcing enable APN after 'APN enable/disable' user option changed");
            registry.getMobileDataFacade().forceEnableApn();
        } else if (key.equals(getString(R.string.pref_background_realtime_monitoring_enabled))) {
            if (prefs.isBackgroundRealtimeMonitoringEnabled()) {
                Registry.getInstance(this).getTrafficWatcher().startTrafficListener();
            } else {
                Registry.getInstance(this).getTrafficWatcher().stopTrafficListener();
            }
        }
    }

    /**
     * Enables or disables the InitializerBroadcastReceiver component to match the launch-at-boot
     * setting, so the system does not start that receiver while it is disabled.
     */
    private void onLaunchAtBootChanged() {
        String pkg = getApplicationContext().getPackageName();
        String className = InitializerBroadcastReceiver.class.getName();
        ComponentName component = new ComponentName(pkg, className);

        int componentEnabledState = prefs.isLaunchAtBootEnabled()
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // DONT_KILL_APP keeps the app's process running while the component state changes.
        getPackageManager().setComponentEnabledSetting(component, componentEnabledState, PackageManager.DONT_KILL_APP);
    }

    private void hideAppNotification() {
        notificationsManager.hideAppNotification();
    }

    private void showAppNotification() {
        notificationsManager.updateAppNotification();
    }

    private void onTipsClicked() {
        startActivity(new Intent().setClass(this, TipsActivity.class));
    }

    private void onSystemSettingsClicked() {
        Util.openSystemSettings(this);
    }

    private void onInterfacesClicked() {
        startActivity(new Intent().setClass(this, InterfacesPreferenceActivity.class));
    }

    private void onMarketClicked() {
        // Opens the store entry chosen for the current license type.
        Util.openInMarket(this, Util.getLicenseType(this));
    }

    private void onShareClicked() {
        String subject = getString(R.string.recommend_subject);
        // The recommendation always embeds the free edition's web link, whatever the installed
        // license type.
        String bodyText = getString(R.string.recommend_body, Const.HTTP_URL_FREE);

        // A mailto URI with an empty address limits handlers to email apps and leaves the
        // recipient to the user.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        startActivity(emailIntent);
    }

    private void onFeedbackClicked() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // EXTRA_EMAIL takes an array of addresses; here the single feedback address from resources
        // fills the recipient field.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{getString(R.string.app_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.dataLock_feedback));
        startActivity(emailIntent);
    }

    private void onWhatsNewClicked() {
        getWhatsNewDialog().showDialog();
    }

    /**
     * Builds the dialog on first use only, so clicks and the managed-dialog callbacks all work
     * with one instance.
     */
    private WhatsNewDialog getWhatsNewDialog() {
        if (whatsNewDialog == null) {
            whatsNewDialog = new WhatsNewDialog(this, 1);
        }

        return whatsNewDialog;
    }

    /**
     * Part of the activity's managed-dialog mechanism: onCreateDialog runs once per id to build a
     * dialog, and onPrepareDialog runs before each showing. Ids the what's-new dialog owns are
     * delegated to it; others get the default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        WhatsNewDialog whatsNewDialog = getWhatsNewDialog();

        if (whatsNewDialog.owns(id)) {
            return whatsNewDialog.onCreateDialog();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Reads the field directly; it is already set here because onCreateDialog, which calls
        // getWhatsNewDialog, runs for an id before that id's first onPrepareDialog.
        if (whatsNewDialog.owns(id)) {
            whatsNewDialog.onPrepareDialog();
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }
}
