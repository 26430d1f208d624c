/*
 * Reads a system property only on devices whose manufacturer matches the test run once at class
 * load; on other devices it returns null without any lookup.
 */
package com.tm.y.device;

import android.os.Build;

public class SamsungProperties
{

    private static boolean isSamsung;

    static
    {
        // The manufacturer string is lowercased first, so the match ignores case.
        isSamsung = ( Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("samsung") );
    }

    public static String getSamsungProperty( String property )
    {
        String result = null;

        if( isSamsung )
        {
            result = SystemProperties.get(property);
        }

        return result;
    }
}
