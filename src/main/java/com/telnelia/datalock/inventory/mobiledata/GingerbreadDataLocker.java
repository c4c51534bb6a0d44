/*
 * Reads and switches mobile data through the hidden service object held in ConnectivityManager's
 * mService field, calling its getMobileDataEnabled and setMobileDataEnabled methods by reflection.
 * setDataEnabled reads the current state first and calls the setter only when the state differs,
 * so its result tells whether a switch happened. Exceptions in setDataEnabled lower a failure
 * counter that successful calls refill, and isSupported needs that counter above zero.
 */
package com.telnelia.datalock.inventory.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.RootUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mobile data locker via ConnectivityManager reflection (Build.VERSION.SDK_INT >= 9; rooted devices only from 21)
 */
class GingerbreadDataLocker implements MobileDataLocker {

  private final static String TAG = GingerbreadDataLocker.class.getSimpleName();
  /**
   * Two consecutive failed switches make isSupported false.
   */
  private static final int TRY_COUNT = 2;

  private final Context context;
  private final AtomicInteger supported;
  private final boolean isDeviceSupported;

  public GingerbreadDataLocker(Context context) {
    this.context = context;

    // Example: SDK 19 qualifies without root; SDK 21 or later qualifies only when RootUtil reports
    // a rooted device; SDK below 9 never qualifies, so the counter starts at zero tries.
    isDeviceSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || RootUtil.isDeviceRooted());

    supported = new AtomicInteger(isDeviceSupported ? TRY_COUNT : 0);
  }

  public boolean isSupported() {
    return supported.get() > 0;
  }

  @SuppressWarnings("unchecked")
  public boolean isDataEnabled() {
    // On any reflection failure data is reported as enabled and, unlike in setDataEnabled, no try
    // is used up.
    boolean enabled = true;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Class connManagerClass = Class.forName(cm.getClass().getName());
      Field connectivityManagerField = connManagerClass.getDeclaredField("mService");
      connectivityManagerField.setAccessible(true);
      Object connectivityManager = connectivityManagerField.get(cm);
      Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
      Method getMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
      getMobileDataEnabledMethod.setAccessible(true);
      enabled = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
    } catch (Exception e) {
      L.w(TAG, "Exception in isDataEnabled", e);
    }

    return enabled;
  }

  @SuppressWarnings("unchecked")
  public boolean setDataEnabled(boolean enable) {
    boolean stateChanged;
    try {
      L.i(TAG, "Starting setDataEnabled(" + enable + ")");
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      Class connManagerClass = Class.forName(cm.getClass().getName());
      Field connectivityManagerField = connManagerClass.getDeclaredField("mService");
      connectivityManagerField.setAccessible(true);
      Object connectivityManager = connectivityManagerField.get(cm);
      Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
      Method getMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
      getMobileDataEnabledMethod.setAccessible(true);
      // Looked up with the primitive boolean parameter type. Both methods are resolved before
      // anything is invoked, so a missing one fails before the state is read.
      Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
      setMobileDataEnabledMethod.setAccessible(true);

      boolean currentDataState = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);

      // Equal states skip the setter but still count as a success and refill the tries.
      if (currentDataState == enable) {
        L.i(TAG, "Finished setDataEnabled, data state not changed");
        supported.set(TRY_COUNT);
        stateChanged = false;
      } else {
        // The boolean argument is boxed and matched to the reflected Boolean.TYPE parameter.
        setMobileDataEnabledMethod.invoke(connectivityManager, enable);
        supported.set(TRY_COUNT);
        L.i(TAG, "Finished setDataEnabled, data state changed");
        stateChanged = true;
      }
    } catch (Exception e) {
      L.w(TAG, "Exception in setDataEnabled", e);
      supported.decrementAndGet();
      stateChanged = false;
    }
    return stateChanged;
  }
}
