/*
 * Lists binary byte units with their sizes, picks the largest unit that divides a count exactly,
 * and maps each unit to its resource label.
 */
package com.telnelia.datalock.inventory;

import android.content.Context;

import com.telnelia.datalock.R;

public enum BytesUnit {
    /**
     * GB is 2^30, which still fits in the int field.
     */
    B(1), KB(1024), MB(1024 * 1024), GB(1024 * 1024 * 1024);

    private int bytes;

    BytesUnit(int value) {
        this.bytes = value;
    }

    public int bytes() {
        return bytes;
    }

    /**
     * Zero maps to MB rather than B. Otherwise the first exact divisor wins, checked from GB down:
     * 5242880 gives MB, 1536 gives B.
     */
    public static BytesUnit findIntegralUnit(long bytes) {
        return bytes == 0 ? MB : bytes % GB.bytes() == 0 ? GB :
                bytes % MB.bytes() == 0 ? MB :
                        bytes % KB.bytes() == 0 ? KB : B;
    }

    public static String unitToString(Context context, BytesUnit unit) {
        String result;
        switch (unit) {
            case B:
                result = context.getString(R.string.unit_byte);
                break;
            case KB:
                result = context.getString(R.string.unit_kilo_byte);
                break;
            case MB:
                result = context.getString(R.string.unit_mega_byte);
                break;
            case GB:
                result = context.getString(R.string.unit_giga_byte);
                break;
            default:
                throw new IllegalArgumentException("Unknown unit type");
        }
        return result;
    }
}
