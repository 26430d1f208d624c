/*
 * Looks up system property values through reflection on the platform's hidden SystemProperties
 * class. The class is resolved once when this class loads, and both resolving and reading happen
 * only up to SDK level O. On newer levels, or when lookup or invocation fails, get returns null.
 */
package com.tm.y.device;

import android.os.Build;

import app.platform.services.DeviceInfo;

import java.lang.reflect.Method;

public class SystemProperties
{
    private static final Class<?> systemPropertiesClass = findClass();

    public static String get( String key )
    {
        String result = null;
        if (systemPropertiesClass != null && DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O)
        {
            try
            {
                // The method is looked up on every call; any exception, including one from invoke,
                // yields null.
                Method method = systemPropertiesClass.getMethod("get", String.class);
                result = (String) method.invoke(null, key);
            }
            catch (Exception e)
            {
                result = null;
            }

        }
        return result;
    }


    private static Class<?> findClass()
    {
        Class<?> cl = null;

        // Above level O the class is never looked up, so systemPropertiesClass stays null and get
        // always returns null.
        if (DeviceInfo.getSdkVersion() <= Build.VERSION_CODES.O)
        {
            try
            {
                cl = Class.forName("android.os.SystemProperties");
            }
            catch (ClassNotFoundException e)
            {
                cl = null;
            }
        }
        return cl;
    }

}
