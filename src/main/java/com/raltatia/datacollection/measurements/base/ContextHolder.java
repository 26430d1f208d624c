/*
 * Wraps a single Android Context in a public mutable field that the constructor sets.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.Context;

public class ContextHolder {
    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
