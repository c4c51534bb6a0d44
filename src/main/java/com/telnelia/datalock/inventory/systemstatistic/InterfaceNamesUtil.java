/*
 * Treats an interface as matching when its real name contains the short name anywhere, so "wlan0"
 * matches "wl".
 */
package com.telnelia.datalock.inventory.systemstatistic;

public class InterfaceNamesUtil {
    public static boolean compare(String shortInterfaceName, String realInterfaceName) {
        return realInterfaceName.contains(shortInterfaceName);
    }
}
