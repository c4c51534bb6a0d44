/*
 * Turns cellular data off and on by renaming the device's current APN records. Disabling appends a
 * marker suffix to the apn and type columns of each non-MMS record, and enabling strips the suffix
 * again. Both reading and writing query the telephony carriers provider and walk its cursor,
 * leaving every record whose type mentions mms untouched. A shared failure counter ties the three
 * interface methods together: each exception lowers it, each successful switch refills it, and
 * isSupported reports false once it reaches zero or the user preference is off.
 */
package com.telnelia.datalock.inventory.mobiledata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.model.preferences.Preferences;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * APN-based cellular data locker (non-root)
 */
class ApnDataLocker implements MobileDataLocker {
  private static final String TAG = ApnDataLocker.class.getSimpleName();
  /**
   * Number of consecutive failures allowed before isSupported turns false.
   */
  private static final int TRY_COUNT = 3;

  // Main column names
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_APN = "apn";
  private static final String COLUMN_TYPE = "type";

  private static final String SUFFIX_APN = "apndroid";

  private static final String MMS = "mms";

  private static final Uri QUERY_APNS = Uri.parse("content://telephony/carriers/current");
  private static final String[] QUERY_APNS_PROJECTION = {
      COLUMN_ID, COLUMN_APN, COLUMN_TYPE
  };

  private final Context context;
  private final AtomicInteger supported;
  private final Preferences prefs;

  public ApnDataLocker(Context context, Preferences prefs) {
    this.context = context;
    this.prefs = prefs;

    // Only SDK levels up to HONEYCOMB_MR2 start with tries; later levels start at zero, so
    // isSupported is false from the start.
    supported = new AtomicInteger(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ? TRY_COUNT : 0);
  }

  @Override
  public boolean isSupported() {
    boolean isSupported = supported.get() > 0;
    boolean allowedByUser = prefs.isApnEnabled();
    return isSupported && allowedByUser;
  }

  @Override
  public boolean isDataEnabled() {
    // On any exception, data is reported as enabled and one try is used up.
    try {
      return getApnEnabled();
    } catch (Exception e) {
      L.w(TAG, "Exception in isDataEnabled", e);
      supported.decrementAndGet();
      return true;
    }
  }

  @Override
  public boolean setDataEnabled(boolean enabled) {
    try {
      L.i(TAG, "Starting setDataEnabled(" + enabled + ")");
      boolean stateChanged = setApnEnabled(enabled);
      L.i(TAG, "Finished setDataEnabled, stateChanged: " + stateChanged);
      // A successful call, whether or not it changed anything, restores the full try count.
      supported.set(TRY_COUNT);
      return stateChanged;
    } catch (Exception e) {
      L.w(TAG, "Exception in setDataEnabled", e);
      supported.decrementAndGet();
      return false;
    }
  }


  // private data connection (GPRS) management

  /**
   * true if all data APNs are enabled
   *
   * @return {@code true} on enabled
   */
  private boolean getApnEnabled() {
      // Stays true for a null cursor or a cursor with no rows.
      boolean result = true;

      ContentResolver cr = context.getContentResolver();
      Cursor cursor = cr.query(QUERY_APNS, QUERY_APNS_PROJECTION, null, null, null);
      if (cursor == null) {
          return result;
      }

      try {
          int columnApnIndex = cursor.getColumnIndex(COLUMN_APN);
          int columnTypeIndex = cursor.getColumnIndex(COLUMN_TYPE);

          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
              String columnApn = cursor.getString(columnApnIndex);
              String columnType = cursor.getString(columnTypeIndex);

              // A single suffixed non-MMS record is enough to report data as disabled.
              if (!isMmsType(columnType) && !isApnRecordEnabled(columnApn, columnType)) {
                  result = false;
                  break;
              }
              cursor.moveToNext();
          }
      } finally {
          cursor.close();
      }

      return result;
  }

  private boolean setApnEnabled(boolean enable) {
      boolean stateChanged = false;
      ContentResolver cr = context.getContentResolver();
      // Set the value: enableValue for enabling, disableValue for disabling

      Cursor cursor = cr.query(QUERY_APNS, QUERY_APNS_PROJECTION, null, null, null);

      if (cursor == null) {
          return stateChanged;
      }

      try {
          // Reused for every row; both keys are overwritten before each update, so no value from a
          // previous row is written.
          ContentValues values = new ContentValues();

          int columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
          int columnApnIndex = cursor.getColumnIndex(COLUMN_APN);
          int columnTypeIndex = cursor.getColumnIndex(COLUMN_TYPE);

          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
              Integer columnId = cursor.getInt(columnIdIndex);
              String columnApn = cursor.getString(columnApnIndex);
              String columnType = cursor.getString(columnTypeIndex);

              if (isMmsType(columnType)) {
                  cursor.moveToNext();
                  continue;
              }

              // A record counts as disabled when either column carries the suffix. Records already
              // in the wanted state are left alone, so stateChanged is true only if some row was
              // rewritten.
              boolean doEnable = !isApnRecordEnabled(columnApn, columnType) && enable;
              boolean doDisable = isApnRecordEnabled(columnApn, columnType) && !enable;

              if (doEnable) {
                  // record is disabled, strip the suffix
                  values.put(COLUMN_APN, enableValue(columnApn));
                  values.put(COLUMN_TYPE, enableValue(columnType));
                  // Rows are matched by _id on the same current-carriers URI they were read from.
                  cr.update(QUERY_APNS, values, COLUMN_ID + "=?", new String[]{columnId.toString()});
                  stateChanged = true;
              } else if (doDisable) {
                  // record is enabled, append the suffix
                  values.put(COLUMN_APN, disableValue(columnApn));
                  values.put(COLUMN_TYPE, disableValue(columnType));
                  int rowsUpdated = cr.update(QUERY_APNS, values, COLUMN_ID + "=?", new String[]{columnId.toString()});
                  // A failed assertion is reported but does not stop the loop or change
                  // stateChanged.
                  AppAssert.assertTrue(rowsUpdated == 1, String.format(Locale.US, "rowsUpdated must be equal to 1, actual value is %d. columnId=%s; apn=%s; type=%s", rowsUpdated, columnId.toString(), columnApn, columnType));
                  stateChanged = true;
              }

              cursor.moveToNext();
          }
      } finally {
          cursor.close();
      }

      return stateChanged;
  }

  private String enableValue(String value) {
      // Example: 'internetapndroid' becomes 'internet'; a value without the suffix, or null, is
      // returned unchanged.
      return value != null && value.endsWith(SUFFIX_APN) ?
              value.substring(0, value.length() - SUFFIX_APN.length()) : value;
  }

  private String disableValue(String value) {
      // Example: 'internet' becomes 'internetapndroid' and null becomes 'apndroid'; a value that
      // already has the suffix does not get it twice.
      return value != null && value.endsWith(SUFFIX_APN) ?
              value : value == null ? SUFFIX_APN : value + SUFFIX_APN;
  }

  private boolean isApnRecordEnabled(String columnApn, String columnType) {
      return !isValueMeansDisabled(columnApn) && !isValueMeansDisabled(columnType);
  }

  private boolean isValueMeansDisabled(String columnValue) {
      return columnValue != null && columnValue.endsWith(SUFFIX_APN);
  }

  private static boolean isMmsType(String apnType) {
      // Case-insensitive substring match, so a combined type such as 'default,mms' also counts as
      // MMS and is skipped.
      return apnType != null && apnType.toLowerCase().contains(MMS);
  }

}
