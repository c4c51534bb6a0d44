/*
 * Day names as written in a cron expression's day-of-week field.
 */
package com.telnelia.datalock.inventory.cron;

public enum DayOfWeek {
  MON, TUE, WED, THU, FRI, SAT, SUN
}
