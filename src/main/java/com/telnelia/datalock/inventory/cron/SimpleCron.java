/*
 * Holds a cron expression as its space-separated fields so the minute, hour, day-of-month and
 * day-of-week fields can be read, changed and written back, and sorts an expression into a daily,
 * weekly, monthly or total period. Fields are addressed by fixed position in the Quartz layout,
 * where index 0 is seconds and 4 is month. Every read goes through getString, which returns null
 * for a missing or empty field, so a short or empty expression reads as unspecified instead of
 * throwing.
 */
package com.telnelia.datalock.inventory.cron;

import android.text.TextUtils;

/**
 * Simple java model for a space-separated cron expression
 * Reads and writes only the Minutes, Hours, Day-of-Month and Day-of-Week values, with the ability to calculate the cron period
 * To view all available parameters, see the CronExpression class
 */
public final class SimpleCron {
  public static final String LAST = "L";
  private static final String ANY = "*";
  private static final String NOT_DEFINED = "?";
  private static final String SEPARATOR = " ";

  /**
   * Positions in the split array; 0 (seconds), 4 (month) and 6 (year) are kept as they are but
   * never read or written here.
   */
  private static final int MINUTE = 1;
  private static final int HOUR = 2;
  private static final int DAY_OF_MONTH = 3;
  private static final int DAY_OF_WEEK = 5;

  private final String[] split;

  public static SimpleCron createNewOrEmpty(String value) {
    SimpleCron cron;
    if (TextUtils.isEmpty(value)) {
      cron = new SimpleCron();
    } else {
      cron = new SimpleCron(value);
    }
    return cron;
  }

  /**
   * Example: EVERY_DAY gives minute 0, hour 0, day-of-month '*' and day-of-week '?', so the result
   * is DAY; EVERY_WEEK gives WEEK and EVERY_MONTH gives MONTH; NEVER (empty) leaves every field
   * null, so the result is TOTAL. Any other mix, such as both day fields set, throws
   * IllegalArgumentException.
   */
  public static CronPeriod getPeriodCode(String expression) {
    SimpleCron cron = SimpleCron.createNewOrEmpty(expression);

    CronPeriod type;
    if (cron.isMinuteSpecified() && cron.isHourSpecified() && !cron.isDayOfMonthSpecified() && !cron.isDayOfWeekSpecified()) {
      type = CronPeriod.DAY;
    } else if (cron.isMinuteSpecified() && cron.isHourSpecified() && cron.isDayOfMonthSpecified() && !cron.isDayOfWeekSpecified()) {
      type = CronPeriod.MONTH;
    } else if (cron.isMinuteSpecified() && cron.isHourSpecified() && cron.isDayOfWeekSpecified() && !cron.isDayOfMonthSpecified()) {
      type = CronPeriod.WEEK;
    } else if (!cron.isMinuteSpecified() && !cron.isHourSpecified() && !cron.isDayOfMonthSpecified() && !cron.isDayOfWeekSpecified()) {
      type = CronPeriod.TOTAL;
    } else {
      throw new IllegalArgumentException("Illegal cron expression: " + expression);
    }

    return type;
  }

  /**
   * Creates a completely empty cron expression
   */
  private SimpleCron() {
    split = new String[0];
  }

  public SimpleCron(String value) {
    // Splitting on single spaces keeps empty tokens between doubled spaces, which getString then
    // reads as null; String.split drops trailing empty tokens.
    split = value.split(SEPARATOR);
  }

  public SimpleCron(SimpleCron currentCron) {
    // Copies the array so setters on the copy leave the source unchanged.
    split = currentCron.split.clone();
  }

  public Integer getMinute() {
    return getInteger(MINUTE);
  }

  public Integer getHour() {
    return getInteger(HOUR);
  }

  public Integer getDayOfMonth() {
    return getInteger(DAY_OF_MONTH);
  }

  public DayOfWeek getDayOfWeek() {
    // The field must be exactly one enum name such as MON; a null, '?' or '*' field makes valueOf
    // throw.
    return DayOfWeek.valueOf(getString(DAY_OF_WEEK));
  }

  public SimpleCron setMinute(String value) {
    return setValue(MINUTE, value);
  }

  public SimpleCron setHour(String value) {
    return setValue(HOUR, value);
  }

  public SimpleCron setDayOfMonth(String value) {
    return setValue(DAY_OF_MONTH, value);
  }

  public SimpleCron setDayOfWeek(DayOfWeek value) {
    return setValue(DAY_OF_WEEK, value.name());
  }


  public boolean isMinuteSpecified() {
    return isSpecified(getString(MINUTE));
  }

  public boolean isHourSpecified() {
    return isSpecified(getString(HOUR));
  }

  public boolean isDayOfMonthSpecified() {
    return isSpecified(getString(DAY_OF_MONTH));
  }

  public boolean isDayOfWeekSpecified() {
    return isSpecified(getString(DAY_OF_WEEK));
  }

  public boolean isDayOfMonthIntegerSpecified() {
    // 'L' (last day) counts as specified by isDayOfMonthSpecified but is excluded here.
    return !isLastDayOfMonth() && isSpecified(getString(DAY_OF_MONTH));
  }

  public String toStringExpression() {
    StringBuilder result = new StringBuilder();
    for (String s : split) result.append(s).append(SEPARATOR);
    return result.toString().trim();
  }

  public boolean isFirstDayOfMonth() {
    return "1".equals(getString(DAY_OF_MONTH)) ;
  }

  public boolean isLastDayOfMonth() {
    return isLast(getString(DAY_OF_MONTH));
  }


  /**
   * The expression must already have a field at index, so on an instance from createNewOrEmpty
   * with empty input the setters throw ArrayIndexOutOfBoundsException; they change this instance
   * in place and return it for chaining.
   */
  private SimpleCron setValue(int index, String value) {
    split[index] = value;
    return this;
  }

  private Integer getInteger(int index) {
    String value = getString(index);
    Integer result = null;
    try {
      if (value != null) {
        // Non-numeric fields such as '*', '?' or 'L' fail to parse and yield null.
        result = Integer.parseInt(value);
      }
    } catch (NumberFormatException ignored) {
    }
    return result;
  }

  private String getString(int index) {

    if (index >= split.length) {
      return null;
    }

    String value = split[index];
    if (TextUtils.isEmpty(value)) {
      return null;
    } else {
      return value;
    }
  }

  private boolean isSpecified(String value) {
    return value != null && !isAny(value) && !isNotDefined(value);
  }

  private boolean isNotDefined(String value) {
    return NOT_DEFINED.equals(value);
  }

  private boolean isAny(String value) {
    return ANY.equals(value);
  }

  private boolean isLast(String value) {
    return LAST.equals(value);
  }
}
