/*
 * Two-value license kind, with a helper testing for each value.
 */
package com.telnelia.datalock.model.preferences;

public enum LicenseType {
    FREE, PAID;

    public boolean isPaid() {
        return this == PAID;
    }

    public boolean isFree() {
        return this == FREE;
    }
}
