package com.raltatia.datacollection.hook;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * A hook which leaves the value unchanged.
 */
public class PassThroughHook implements Hook {
    @Override
    public void init(Context context) {

    }

    /**
     * Returns the same chain instance. init does nothing.
     */
    @Override
    public OkHttpClient transform(OkHttpClient chain) {
        return chain;
    }
}
