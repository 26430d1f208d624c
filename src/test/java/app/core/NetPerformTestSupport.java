package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.concurrent.Executors2;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /**
     * Makes the core from the config through the SDK's parser and initialises it, as the facade's
     * constructor and init() do.
     */
    public static CoreMediator startCore(JSONObject config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the prefs store keeps the first test's context
        clearStatic(Class.forName("app.prefs.PrefsStore"), "prefsCache");
        freshExecutors();
        clearJobServiceListeners();
        // an LTE connection as the platform describes it (Robolectric's default has no subtype name)
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(lte);
        CoreMediator.create(app, ConfigLoader.parseConfig(config));
        CoreMediator.getInstance().initialize();
        CoreMediator.getInstance().resumeSession();
        return CoreMediator.getInstance();
    }

    /** The job service's listeners are static: the schedulers of earlier tests' cores are dropped. */
    public static void clearJobServiceListeners() throws Exception {
        Field field = Class.forName("com.ixvoza.netperform.runtime.NetPerformJobService").getDeclaredField("listeners");
        field.setAccessible(true);
        ((java.util.List<?>) field.get(null)).clear();
    }

    public static void grantRequiredPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** New SDK executors: the old ones run on loopers Robolectric ended with their test. */
    public static void freshExecutors() throws Exception {
        for (String executor : new String[] {"mainExecutor", "computationExecutor", "ioExecutor"}) {
            clearStatic(Class.forName("app.concurrent.Executors2"), executor);
        }
    }

    /** No core, as before the app's start made one. */
    public static void clearCore() {
        CoreMediator.instance = null;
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

    /**
     * Waits until the SDK's I/O thread has run what it holds now: an upload ends there (its answer
     * handled) only after the server has the message.
     */
    public static boolean awaitIo() throws InterruptedException {
        AtomicBoolean passed = new AtomicBoolean();
        Executors2.getIoExecutor().schedule(() -> passed.set(true));
        return await(passed::get);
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
