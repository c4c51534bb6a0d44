/*
 * Static assertion helpers that log a failure at error level and hand it to reportError, wrapping
 * a bare message in an AssertException first.
 */
package com.telnelia.datalock.inventory.errorreport;

import android.content.Context;

import com.telnelia.datalock.DataLockApplication;
import com.telnelia.datalock.inventory.L;

public class AppAssert {
  private static final String TAG = AppAssert.class.getSimpleName();

  /**
   * Overloads without a Context use the application context from DataLockApplication.
   */
  public static void fail(Exception e) {
    fail(DataLockApplication.getContext(), e);
  }

  public static void fail(Context context, String msg) {
    L.e(TAG, "Assertion failed: " + msg);

    reportError(context, new AssertException(msg));
  }

  public static void fail(Context context, Exception e) {
    L.e(TAG, "Assertion failed", e);

    reportError(context, e);
  }

  public static void assertTrue(boolean assertion, String msg) {
    assertTrue(DataLockApplication.getContext(), assertion, msg);
  }

  /**
   * Does nothing when the assertion holds; only a false assertion is logged and reported.
   */
  public static void assertTrue(Context context, boolean assertion, String msg) {
    if (!assertion) {
      L.e(TAG, "Assert failed: " + msg);
      reportError(context, new AssertException(msg));
    }
  }

  private static void reportError(Context context, Exception exception) {
  }
}
