package app.core;

/**
 * Rounding of the shares the SDK reports.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** The value rounded to two decimals, e.g. 33.3333 to 33.33. */
    public static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
