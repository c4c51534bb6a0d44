/*
 * Holds an amount as a float in a given unit. The factories divide the byte count by the unit
 * size; getBytes multiplies it back.
 */
package com.telnelia.datalock.inventory;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;

public class BytesValue implements Serializable {
    private float value;
    private BytesUnit unit;

    public static BytesValue createIntegralValue(long bytes) {
        BytesUnit unit = BytesUnit.findIntegralUnit(bytes);
        // The float cast makes this a fractional division, so 1536 bytes in KB is 1.5 rather than
        // 1.
        return new BytesValue(bytes / (float) unit.bytes(), unit);
    }

    public static BytesValue create(long bytes, BytesUnit unit) {
        return new BytesValue(bytes / (float) unit.bytes(), unit);
    }

    public String toStringValue(Context context) {
        // %.0f rounds to a whole number, so 1.5 KB prints as "2" with the KB label.
        return String.format(Locale.US, "%.0f %s", value, BytesUnit.unitToString(context, unit));
    }

    public BytesValue(float value, BytesUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public BytesUnit getUnit() {
        return unit;
    }

    public void setUnit(BytesUnit unit) {
        this.unit = unit;
    }

    public float getValue() {
        return value;
    }

    public long getValueAsLong() {
        // The cast truncates toward zero: 1.9 becomes 1.
        return (long) value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public long getBytes() {
        // Truncates after scaling; 1.5 in KB gives 1536.
        return (long) (value * unit.bytes());
    }
}
