/*
 * Shows a preference screen of interface checkboxes inflated from XML. A reset entry restores
 * defaults through InterfacesPreferences, then syncs each visible checkbox to the stored
 * selection. The app locale is applied before super.onCreate and again on each resume.
 */
package com.telnelia.datalock.view;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.preferences.InterfacesPreferences;

import java.util.List;

public class InterfacesPreferenceActivity extends PreferenceActivity {

    private InterfacesPreferences interfacesPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate and before the preferences are inflated, so the screen's
        // texts use the app locale.
        Util.initLocaleForActivity(this);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_group_interfaces);


        Registry registry = Registry.getInstance(this);
        interfacesPreferences = registry.getInterfacesPreferences();

        findPreference(getString(R.string.interfaces_activity_reset_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onResetClicked();
                return true;
            }
        });

    }

    private void onResetClicked() {
        // Resetting changes the stored values, but checkboxes already on screen keep their old
        // state, so each one is updated here. Every interface name is used as its preference key.
        interfacesPreferences.resetToDefault();
        List<String> allInterfaces = interfacesPreferences.getAllInterfaces();
        for (String name : allInterfaces) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(name);
            checkBoxPreference.setChecked(interfacesPreferences.isSelected(name));
        }
    }

    @Override
    protected void onResume() {
        // Reapplied on every resume, before super.onResume.
        Util.initLocaleForActivity(this);

        super.onResume();
    }
}
