package com.raltatia.datacollection;

import android.content.Context;

import com.raltatia.datacollection.hook.Hook;
import com.raltatia.datacollection.hook.PassThroughHook;

import okhttp3.OkHttpClient;

/**
 * The application context the SDK works with, and its HTTP client.
 */
public class AppContextHolder {
    public static Context context;
    public static Hook hook = new PassThroughHook();
    public static OkHttpClient client;

    public static void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (context != app) {
            context = app;
            hook.init(context);
        }
    }

    /**
     * A plain setting the app ships as a string resource, or null when it has none.
     */
    public static String setting(String name) {
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public static synchronized OkHttpClient httpClient() {
        if (client == null) {
            client = hook.transform(new OkHttpClient());
        }
        return client;
    }
}
