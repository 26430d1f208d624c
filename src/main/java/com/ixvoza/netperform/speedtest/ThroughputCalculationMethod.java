package com.ixvoza.netperform.speedtest;

/**
 * Enumeration for possible {@link ThroughputCalculationMethod}.
 */
public enum ThroughputCalculationMethod {
    AVERAGE(0),
    SKIP_BEST10_WORST40(1),
    SKIP_BEST10_WORST30(2);

    private final int value;

    ThroughputCalculationMethod(int value) {
        this.value = value;
    }

    /**
     * Unknown codes fall back to SKIP_BEST10_WORST40, not AVERAGE. Both fromInteger(1) and
     * fromInteger(7) return it.
     */
    public static ThroughputCalculationMethod fromInteger(int value) {
        switch (value) {
            case 0:
                return AVERAGE;
            case 2:
                return SKIP_BEST10_WORST30;
            default:
                return SKIP_BEST10_WORST40;
        }
    }

    /**
     * Get a value representing the given calculation method.
     *
     * @return Value.
     */
    public int toInteger() {
        return value;
    }
}
