package obvovio.calltimer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import obvovio.calltimer.FakeNetworkStats;
import obvovio.calltimer.TestSupport;
import obvovio.calltimer.activities.FloatIntroActivity;
import obvovio.calltimer.activities.FloatMainActivity;

/** The floating data indicator: picking apps, switching it on, the overlay, the boot start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class FloatIndicatorTest {

    private static final String VIDEO = "com.google.android.youtube";
    private static final String MAPS = "com.example.maps";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        FakeNetworkStats.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.installLauncherApp(app, VIDEO, null, 10050);
        TestSupport.installLauncherApp(app, MAPS, null, 10051);
    }

    @Test
    public void pickAppsInTheIntroAndSwitchItOn() {
        FloatIntroActivity intro = Robolectric.buildActivity(FloatIntroActivity.class).setup().get();
        Button next = intro.findViewById(R.id.intro_indicators_next_button);
        next.performClick();
        RecyclerView list = intro.findViewById(R.id.intro_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // The default pick comes first; maps is picked by hand.
        assertEquals(VIDEO, ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_text)).getText().toString());
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (MAPS.equals(((TextView) row.findViewById(R.id.row_text)).getText().toString())) row.performClick();
        }
        next.performClick();

        assertEquals(new HashSet<>(Arrays.asList(VIDEO, MAPS)), prefs.getStringSet("sp_fialist", null));
        assertFalse(prefs.getBoolean("sp_fifirst", true));
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(FloatMainActivity.class.getName(), main.getComponent().getClassName());

        prefs.edit().putBoolean("sp_fnactive", false).apply();
        FloatMainActivity floatMain = Robolectric.buildActivity(FloatMainActivity.class, main).setup().get();
        ((Switch) floatMain.findViewById(R.id.float_main_switch)).performClick();
        assertTrue(prefs.getBoolean("sp_fnactive", false));
        assertEquals(FloatIndicatorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void leavingTheSettingsBeforeTheAppListLoadsKeepsThePickedApps() {
        prefs.edit().putStringSet("sp_fialist", new HashSet<>(Arrays.asList(MAPS))).commit();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Robolectric.buildActivity(FloatMainActivity.class).setup().pause().stop();
        assertEquals(new HashSet<>(Arrays.asList(MAPS)), prefs.getStringSet("sp_fialist", null));
    }

    @Test
    public void overlayShowsDataUseOfPickedAppOnMobileDataForThreeSeconds() {
        TestSupport.usageAccess(app, true);
        prefs.edit().putStringSet("sp_fialist", new HashSet<>(Arrays.asList(VIDEO))).apply();
        FakeNetworkStats.add(10050, 20000000L, 10000000L);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usageStats).addEvent(VIDEO, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);

        ServiceController<FloatIndicatorService> service =
                Robolectric.buildService(FloatIndicatorService.class).create().startCommand(0, 1);
        assertEquals("ch_id_pe", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = windows.getViews();
        assertEquals(1, overlays.size());
        assertEquals("30 MB", ((TextView) overlays.get(0).findViewById(R.id.float_indicator_app_usage)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(windows.getViews().isEmpty());

        // A second start replaces the polling loop; once stopped nothing keeps polling.
        service.startCommand(0, 2).destroy();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void comesBackAfterBootWhenOn() {
        prefs.edit().putBoolean("sp_fnactive", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextFloatIndicatorStart());

        prefs.edit().putBoolean("sp_fnactive", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextFloatIndicatorStart());
    }

    /** Boot also starts other parts of the app (the plan updater); only this service's start counts. */
    private Intent nextFloatIndicatorStart() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (FloatIndicatorService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }
}
