package com.MelviRex.CallTimerProLib.Utils.lookup;

/**
 * Number-plan lookups of the caller ID.
 */
public final class NumberLookup {

    private NumberLookup() {
    }

    /** The number plan could not be read. */
    public static class LookupException extends Exception {

        public LookupException(Throwable cause) {
            super(cause);
        }
    }
}
