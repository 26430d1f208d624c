package com.raltatia.datacollection.hook;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * transform may return its argument unchanged.
 */
public interface Hook {
    void init(Context context);

    /**
     * Transforms the given chain.
     * @param chain the chain to transform
     * @return original or a new, transformed chain
     */
    OkHttpClient transform(OkHttpClient chain);
}
