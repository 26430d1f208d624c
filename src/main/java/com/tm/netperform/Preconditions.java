package com.tm.netperform;

import com.ixvoza.netperform.NetPerformException;

import java.util.Locale;

/**
 * For argument checking.
 *
 */
public class Preconditions {

    /**
     * Raises a {@link com.ixvoza.netperform.NetPerformException} of null argument.
     * @param obj    the object to check
     * @param argument name of the argument
     * @param <T> type of {@code obj}
     * @return obj, as is
     */
    public static <T> T requireNonNull(final T obj, final String argument){
        if(obj == null){
            throw new NetPerformException(String.format(Locale.US, "%s must not be null!", argument));
        }
        return obj;
    }

    /**
     * Raises a {@link com.ixvoza.netperform.NetPerformException} if argument is out of bounds.
     * @param arg    the value to check
     * @param lowerLimit lower limit
     * @param upperLimit upper limit
     * @param argument name of the argument
     * @return arg, as is
     */
    public static int requireInRange(final int arg, final int lowerLimit, final int upperLimit, final String argument){
        if(arg < lowerLimit){
            throw new NetPerformException(String.format(Locale.US, "%s:%s is out of range of [%d..%d] (too low)", argument, arg, lowerLimit, upperLimit));
        }
        else if(arg > upperLimit){
            throw new NetPerformException(String.format(Locale.US, "%s:%s is out of range of [%d..%d] (too high)", argument, arg, lowerLimit, upperLimit));
        }
        return arg;
    }
}
