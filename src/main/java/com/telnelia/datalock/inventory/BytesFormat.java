/*
 * Turns byte counts into short display strings whose unit labels come from app resources.
 * createGeneric picks a unit and a number of decimals from fixed thresholds, so larger amounts
 * show fewer decimals. formatGeneric prints that as "value unit" and formatSpeed adds a per-second
 * label. formatIntegral prints a whole number in the largest unit that divides the count exactly.
 * formatUsage scales the used amount to the limit's unit so both share one label. test logs sample
 * outputs through L.i.
 */
package com.telnelia.datalock.inventory;

import android.content.Context;

import com.telnelia.datalock.R;

import java.util.Locale;

public class BytesFormat {
    private static final String TAG = BytesFormat.class.getSimpleName();
    private String value;
    private String unit;

    /**
     * Example: 3145728 bytes divides exactly by MB and gives "3" with the MB label, while 1536
     * bytes is not a whole KB and prints as "1536" with the byte label.
     */
    public static String formatIntegral(Context context, long bytes) {
        BytesValue bytesValue = BytesValue.createIntegralValue(bytes);
        return new BytesFormat(Long.toString(bytesValue.getValueAsLong()),
                BytesUnit.unitToString(context, bytesValue.getUnit())).toStringValue();
    }

    // General formatting thresholds, increase it to increase accuracy, decrease it to compress better
    private static final long ACCURACY_CUT_OFF = 128;
    /**
     * Every cutoff below is compared with <=, so a value equal to a cutoff keeps the finer
     * precision: 9216 bytes gives "9.00" kB, while 9217 gives "9.0" kB.
     */
    private static final long ACCURACY_HUNDREDTHS_CUT_OFF = 9 * 1024;
    private static final long ACCURACY_TENTHS_CUT_OFF = 99 * 1024;
    private static final long ACCURACY_HUNDREDTHS_CUT_OFF_KB = 9 * 1024 * 1024;
    private static final long ACCURACY_TENTHS_CUT_OFF_KB = 99 * 1024 * 1024;
    private static final long ACCURACY_NO_FRACTION_CUT_OFF_KB = 999 * 1024 * 1024L;
    /**
     * The trailing L makes the final multiplication long; the full product, about 9.7 billion,
     * would overflow int.
     */
    private static final long ACCURACY_HUNDREDTHS_CUT_OFF_MB = 9 * 1024 * 1024 * 1024L;

    public static String formatGeneric(Context context, long bytes) {
        return createGeneric(context, bytes).toStringValue();
    }


    public static String formatSpeed(Context context, long bytes) {
        return createGeneric(context, bytes).toSpeedString(context);
    }

    /**
     * Example: a limit of exactly 2 GB gives GB and "2", and 512 MB counted becomes 0.5 GB,
     * printed "0.50". A zero limit falls back to MB. Unlike createGeneric, these two String.format
     * calls use the default locale, so the decimal mark follows the device.
     */
    public static String formatUsage(Context context, long bytesCounted, long bytesLimit) {
        BytesValue limit = BytesValue.createIntegralValue(bytesLimit);
        BytesValue counted = BytesValue.create(bytesCounted, limit.getUnit());
        String countedStr = String.format(findFloatFormat(counted.getValue()), counted.getValue());
        String limitStr = String.format("%.0f", limit.getValue());
        String unitStr = BytesUnit.unitToString(context, limit.getUnit());
        return Util.getString(context, R.string.data_used_format, countedStr, limitStr, unitStr);
    }

    /**
     * Keeps roughly three significant digits: 9.5 becomes "9.50", 42.3 becomes "42.3", and 150
     * becomes "150".
     */
    private static String findFloatFormat(float f) {
        String format;
        if (f < 10f) {
            format = "%.2f";
        } else if (f < 100f) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        return format;
    }

