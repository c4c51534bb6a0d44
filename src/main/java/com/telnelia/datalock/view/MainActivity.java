/*
 * Runs the main screen of a mobile-data monitor. It shows progress for up to three data plans,
 * day, month and total traffic statistics, the current network state, a live speed readout, and a
 * toggle that switches mobile data on or off. onCreate takes shared collaborators from Registry
 * and builds four broadcast receivers. onResume fills every view synchronously and then registers
 * those receivers. onPause unregisters them and sets the paused flag, which background task
 * callbacks check before they touch views. Speed comes from the difference between consecutive
 * traffic broadcasts, whose last sample is held in trafficValue and lastTrafficValueTime.
 */
package com.telnelia.datalock.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.inventory.BytesFormat;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.mobiledata.MobileDataFacade;
import com.telnelia.datalock.inventory.notifications.NotificationsManager;
import com.telnelia.datalock.model.LocalBroadcasts;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.counter.TrafficWatcher;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;
import com.telnelia.datalock.model.preferences.Preferences;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Passed to WhatsNewDialog, and matched through owns() in onCreateDialog and onPrepareDialog
     * so that only that dialog's callbacks are routed to it.
     */
    private static final int WHATS_NEW_DIALOG_ID = 20;

    protected Preferences prefs;
    private Components components;
    private CounterDal counterDal;
    private MobileDataFacade mobileDataFacade;
    private BroadcastReceiver countersUpdatedReceiver;
    private BroadcastReceiver dataStateAutoChangedReceiver;
    private BroadcastReceiver networkStateChangedReceiver;
    private BroadcastReceiver trafficUpdateReceiver;
    private TrafficWatcher trafficWatcher;
    private NotificationsManager notificationsManager;
    private WhatsNewDialog whatsNewDialog;
    private ResetPromptMapping resetPromptMapping;
    /**
     * Set in onPause and cleared in onResume; AsyncTask onPostExecute callbacks skip all view
     * updates while it is true.
     */
    private boolean paused;
    /**
     * Total byte count from the previous traffic broadcast; null after clearSpeedStats, so the
     * next sample only seeds the baseline.
     */
    private Long trafficValue = null;
    /**
     * Timestamp paired with trafficValue; the two are always cleared and set together.
     */
    private Long lastTrafficValueTime = null;

    /**
     * Static, so it is shared by every instance in the process; only the first onResume in the
     * process skips trafficWatcher.update().
     */
    private static volatile boolean firstResume = true;

    protected void onCreate(Bundle savedInstanceState) {
        Util.initLocaleForActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_activity_main);

        Registry registry = Registry.getInstance(this);
        // Must come after setContentView, because the field initializers in Components call
        // findViewById and findFragmentById on the inflated layout.
        components = new Components();
        resetPromptMapping = new ResetPromptMapping(this);
        prefs = registry.getPrefs();
        mobileDataFacade = registry.getMobileDataFacade();
        counterDal = registry.getCounterDal();
        trafficWatcher = registry.getTrafficWatcher();
        notificationsManager = registry.getNotificationsManager();

        // Depends on components already being built, since every listener is attached through its
        // getters.
        initUI();

        // broadcasts
        countersUpdatedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updatePlansAsync();
                updateStatsAsync();
            }

        };

        dataStateAutoChangedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A missing extra is read as false, which shows the toggle as unchecked.
                        boolean dataEnabled = intent.getBooleanExtra(LocalBroadcasts.DATA_ENABLED_EXTRA, false);
                        refreshToggleDataButton(dataEnabled);

                    }
                });
            }
        };

        networkStateChangedReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshNetworkStateText();
                    }
                });
            }
        };

        trafficUpdateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Missing extras default to 0; a time of 0 never passes the time-advanced
                        // check in updateSpeedWithNewTotalBytes.
                        long totalBytes = intent.getLongExtra(LocalBroadcasts.TRAFFIC_TOTAL_EXTRA, 0);
                        long time = intent.getLongExtra(LocalBroadcasts.TIME_EXTRA, 0);
                        updateSpeedWithNewTotalBytes(totalBytes, time);
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers go before the flag is set, so no broadcast reaches the views of a paused
        // activity; results already in flight are dropped through the paused check.
        unregisterReceivers();
        trafficWatcher.setFastUpdate(false);
        paused = true;
    }

    @Override
    protected void onResume() {
        Util.initLocaleForActivity(this);
        super.onResume();
        paused = false;

        // Switched back off in onPause, so fast updates are requested only while this screen is in
        // the foreground.
        trafficWatcher.setFastUpdate(true);
        refreshTopSpace();
        // Clears the baseline before receivers are registered, so the first traffic sample after a
        // resume only seeds the baseline and speed is never computed across the paused gap.
        clearSpeedStats();
        // These loads run synchronously on the UI thread, unlike the async variants used when a
        // broadcast arrives.
        updatePlans(counterDal.loadUserCounters());
        updateStats(counterDal.loadStats());
        refreshNetworkStateText();
        registerReceivers();

        // skip the traffic update on the very first resume
        if (firstResume) {
            firstResume = false;
        } else {
            // From the second resume onward, asks the watcher for a fresh reading as soon as the
            // receivers are in place.
            trafficWatcher.update();
        }
        notificationsManager.updateAppNotification();
        showWhatsNewForNewVersion();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshTopSpace();
    }

    /**
     * In portrait (rotation 0 or 180) the top container is always shown; in landscape (90 or 270)
     * it is hidden for a paid license. Any other value leaves the visibility unchanged.
     */
    private void refreshTopSpace() {
        LinearLayout topSpace = (LinearLayout) findViewById(R.id.ad_container);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        switch (display.getOrientation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                topSpace.setVisibility(View.VISIBLE);
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                topSpace.setVisibility(Util.getLicenseType(this).isPaid() ? View.GONE : View.VISIBLE);
                break;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Returns true for the three handled items and otherwise defers to the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_edit_plan) { onMenuEditPlan();
        } else if (itemId == R.id.menu_tasks) { onMenuTasks();
        } else if (itemId == R.id.menu_preferences) { onMenuPreferences();
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    protected Dialog onCreateDialog(int id) {
        // getWhatsNewDialog creates the dialog helper lazily, so it may be built here on first
        // use.
        return getWhatsNewDialog().owns(id) ? getWhatsNewDialog().onCreateDialog() : super.onCreateDialog(id);
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        if (getWhatsNewDialog().owns(id)) {
            getWhatsNewDialog().onPrepareDialog();
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    //region ============================== update time-critical components ==============================
    private void updatePlansAsync() {
        runOnUiThread(new Runnable() {
            public void run() {
                AsyncTask<Void, Void, Map<String, Counter>> task = new AsyncTask<Void, Void, Map<String, Counter>>() {
                    protected Map<String, Counter> doInBackground(Void... params) {
                        return counterDal.loadUserCounters();
                    }

                    protected void onPostExecute(Map<String, Counter> countersMap) {
                        if (!paused) {
                            updatePlans(countersMap);
                        }
                    }
                };
                task.execute();
            }
        });
    }

    /**
     * View size depends on how many optional plans exist: neither day nor night gives large,
     * exactly one gives medium, and both give small. For example, with only a night counter the
     * size is medium, the night fragment is shown and the day fragment is set to GONE. The default
     * plan fragment is always updated, with whatever the map holds under DEFAULT.
     */
    private void updatePlans(Map<String, Counter> countersMap) {
        Counter dayPlanCounter = countersMap.get(CounterNames.DAY_PLAN);
        Counter nightPlanCounter = countersMap.get(CounterNames.NIGHT_PLAN);

        int viewsSize;
        if (dayPlanCounter == null && nightPlanCounter == null) {
            viewsSize = PlanProgressFragment.VIEW_SIZE_LARGE;
        } else if (dayPlanCounter == null || nightPlanCounter == null) {
            viewsSize = PlanProgressFragment.VIEW_SIZE_MEDIUM;
        } else {
            viewsSize = PlanProgressFragment.VIEW_SIZE_SMALL;
        }

        components.getDefaultPlanFragment().updateView(countersMap.get(CounterNames.DEFAULT), R.drawable.progress_default, viewsSize);

        if (dayPlanCounter != null) {
            components.getDayPlanFragment().updateView(dayPlanCounter, R.drawable.progress_day, viewsSize);
            components.getDayPlanFragment().getView().setVisibility(View.VISIBLE);
        } else {
            components.getDayPlanFragment().getView().setVisibility(View.GONE);
        }
        if (nightPlanCounter != null) {
            components.getNightPlanFragment().updateView(nightPlanCounter, R.drawable.progress_night, viewsSize);
            components.getNightPlanFragment().getView().setVisibility(View.VISIBLE);
        } else {
            components.getNightPlanFragment().getView().setVisibility(View.GONE);
        }
    }

    /**
     * Blanks the speed text and drops the baseline, so stale speed is never shown after a resume.
     */
    private void clearSpeedStats() {
        lastTrafficValueTime = null;
        trafficValue = null;
        updateSpeedWidget(null);
    }

    /**
     * Speed is computed only when a previous sample exists, the byte total has not decreased and
     * time has moved forward. Multiplying by 1000 before dividing turns a per-millisecond rate
     * into a per-second one and keeps precision: 250000 bytes over 2000 ms gives 1000*250000/2000
     * = 125000. Integer division truncates the result. If the total drops, the text is left as is
     * but the baseline is still replaced.
     */
    private void updateSpeedWithNewTotalBytes(long totalBytes, long time) {
        if (lastTrafficValueTime != null && trafficValue != null && totalBytes >= trafficValue && time > lastTrafficValueTime) {
            long bytesDelta = totalBytes - trafficValue;
            long timeDelta = time - lastTrafficValueTime;
            long bps = 1000 * bytesDelta / timeDelta;
            // update speed only if at least one connection is connected
            if (mobileDataFacade.isDataOrWifiConnected()) {
                updateSpeedWidget(bps);
            } else {
                updateSpeedWidget(null);
            }
        }
        // Runs on every sample, including rejected ones, so the next delta is always taken from
        // the latest reading.
        lastTrafficValueTime = time;
        trafficValue = totalBytes;
    }

    /**
     * A null rate clears the text; any other value is formatted through BytesFormat.formatSpeed.
     */
    private void updateSpeedWidget(Long bps) {
        TextView speedText = (TextView) findViewById(R.id.speed_text);
        if (bps != null) {
            String formatted = BytesFormat.formatSpeed(this, bps);
            speedText.setText(formatted);
        } else {
            speedText.setText("");
        }
    }

    /**
     * Mirrors registerReceivers: the three local receivers plus the network-state receiver held by
     * mobileDataFacade.
     */
    private void unregisterReceivers() {
        LocalBroadcasts.unregisterLocalReceiver(this, countersUpdatedReceiver);
        LocalBroadcasts.unregisterLocalReceiver(this, dataStateAutoChangedReceiver);
        LocalBroadcasts.unregisterLocalReceiver(this, trafficUpdateReceiver);
        mobileDataFacade.unregisterNetworkStateChangedReceiver(networkStateChangedReceiver);
    }

    private void registerReceivers() {
        LocalBroadcasts.registerLocalReceiver(this, countersUpdatedReceiver, LocalBroadcasts.COUNTERS_UPDATED);
        LocalBroadcasts.registerLocalReceiver(this, dataStateAutoChangedReceiver, LocalBroadcasts.DATA_STATE_CHANGED);
        LocalBroadcasts.registerLocalReceiver(this, trafficUpdateReceiver, LocalBroadcasts.TRAFFIC_UPDATE);
        mobileDataFacade.registerNetworkStateChangedReceiver(networkStateChangedReceiver);
    }

    /**
     * Must run after components exists. It wires the data toggle, closes the screen on a tap
     * outside the content, and opens reset prompts on long presses of the statistics rows.
     */
    private void initUI() {

        final ToggleButton toggleDataBtn = components.getDataToggleButton();
        toggleDataBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A ToggleButton has already flipped its checked state when the click listener
                // runs, so isChecked is the state the user asked for.
                if (toggleDataBtn.isChecked()) {
                    enableDataAsync();
                } else {
                    disableDataAsync();
                }
            }
        });

        toggleDataBtn.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Util.openSystemSettings(MainActivity.this);
                return true;
            }
        });

        final MainActivity activity = this;
        View mainLayout = findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap on the outer layout that no inner view consumes closes the screen.
                activity.finish();
            }
        });
        // Giving the border a listener makes it clickable, so taps inside it are consumed there
        // and do not reach the finish handler on main_layout.
        findViewById(R.id.border_outer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // do nothing - prevent click on border in main screen
            }
        });
        // reset statistic on long click
        components.getDayStatsText().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showResetPrompt(CounterNames.DAY_STATS);
                return true;
            }
        });

        components.getMonthStatsText().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showResetPrompt(CounterNames.MONTH_STATS);
                return true;
            }
        });

        components.getTotalStatsText().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showResetPrompt(CounterNames.TOTAL_STATS);
                return true;
            }
        });

        components.getSettingsIconBox().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the setup screen on its last-used tab; the menu handlers below open fixed
                // tabs.
                startActivity(SetupTabsActivity.createIntent(MainActivity.this, SetupTabsActivity.LAST_USED_TAB_EXTRA));
            }
        });
    }

    /**
     * Without mobile network info the data state is UNKNOWN and roaming is false. The toggle is
     * also resynced to the facade's real data-enabled value.
     */
    private void refreshNetworkStateText() {
        NetworkInfo mobileNetworkInfo = mobileDataFacade.getMobileNetworkInfo();
        NetworkInfo.State dataState = mobileNetworkInfo != null ? mobileNetworkInfo.getState() : NetworkInfo.State.UNKNOWN;
        boolean roaming = mobileNetworkInfo != null && mobileNetworkInfo.isRoaming();
        NetworkInfo.State wifiState = mobileDataFacade.getWifiNetworkState();
        boolean isDataEnabled = mobileDataFacade.isDataEnabled();
        refreshToggleDataButton(isDataEnabled);
        setNetworkStateText(isDataEnabled, dataState, wifiState);
        setRoamingText(roaming);
    }

    private void setRoamingText(boolean roaming) {
        TextView roamingText = (TextView) findViewById(R.id.roaming_status_text);
        roamingText.setVisibility(roaming ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks one connection to describe, in this order: data connected (only if data is enabled),
     * Wi-Fi connected, data connecting, Wi-Fi connecting, data enabled in any state, otherwise
     * none. For example, with data disabled and Wi-Fi DISCONNECTED nothing is chosen, and the text
     * becomes the DISCONNECTED "_data" string. With data enabled but DISCONNECTED, the data branch
     * shows dataState with "_data".
     */
    private void setNetworkStateText(boolean isDataEnabled, NetworkInfo.State dataState, NetworkInfo.State wifiState) {
        TextView textConnectingState = (TextView) findViewById(R.id.network_state_text);

        Boolean chosenStateIsData;
        if (isDataEnabled && dataState == NetworkInfo.State.CONNECTED) {
            chosenStateIsData = true;
        } else if (wifiState == NetworkInfo.State.CONNECTED) {
            chosenStateIsData = false;
        } else if (isDataEnabled && dataState == NetworkInfo.State.CONNECTING) {
            chosenStateIsData = true;
        } else if (wifiState == NetworkInfo.State.CONNECTING) {
            chosenStateIsData = false;
        } else if (isDataEnabled) {
            chosenStateIsData = true;
        } else {
            chosenStateIsData = null;
        }

        if (chosenStateIsData == null) {
            textConnectingState.setText(toLocalizedNetworkState(NetworkInfo.State.DISCONNECTED, "_data"));
        } else if (chosenStateIsData) {
            textConnectingState.setText(toLocalizedNetworkState(dataState, "_data"));
        } else {
            textConnectingState.setText(toLocalizedNetworkState(wifiState, "_wifi"));
        }
    }

    private void refreshToggleDataButton(boolean dataEnabled) {
        ToggleButton toggleData = components.getDataToggleButton();
        toggleData.setChecked(dataEnabled);
    }

    private void onMenuPreferences() {
        startActivity(SetupTabsActivity.createIntent(this, SetupTabsActivity.SETTINGS_TAB_EXTRA));
    }

    private void onMenuEditPlan() {
        startActivity(SetupTabsActivity.createIntent(this, SetupTabsActivity.DATA_PLAN_TAB_EXTRA));
    }

    private void onMenuTasks() {
        startActivity(SetupTabsActivity.createIntent(this, SetupTabsActivity.TASKS_TAB_EXTRA));
    }
    //endregion

    //region ============================== ui actions ==============================

    private void disableDataAsync() {
        enableData(false);
    }

    /**
     * Before enabling, checks every user counter synchronously on the UI thread. If any counter is
     * active and over its limit, it shows a toast, unchecks the toggle and leaves data off; only
     * otherwise does enableData(true) run in the background.
     */
    private void enableDataAsync() {
        ToggleButton toggleBtn = components.getDataToggleButton();
        long now = System.currentTimeMillis();
        Map<String, Counter> counters = counterDal.loadUserCounters();
        for (Counter counter : counters.values()) {
            if (counter.isActiveAndLimitExceeded(now)) {
                showToast(R.string.toast_auto_turned_off);
                toggleBtn.setChecked(false);
                return;
            }
        }

        enableData(true);
    }

    /**
     * The toast is anchored to the top with an offset of three quarters of the screen height. An
     * 800 px screen gives 800 - 200 = 600.
     */
    final protected void showToast(int resId) {
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
        final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        //4 to place in bottom 1/4 of screen
        final int verticalOffset = screenHeight - (screenHeight / 4);
        toast.setGravity(Gravity.TOP, 0, verticalOffset);
        toast.show();
    }

    /**
     * Changes the data state on a background thread. Afterward, if the device cannot toggle data,
     * the button is forced checked and disabled so it stops taking input. The app notification is
     * refreshed only when the activity is not paused.
     */
    private void enableData(final boolean enabled) {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                mobileDataFacade.setDataEnabled(enabled);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!paused) {
                    if (!mobileDataFacade.isDataToggleSupported()) {
                        L.w(TAG, "Can't change Data state with toggle button, device not supported");
                        showToast(R.string.device_not_supported_toast);
                        components.getDataToggleButton().setChecked(true);
                        components.getDataToggleButton().setEnabled(false);
                    }
                    notificationsManager.updateAppNotification();
                }
            }
        }.execute();
    }
    //endregion

    private CharSequence toLocalizedNetworkState(NetworkInfo.State state, String source) {
        int identifier = getResources().getIdentifier(state.name() + source, "string", getPackageName());
        return getResources().getString(identifier);
    }

    // region ============================== only once ==============================
    private class Components {
        private View settingsIconBox = findViewById(R.id.settings_icon_box);
        private final ToggleButton dataToggleButton = (ToggleButton) findViewById(R.id.mobile_data_toggle);
        private TextView totalStatsText = (TextView) findViewById(R.id.stats_total);
        private TextView monthStatsText = (TextView) findViewById(R.id.stats_month);
        private TextView dayStatsText = (TextView) findViewById(R.id.stats_day);

        private final PlanProgressFragment defaultPlanFragment = (PlanProgressFragment) getSupportFragmentManager().findFragmentById(R.id.default_plan_fragment);
        private final PlanProgressFragment dayPlanFragment = (PlanProgressFragment) getSupportFragmentManager().findFragmentById(R.id.day_plan_fragment);
        private final PlanProgressFragment nightPlanFragment = (PlanProgressFragment) getSupportFragmentManager().findFragmentById(R.id.night_plan_fragment);

        private View getSettingsIconBox() {
            return settingsIconBox;
        }

        private TextView getTotalStatsText() {
            return totalStatsText;
        }

        private TextView getMonthStatsText() {
            return monthStatsText;
        }

        private TextView getDayStatsText() {
            return dayStatsText;
        }

        private ToggleButton getDataToggleButton() {
            return dataToggleButton;
        }

        public PlanProgressFragment getDefaultPlanFragment() {
            return defaultPlanFragment;
        }

        public PlanProgressFragment getDayPlanFragment() {
            return dayPlanFragment;
        }

        public PlanProgressFragment getNightPlanFragment() {
            return nightPlanFragment;
        }
    }
    // endregion

    private WhatsNewDialog getWhatsNewDialog() {
        if (whatsNewDialog == null) {
            whatsNewDialog = new WhatsNewDialog(this, WHATS_NEW_DIALOG_ID);
        }
        return whatsNewDialog;
    }

    /**
     * Shows the dialog only when a previous version was stored and differs from the current one,
     * ignoring case. A first run (null) shows nothing. The current version is always stored, so
     * the dialog appears once per upgrade: stored "1.2" and current "1.3" shows it and then stores
     * "1.3".
     */
    private void showWhatsNewForNewVersion() {
        String currentVersion = Util.getVersionName(this);
        String lastRunVersion = prefs.getLastRunVersion();
        if (lastRunVersion != null && !currentVersion.equalsIgnoreCase(lastRunVersion)) {
            getWhatsNewDialog().showDialog();
        }
        prefs.setLastRunVersion(currentVersion);
    }

    /**
     * The message comes from ResetPromptMapping and is null when the counter name has no entry. On
     * "yes" the counter is renewed synchronously on the UI thread and the statistics are then
     * reloaded in the background.
     */
    private void showResetPrompt(final String counterName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resetPromptMapping.findPrompt(counterName));
        builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                counterDal.renew(counterName);
                updateStatsAsync();
            }
        });
        builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts to the UI thread so it can be called from a receiver or a dialog callback; results are
     * dropped if the activity pauses before the load finishes.
     */
    private void updateStatsAsync() {
        runOnUiThread(new Runnable() {
            public void run() {
                AsyncTask<Void, Void, Map<String, Counter>> task = new AsyncTask<Void, Void, Map<String, Counter>>() {
                    protected Map<String, Counter> doInBackground(Void... params) {
                        return counterDal.loadStats();
                    }

                    @Override
                    protected void onPostExecute(Map<String, Counter> counters) {
                        if (!paused) {
                            updateStats(counters);
                        }
                    }
                };
                task.execute();
            }
        });
    }

    /**
     * statsMap must contain all three statistics keys, because updateStatItem calls a method on
     * each counter it receives.
     */
    private void updateStats(Map<String, Counter> statsMap) {
        updateStatItem(components.getDayStatsText(), statsMap.get(CounterNames.DAY_STATS));
        updateStatItem(components.getMonthStatsText(), statsMap.get(CounterNames.MONTH_STATS));
        updateStatItem(components.getTotalStatsText(), statsMap.get(CounterNames.TOTAL_STATS));
    }

    private void updateStatItem(TextView textView, Counter counter) {
        String formatted = BytesFormat.formatGeneric(this, counter.getTotalBytesCounted());
        textView.setText(formatted);
    }


    /**
     * Pairs two parallel string arrays by index: each entry of the mapping array is a counter
     * name, and the entry at the same index in the prompt array is its message. The prompt array
     * must be at least as long as the mapping array, or the loop throws
     * ArrayIndexOutOfBoundsException. If a name repeats, the later prompt wins.
     */
    private static class ResetPromptMapping {
        private final HashMap<String, String> mapping = new HashMap<String, String>();

        private ResetPromptMapping(Context context) {
            String[] prompt = context.getResources().getStringArray(R.array.reset_statistic_prompt);
            String[] promptMapping = context.getResources().getStringArray(R.array.reset_statistic_prompt_mapping);
            for (int i = 0; i < promptMapping.length; i++) {
                mapping.put(promptMapping[i], prompt[i]);
            }
        }

        public String findPrompt(String counterName) {
            return mapping.get(counterName);
        }
    }
}
