package com.telnelia.datalock.view;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.telnelia.datalock.R;

/**
 * Hosts the plan, tasks and settings screens as tabs. The tab index comes from the ACTIVE_TAB
 * extra, or from the last saved index.
 */
public class SetupTabsActivity extends TabActivity {
    // Static extra for starting/restarting this activity.
    // Extra values for this extra:
	// -1 = use last tab
    public static final int LAST_USED_TAB_EXTRA = -1;
	/**
	 * These are tab indexes, so they must match the order of the addTab() calls in onCreate().
	 */
	public static final int DATA_PLAN_TAB_EXTRA = 0;
	public static final int TASKS_TAB_EXTRA = 1;
	public static final int SETTINGS_TAB_EXTRA = 2;

	private static final String ACTIVE_TAB_EXTRA = "ACTIVE_TAB";

	private final ViewPreferences viewPreferences = new ViewPreferences();

	/**
	 * activeTab is either a tab index or LAST_USED_TAB_EXTRA.
	 */
	public static Intent createIntent(Context packageContext, int activeTab) {
		Intent intent = new Intent().setClass(packageContext, SetupTabsActivity.class);
		intent.putExtra(ACTIVE_TAB_EXTRA, activeTab);
		return intent;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.ly_activity_setup_tabs);

        TabHost tabHost = getTabHost();

        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab
        Resources res = getResources(); // Resource object to get Drawables

        // Create an Intent to launch SetupPlansActivity for the tab
        intent = new Intent().setClass(this, SetupPlansActivity.class);
        // The order of the addTab() calls fixes the tab indexes.
        spec = tabHost.newTabSpec("plan")
                .setIndicator(res.getString(R.string.data_plan_tab_caption),
						res.getDrawable(R.drawable.ic_tab_dataplan))
                .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch SetupTasksActivity for the tab
        intent = new Intent().setClass(this, SetupTasksActivity.class);
        spec = tabHost.newTabSpec("tasks")
                .setIndicator(res.getString(R.string.scheduled_tasks_tab_caption),
						res.getDrawable(R.drawable.ic_tab_scheduler))
                .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch AppPreferencesActivity for the tab
        intent = new Intent().setClass(this, AppPreferencesActivity.class);
        spec = tabHost.newTabSpec("settings")
                .setIndicator(res.getString(R.string.settings_tab_caption),
						res.getDrawable(R.drawable.ic_tab_settings))
                .setContent(intent);
        tabHost.addTab(spec);

		// With no extra, the data plan tab opens.
		int currentTab = getIntent().getIntExtra(ACTIVE_TAB_EXTRA, DATA_PLAN_TAB_EXTRA);
		if (currentTab == LAST_USED_TAB_EXTRA) {
			// Set tab to last active tab.
			tabHost.setCurrentTab(viewPreferences.getLastTabIndex());
		}
		else {
			// Set tab to given tab.
			tabHost.setCurrentTab(currentTab);
		}
    }

	@Override
	protected void onPause() {
		// Saved on every pause, so LAST_USED_TAB_EXTRA restores the tab shown last.
		super.onPause();
		// Save current tab index to shared preferences.
		viewPreferences.setLastTabIndex(getTabHost().getCurrentTab());
	}

	private class ViewPreferences {
		/**
		 * Stored in the app-wide default preferences, so the key is prefixed with the class name.
		 */
		private static final String LAST_TAB_INDEX = "SetupTabsActivity.LAST_TAB_INDEX";

		private SharedPreferences preferences() {
			return PreferenceManager.getDefaultSharedPreferences(SetupTabsActivity.this);
		}

		public int getLastTabIndex() {
			return preferences().getInt(LAST_TAB_INDEX, DATA_PLAN_TAB_EXTRA);
		}

		public void setLastTabIndex(int index) {
			// commit() writes synchronously, so the value is stored before onPause() returns.
			preferences().edit().putInt(LAST_TAB_INDEX, index).commit();
		}
	}
}