    private static BytesFormat createGeneric(Context context, long bytes) {
        String formatted;
        BytesFormat format;
        // Below 128 the raw count is printed, and negative counts land here too. 128 bytes jumps
        // to kB as 0.125, which rounds half up to "0.13". Locale.US in each branch fixes the dot
        // as the decimal mark.
        if (bytes < ACCURACY_CUT_OFF) {
            formatted = String.format(Locale.US, "%d", bytes);
            format = new BytesFormat(formatted, context.getString(R.string.unit_byte));
        } else if (bytes <= ACCURACY_HUNDREDTHS_CUT_OFF) {
            formatted = String.format(Locale.US, "%.2f", bytes / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_kilo_byte));
        } else if (bytes <= ACCURACY_TENTHS_CUT_OFF) {
            formatted = String.format(Locale.US, "%.1f", bytes / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_kilo_byte));
        } else if (bytes <= ACCURACY_HUNDREDTHS_CUT_OFF_KB) {
            formatted = String.format(Locale.US, "%.2f", bytes / 1024.0 / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_mega_byte));
        } else if (bytes <= ACCURACY_TENTHS_CUT_OFF_KB) {
            formatted = String.format(Locale.US, "%.1f", bytes / 1024.0 / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_mega_byte));
        } else if (bytes <= ACCURACY_NO_FRACTION_CUT_OFF_KB) {
            // From 99 MB up to 999 MB whole megabytes are shown; 999 MB itself equals the cutoff
            // and prints "999".
            formatted = String.format(Locale.US, "%.0f", bytes / 1024.0 / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_mega_byte));
        } else if (bytes <= ACCURACY_HUNDREDTHS_CUT_OFF_MB) {
            formatted = String.format(Locale.US, "%.2f", bytes / 1024.0 / 1024.0 / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_giga_byte));
        } else {
            formatted = String.format(Locale.US, "%.1f", bytes / 1024.0 / 1024.0 / 1024.0);
            format = new BytesFormat(formatted, context.getString(R.string.unit_giga_byte));
        }
        return format;
    }

    private BytesFormat(String value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    private String toStringValue() {
        return String.format(Locale.US, "%s %s", value, unit);
    }

    private String toSpeedString(Context context) {
        // Same value and unit as toStringValue, followed by "/" and the resource label for a
        // second.
        return String.format(Locale.US, "%s %s/%s", value, unit, context.getString(R.string.unit_second));
    }


    public static void test(Context context) {
        L.i(TAG, "127 B: " + BytesFormat.formatGeneric(context, 127));
        L.i(TAG, "128 B: " + BytesFormat.formatGeneric(context, 128));
        L.i(TAG, "9 kB: " + BytesFormat.formatGeneric(context, 9 * 1024));
        L.i(TAG, "10 kB: " + BytesFormat.formatGeneric(context, 10 * 1024));
        L.i(TAG, "99 kB: " + BytesFormat.formatGeneric(context, 99 * 1024));
        L.i(TAG, "100 kB: " + BytesFormat.formatGeneric(context, 100 * 1024));
        L.i(TAG, "9 MB: " + BytesFormat.formatGeneric(context, 9 * 1024 * 1024));
        L.i(TAG, "10 MB: " + BytesFormat.formatGeneric(context, 10 * 1024 * 1024));
        L.i(TAG, "99 MB: " + BytesFormat.formatGeneric(context, 99 * 1024 * 1024));
        L.i(TAG, "100 MB: " + BytesFormat.formatGeneric(context, 100 * 1024 * 1024));
        L.i(TAG, "999 MB: " + BytesFormat.formatGeneric(context, 999 * 1024 * 1024));
        // 1000 MB is above the 999 MB cutoff, so it takes the GB branch: 1048576000 / 1073741824 =
        // 0.9766, printed "0.98".
        L.i(TAG, "1 GB: " + BytesFormat.formatGeneric(context, 1000 * 1024 * 1024));
        L.i(TAG, "9 GB: " + BytesFormat.formatGeneric(context, 9L * 1024 * 1024 * 1024));
        L.i(TAG, "10 GB: " + BytesFormat.formatGeneric(context, 10L * 1024 * 1024 * 1024));
    }
}
