/*
 * Period kinds that SimpleCron.getPeriodCode derives from an expression's fields.
 */
package com.telnelia.datalock.inventory.cron;

public enum CronPeriod {
  DAY, MONTH, WEEK, TOTAL
}
