package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The network SDK as a test starts it: behind the hidden config, with a config written here in
 * plain JSON and its servers on 127.0.0.1.
 */
public class NetPerformTestSupport {

    /** A config as the SDK's parser reads it: header, ids and the message server's address. */
    public static JSONObject config(String serverUrl) throws Exception {
        JSONObject json = new JSONObject();
        json.put("header.version", 3);
        json.put("header.os", "android");
        json.put("core.config.id", 7);
        json.put("core.config.sdk.compat", "5.1");
        json.put("core.lz.01", serverUrl);
        json.put("core.permissions", new JSONObject().put("flag.ext.data", 1));
        return json;
    }

    /** Makes and initialises the core with the config, as the facade does. */
    public static CoreMediator startCore(JSONObject config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the prefs store and the main executor keep the first test's context and looper
        clearStatic(Class.forName("app.prefs.PrefsStore"), "prefsCache");
        clearStatic(Class.forName("app.concurrent.Executors2"), "mainExecutor");
        CoreConfig coreConfig = new CoreConfig();
        coreConfig.loadConfig(config);
        CoreMediator.create(app, coreConfig);
        CoreMediator.getInstance().initialize();
        return CoreMediator.getInstance();
    }

    public static void grantRequiredPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what the SDK posted to the main thread. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the condition holds, 30 s at most; whether it holds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idleMain();
        }
        return condition.getAsBoolean();
    }
}
