/*
 * Exercises the settings screen by clicking preference rows as a user would, then checks the
 * platform side effect of each change. These effects are the status notification, the boot
 * receiver's enabled state, the telephony listener's event flags, APN rows in the telephony
 * content provider and the interfaces selection. Other rows are checked for the activities, dialog
 * and intents they open. MainActivity is checked for showing the what's new dialog only when the
 * stored last-run version differs. Started activities are read back from the application's shadow
 * and then built so their content can be inspected.
 */
package com.telnelia.datalock.view;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telnelia.datalock.ApnProviderStandIn;
import com.telnelia.datalock.AppTestBase;
import com.telnelia.datalock.R;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.preferences.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * Notification id under which the tests expect the app's status notification.
     */
    private static final int APP_NOTIFICATION_ID = 3;
    private final Application app = RuntimeEnvironment.getApplication();

    private static AppPreferencesActivity openSettings() {
        return Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
    }

    /** Clicks the preference's row as the user does (a check box toggles). */
    private static void click(PreferenceActivity activity, String key) {
        // The root adapter lists the screen's rows in display order, and its position is what
        // onItemClick needs.
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                // Parent and view are passed as null, and the position doubles as the row id; the
                // screen then runs the preference's own click handling.
                screen.onItemClick(null, null, i, i);
                return;
            }
        }
        // A key missing from the screen fails the test instead of being ignored.
        throw new AssertionError("No preference " + key);
    }

    private static void click(PreferenceActivity activity, int keyId) {
        // Resolves a string resource id to the preference key.
        click(activity, activity.getString(keyId));
    }

    private Intent nextStartedActivity() {
        // Returns and removes the next recorded activity intent, so each call sees the next one
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void statusNotificationCheckBoxHidesAndShowsIt() {
        AppPreferencesActivity settings = openSettings();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // The notification starts shown; the first click removes it, the second brings it back and
        // the third removes it again.
        click(settings, R.string.pref_app_notification_enabled);
        assertNull(notifications.getNotification(APP_NOTIFICATION_ID));
        click(settings, R.string.pref_app_notification_enabled);
        assertNotNull(notifications.getNotification(APP_NOTIFICATION_ID));
        click(settings, R.string.pref_app_notification_enabled);
        assertNull(notifications.getNotification(APP_NOTIFICATION_ID));
    }

    @Test
    public void launchAtBootDisablesAndEnablesTheBootReceiver() {
        AppPreferencesActivity settings = openSettings();
        ComponentName receiver = new ComponentName(app, InitializerBroadcastReceiver.class);
        PackageManager pm = app.getPackageManager();

        // Unchecking disables InitializerBroadcastReceiver through the package manager; checking
        // again sets it explicitly enabled rather than back to the default state.
        click(settings, R.string.pref_launch_at_boot_enabled);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        click(settings, R.string.pref_launch_at_boot_enabled);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void backgroundMonitoringStopsAndRestartsTheTelephonyListener() {
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The two listener events expected while monitoring is on.
        int dataEvents = PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
        // The application's start registered the traffic listener.
        PhoneStateListener listener = telephony.getListener();
        assertEquals(dataEvents, telephony.getEventFlags());
        AppPreferencesActivity settings = openSettings();

        click(settings, R.string.pref_background_realtime_monitoring_enabled);
        // The same listener object stays registered; only its event mask changes, here to
        // LISTEN_NONE.
        assertSame(listener, telephony.getListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
        click(settings, R.string.pref_background_realtime_monitoring_enabled);
        assertSame(listener, telephony.getListener());
        assertEquals(dataEvents, telephony.getEventFlags());
    }

    @Test
    public void apnOptionChangeEnablesTheDisabledApns() {
        // Registers the provider under the telephony authority with two rows: row 1 carries the
        // suffix in both columns, row 2 only in its first.
        ApnProviderStandIn apns = Robolectric.setupContentProvider(ApnProviderStandIn.class, "telephony");
        apns.addRow(1, "internetapndroid", "defaultapndroid");
        apns.addRow(2, "mmsapndroid", "mms");
        AppPreferencesActivity settings = openSettings();

        click(settings, R.string.pref_apn_enabled);

        // Row 1 loses the suffix from both values, while row 2 stays as stored.
        assertArrayEquals(new String[] {"internet", "default"}, apns.row(1));
        assertArrayEquals(new String[] {"mmsapndroid", "mms"}, apns.row(2));
    }

    @Test
    public void interfacesResetRestoresTheDefaultSelection() {
        // Clicking the interfaces row starts InterfacesPreferenceActivity, which is built from
        // that intent.
        click(openSettings(), R.string.preferences_activity_interfaces_key);
        InterfacesPreferenceActivity interfaces = Robolectric.buildActivity(InterfacesPreferenceActivity.class,
                nextStartedActivity()).setup().get();
        // wimax starts unchecked and rmnet checked, so these two clicks swap them.
        click(interfaces, "wimax");
        click(interfaces, "rmnet");
        // The stored list keeps a fixed order rather than click order: wimax sits between uwbr and
        // vsnet.
        assertEquals(Arrays.asList("pdp", "ppp", "uwbr", "wimax", "vsnet", "ccmni"),
                Registry.getInstance(app).getInterfacesPreferences().getSelectedInterfaces());

        // Reset puts rmnet back first and drops wimax, and the check boxes follow the stored
        // selection.
        click(interfaces, R.string.interfaces_activity_reset_key);

        assertEquals(Arrays.asList("rmnet", "pdp", "ppp", "uwbr", "vsnet", "ccmni"),
                Registry.getInstance(app).getInterfacesPreferences().getSelectedInterfaces());
        assertTrue(((CheckBoxPreference) interfaces.findPreference("rmnet")).isChecked());
        assertFalse(((CheckBoxPreference) interfaces.findPreference("wimax")).isChecked());
    }

    @Test
    public void tipsAboutAndWhatsNewOpenFromSettings() throws Exception {
        AppPreferencesActivity settings = openSettings();

        click(settings, R.string.preferences_activity_tips_key);
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, nextStartedActivity()).setup().get();
        // The tips screen holds five preferences.
        assertEquals(5, tips.getPreferenceScreen().getPreferenceCount());

        click(settings, R.string.preferences_activity_about_key);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.close_about_button).performClick();
        // The close button finishes AboutActivity.
        assertTrue(about.isFinishing());

        click(settings, R.string.preferences_activity_whatsnew_key);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void whatsNewShowsOnResumeAfterAnUpdateOnly() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // On a first run, no dialog is shown on resume.
        assertNull("not on the first run", ShadowDialog.getLatestDialog());

        // An older stored last-run version makes the next resume show what's new.
        Registry.getInstance(app).getPrefs().setLastRunVersion("0.9");
        main.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String page = shadowOf((WebView) dialog.findViewById(R.id.whatsnew_text)).getLastLoadedUrl();
        assertEquals("file:///android_asset/whats_new.html", page);
        // Opening the asset shows that the loaded page ships with the app; a missing file throws
        // IOException and fails the test.
        app.getAssets().open("whats_new.html").close();
        dialog.findViewById(R.id.whatsnew_close).performClick();
        assertFalse(dialog.isShowing());

        main.pause().resume();
        // Once the dialog has been shown the version is current, so another resume leaves it
        // closed.
        assertFalse("same version again", dialog.isShowing());

        Registry.getInstance(app).getPrefs().setLastRunVersion("0.9");
        main.pause().resume();
        // The rate button closes the dialog and starts a market view of this package.
        dialog.findViewById(R.id.whatsnew_rate).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.telnelia.datalock", nextStartedActivity().getDataString());
    }

    @Test
    public void shareFeedbackAndMarketStartTheirIntents() {
        AppPreferencesActivity settings = openSettings();

        click(settings, R.string.preferences_activity_share_key);
        Intent share = nextStartedActivity();
        // Share uses ACTION_SENDTO on a bare mailto: URI, with the recommend subject and a body
        // containing Const.HTTP_URL_FREE.
        assertEquals(Intent.ACTION_SENDTO, share.getAction());
        assertEquals("mailto:", share.getDataString());
        assertEquals(settings.getString(R.string.recommend_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Const.HTTP_URL_FREE));

        click(settings, R.string.preferences_activity_feedback_key);
        Intent feedback = nextStartedActivity();
        assertEquals("mailto:", feedback.getDataString());
        // Feedback addresses the app's email as a one-element array, with the feedback subject.
        assertArrayEquals(new String[]{settings.getString(R.string.app_email)},
                feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(settings.getString(R.string.dataLock_feedback), feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        click(settings, R.string.preferences_activity_market_key);
        Intent market = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Market opens ACTION_VIEW on the market details URL built from the running package name.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
    }
}
