/*
 * Switches mobile data by reaching, through reflection, the hidden telephony interface behind
 * TelephonyManager and calling its enable or disable data connectivity method. Because it cannot
 * read the real state, it remembers the last state it set, and isDataEnabled returns that cached
 * value, which starts as true. Exceptions lower a failure counter, successful calls refill it, and
 * isSupported needs it above zero.
 */
package com.telnelia.datalock.inventory.mobiledata;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.telnelia.datalock.inventory.L;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mobile data locker for android 2.2 and older (Build.VERSION.SDK_INT <= 8)
 */
public class FroyoDataLocker implements MobileDataLocker {

  private final static String TAG = FroyoDataLocker.class.getSimpleName();
  private static final int TRY_COUNT = 3;

  private final Context context;
  private final AtomicInteger supported;

  private final AtomicBoolean dataEnabledState = new AtomicBoolean(true);
  private final AtomicBoolean dataEnabledStateIsUnknown = new AtomicBoolean(true);

  public FroyoDataLocker(Context context) {
    this.context = context;

    // Only SDK levels up to FROYO start with tries.
    supported = new AtomicInteger(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ? TRY_COUNT : 0);
  }

  public boolean isSupported() {
    return supported.get() > 0;
  }

  public boolean isDataEnabled() {
    return dataEnabledState.get();
  }

  @SuppressWarnings("unchecked")
  public boolean setDataEnabled(boolean enable) {
    try {
      boolean stateChanged;
      L.i(TAG, "Starting setDataEnabled(" + enable + ")");

      final TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

      // getDeclaredMethod searches only the runtime class itself, so the method must be declared
      // there and not only in a superclass.
      Class telephonyManagerClass = Class.forName(telephonyService.getClass().getName());
      Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
      getITelephonyMethod.setAccessible(true);
      Object telephonyInterface = getITelephonyMethod.invoke(telephonyService);

      Class telInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
      Method dataConnSwitchMethod;
      if (enable) {
        dataConnSwitchMethod = telInterfaceClass.getDeclaredMethod("enableDataConnectivity");
      } else {
        dataConnSwitchMethod = telInterfaceClass.getDeclaredMethod("disableDataConnectivity");
      }
      dataConnSwitchMethod.setAccessible(true);
      // The returned Boolean is only logged; it does not affect stateChanged or the cached state.
      Boolean telephonyResponse = (Boolean) dataConnSwitchMethod.invoke(telephonyInterface);
      L.i(TAG, "ITelephony returned result: " + telephonyResponse);

      supported.set(TRY_COUNT);

      // The first successful call always reports a change because the previous state is unknown.
      // Later calls compare with the cached value, so enable after enable returns false.
      if (dataEnabledStateIsUnknown.get()) {
        dataEnabledStateIsUnknown.set(false);
        dataEnabledState.set(enable);
        stateChanged = true;
        L.i(TAG, "Finished setDataEnabled, we don't know the prev state, so assume stateChanged is true");
      } else {
        stateChanged = dataEnabledState.get() != enable;
        dataEnabledState.set(enable);
        L.i(TAG, "Finished setDataEnabled, stateChanged: " + stateChanged);
      }

      return stateChanged;
    } catch (Exception e) {
      L.w(TAG, "Exception in setDataEnabled", e);
      supported.decrementAndGet();
    }
    return false;
  }
}
