/*
 * Contract each locker implements: support check, state read, state switch.
 */
package com.telnelia.datalock.inventory.mobiledata;

interface MobileDataLocker {
  boolean isSupported();

  boolean isDataEnabled();

  boolean setDataEnabled(boolean enable);
}
