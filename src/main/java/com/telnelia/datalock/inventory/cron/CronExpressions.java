/*
 * Computes the next fire time of a Quartz cron expression after a given date, and checks cron
 * strings for validity. Any parse or evaluation exception becomes a logged message and a null or
 * false result instead of a thrown error. The public next-time method first filters out missing
 * input, then parses with createCronExpression and evaluates with the private overload; a null
 * from either step is passed back to the caller.
 */
package com.telnelia.datalock.inventory.cron;

import android.text.TextUtils;

import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.errorreport.AppAssert;

import java.util.Date;

import org.quartz.CronExpression;

public final class CronExpressions {
  private static final String TAG = CronExpressions.class.getSimpleName();

  public static final String EVERY_DAY = "0 0 0 * * ? *";
  public static final String EVERY_WEEK = "0 0 0 ? * MON *";
  public static final String EVERY_MONTH = "0 0 0 1 * ? *";
  public static final String NEVER = "";

  /**
   * Returns null for a null date, the epoch instant (getTime() == 0), a null or empty cron such as
   * NEVER, an unparseable expression, or a Quartz evaluation error.
   */
  public static Date getNextValidTimeAfter(Date date, String cron) {
    Date result = null;
    if (date != null && date.getTime() != 0 && !TextUtils.isEmpty(cron)) {
      CronExpression cronExpression = createCronExpression(cron);
      result = getNextValidTimeAfter(cronExpression, date);
    }
    return result;
  }

  private static CronExpression createCronExpression(String cron) {
    CronExpression cronExpression;
    try {
      cronExpression = new CronExpression(cron);
    } catch (Exception e) {
      L.w(TAG, String.format("Creating quartz-cron with incorrect expression; cron: %s; quartz_exception: %s %s", cron, e.getClass().getName(), e.getMessage()));
      cronExpression = null;
    }
    return cronExpression;
  }

  private static Date getNextValidTimeAfter(CronExpression cron, Date date) {
    Date nextValidDate = null;

    if (date != null && cron != null) {
      try {
        nextValidDate = cron.getNextValidTimeAfter(date);
      } catch (Exception e) {
        L.w(TAG, String.format("Can't calculate getNextValidTimeAfter; cron: %s; date: %s; quartz_exception: %s %s", cron, date, e.getClass().getName(), e.getMessage()));
      }
    }

    return nextValidDate;
  }

  public static boolean verifyCron(String cronValue) {
    if (cronValue != null && cronValue.length() > 0) {
      try {
        CronExpression ce = new CronExpression(cronValue);
        // Evaluating once catches expressions that parse but fail when a time is computed; null or
        // empty input skips the check and counts as valid.
        ce.getNextValidTimeAfter(new Date());
      } catch (Exception e) {
        L.e(TAG, "Illegal cron expression: " + cronValue, e);
        AppAssert.fail(e);
        return false;
      }
    }

    return true;
  }
}
