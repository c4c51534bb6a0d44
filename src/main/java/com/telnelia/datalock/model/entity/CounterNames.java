/*
 * Defines the fixed string names that identify counters and sorts them into two groups: three
 * user-facing plan counters and three statistics counters. Helpers decide which names are user
 * counters, which may be deleted or have their activation time changed, and how a user counter is
 * shown on screen. Only the two plan names, not DEFAULT, pass the delete and activation-time
 * checks.
 */
package com.telnelia.datalock.model.entity;

import android.content.Context;

import com.telnelia.datalock.R;

public final class CounterNames {


    public static final String DAY_PLAN = "DAY_PLAN";
    public static final String NIGHT_PLAN = "NIGHT_PLAN";

    public static final String DEFAULT = "DEFAULT";

    public static final String DAY_STATS = "DAY_STATS";
    public static final String MONTH_STATS = "MONTH_STATS";
    public static final String TOTAL_STATS = "TOTAL_STATS";



    public static final String[] STATS = {DAY_STATS, MONTH_STATS, TOTAL_STATS};

    public static final String[] USER_COUNTERS = {DEFAULT, DAY_PLAN, NIGHT_PLAN};


    /**
     * The constants are the receivers of equals, so a null name returns false instead of throwing.
     */
    public static boolean isUserCounter(String name) {
        return DEFAULT.equals(name) || DAY_PLAN.equals(name) || NIGHT_PLAN.equals(name);
    }

    /**
     * Only the three user counter names resolve. A statistics name such as DAY_STATS throws
     * RuntimeException, and a null name throws NullPointerException at the first equals call.
     */
    public static String getCounterDisplayName(Context context, String name) {
        String counterDisplayName;
        if (name.equals(DEFAULT)) {
            counterDisplayName = context.getString(R.string.default_plan_display_name);
        } else if (name.equals(DAY_PLAN)) {
            counterDisplayName = context.getString(R.string.day_plan_display_name);
        } else if (name.equals(NIGHT_PLAN)) {
            counterDisplayName = context.getString(R.string.night_plan_display_name);
        } else {
            throw new RuntimeException("Unknown Counter name: " + name);
        }
        return counterDisplayName;
    }

    public static boolean deleteAllowed(String name) {
        return DAY_PLAN.equals(name) || NIGHT_PLAN.equals(name);
    }

    public static boolean changeActivationTimeAllowed(String name) {
        return DAY_PLAN.equals(name) || NIGHT_PLAN.equals(name);
    }
}
