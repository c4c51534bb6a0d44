/*
 * Stores, in the default shared preferences, one boolean per known mobile interface name, keyed by
 * the name itself, marking whether the data toggle uses that interface. The constructor writes a
 * value for every known name, so later reads find stored values rather than their fallbacks.
 */
package com.telnelia.datalock.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Manages choice of interfaces to enable data toggle.
 */
public class InterfacesPreferences {
    /**
     * Every interface name managed here; its order fixes the order of both getAllInterfaces and
     * getSelectedInterfaces.
     */
    private final List<String> INTERFACES_3G = Arrays.asList("rmnet", "pdp", "ppp", "uwbr", "wimax", "vsnet", "ccmni", "usb");
    
    /**
     * Selected out of the box: every name above except wimax and usb.
     */
    private final List<String> INTERFACES_3G_DEFAULT = Arrays.asList("rmnet", "pdp", "ppp", "uwbr", "vsnet", "ccmni");
    
    private final SharedPreferences sharedPreferences;

    public InterfacesPreferences(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        initDefaultValues();
    }

    /**
     * Reads each stored value with its default as fallback and writes it back, so existing user
     * choices survive and missing keys get defaults; on a fresh install wimax and usb become false
     * and the rest true.
     */
    private void initDefaultValues() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String interfaceName : INTERFACES_3G) {
            boolean isDefault = INTERFACES_3G_DEFAULT.contains(interfaceName);
            boolean isSelected = sharedPreferences.getBoolean(interfaceName, isDefault);

            editor.putBoolean(interfaceName, isSelected);
        }

        editor.commit();
    }

    public List<String> getAllInterfaces() {
        return new ArrayList<String>(INTERFACES_3G);
    }

    public List<String> getSelectedInterfaces() {
        ArrayList<String> interfaces = new ArrayList<String>(INTERFACES_3G.size());

        for (String interfaceName : INTERFACES_3G) {
            boolean isSelected = sharedPreferences.getBoolean(interfaceName, true);
            if (isSelected) {
                interfaces.add(interfaceName);
            }
        }

        return interfaces;
    }

    public void resetToDefault() {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        for (String interfaceName : INTERFACES_3G) {
            boolean isDefault = INTERFACES_3G_DEFAULT.contains(interfaceName);
            editor.putBoolean(interfaceName, isDefault);
        }

        editor.commit();
    }

    public boolean isSelected(String interfaceName) {
        // Returns false for any name never stored, including names outside INTERFACES_3G.
        return sharedPreferences.getBoolean(interfaceName, false);
    }
}
