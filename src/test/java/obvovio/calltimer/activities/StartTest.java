package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gary.NoTePases.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import com.raltatia.datacollection.network.LocalPrefs;

import obvovio.calltimer.PaidEdition;
import obvovio.calltimer.TestSupport;
import obvovio.calltimer.fragments.PermissionsFragment2;

/** The start: splash, consent, routing and the ad-free version check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    @After
    public void freeEdition() throws Exception {
        PaidEdition.set(false);
    }

    private SplashActivity launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    private static String nextScreen(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstRunAcceptStoresConsentStartsSdkRecordsDeviceAndGoesToSetup() {
        SplashActivity splash = launchSplash();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("sp_pol_acc", false));
        assertTrue(prefs.getBoolean("sp_dat_col_", false));
        assertTrue(LocalPrefs.LocalPrefsHolder.instance.getPreferences().getBoolean("sdk_enabled", false));
        // Set only when the database write reports success.
        assertTrue(prefs.getBoolean("sp_pol_db", false));
        // Free edition: no version check, straight to first-run setup.
        assertFalse(prefs.contains("sp_full_updt_chk"));
        assertEquals(InitConfigActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void cancelClosesAndAsksAgainNextTime() {
        SplashActivity splash = launchSplash();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertFalse(prefs.contains("sp_pol_acc"));
        assertNull(nextScreen(splash));

        launchSplash();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void routesToMainOnlyWhenSetupCompleteAndPermissionsHeld() {
        prefs.edit().putBoolean("sp_pol_acc", true).putBoolean("sp_pol_db", true).putBoolean("sp_cfg_cpt", true).apply();
        assertEquals(InitConfigActivity.class.getName(), nextScreen(launchSplash()));

        TestSupport.usageAccess(app, true);
        SplashActivity splash = launchSplash();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), nextScreen(splash));
    }

    @Test
    public void freeSetupFinishedOnceOpensMainOnTheNextLaunch() {
        SplashActivity splash = launchSplash();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<InitConfigActivity> setup = Robolectric.buildActivity(InitConfigActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) setup.get().findViewById(R.id.view_pager)).getAdapter();
        ((EditText) pages.getItem(0).getView().findViewById(R.id.data_qty)).setText("2");
        pages.getItem(0).getView().findViewById(R.id.button_next).performClick();
        TestSupport.usageAccess(app, true);
        setup.pause().resume();
        pages.getItem(1).getView().findViewById(R.id.button_next).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(setup.get()));

        assertEquals(MainActivity.class.getName(), nextScreen(launchSplash()));
    }

    @Test
    public void adFreeWithNewerCachedVersionOpensDownloadWithThatVersion() throws Exception {
        PaidEdition.set(true);
        prefs.edit().putBoolean("sp_pol_acc", true).putBoolean("sp_pol_db", true)
                .putLong("sp_full_updt_chk", System.currentTimeMillis()).putInt("sp_full_ver_chk", 380).apply();

        Intent next = shadowOf(launchSplash()).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());

        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
        download.findViewById(R.id.button_download).performClick();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        assertEquals("Call Timer Full v380", shadowOf(request).getTitle().toString());
    }

    @Test
    public void paidSetupAsksForDialerOverlayAndContactsThenOpensMain() throws Exception {
        PaidEdition.set(true);
        InitConfigActivity setup = Robolectric.buildActivity(InitConfigActivity.class).setup().get();
        ViewPager pages = setup.findViewById(R.id.view_pager);
        Fragment permissions = ((FragmentPagerAdapter) pages.getAdapter()).getItem(1);
        assertTrue(permissions instanceof PermissionsFragment2);
        setup.onAllowed();
        View next = permissions.getView().findViewById(R.id.button_next);
        next.performClick();
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, shadowOf(setup).getNextStartedActivity().getAction());

        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setDefaultDialerPackage(app.getPackageName());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        next.performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(setup));
    }
}
