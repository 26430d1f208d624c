/*
 * Names the grouping schemes, each with a fixed integer code from 1 to 3 that getValue returns.
 */
package com.tm.y.cache;

public enum GroupType {
    PACKAGE_DAY_HOUR(1),
    DAY_HOUR(2),
    CELL_NETWORK_TYPE(3);

    private final int value;

    GroupType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
