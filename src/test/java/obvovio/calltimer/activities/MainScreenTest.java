package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import obvovio.calltimer.PaidEdition;
import obvovio.calltimer.TestProvider;
import obvovio.calltimer.TestSupport;
import com.raltatia.datacollection.network.LocalPrefs;

import obvovio.calltimer.FakeNetworkStats;
import obvovio.calltimer.fragments.DownloadFragment;
import obvovio.calltimer.fragments.FreeNumbersFragment;
import obvovio.calltimer.fragments.SettingsFragment;
import obvovio.calltimer.fragments.ToolsFragment;
import obvovio.calltimer.fragments.UsageFragment;
import obvovio.calltimer.services.UsageNotificationService;

/** The main screen: tabs, usage tab, usage-access and rate prompts, settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class MainScreenTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        FakeNetworkStats.install();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installedDaysAgo(1);
    }

    @After
    public void freeEdition() throws Exception {
        PaidEdition.set(false);
    }

    private void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private void grantUsageAccess() {
        TestSupport.usageAccess(app, true);
    }

    private MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private Fragment shownTab(MainActivity main, int navId) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(navId);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void fourTabsShowTheirScreens() throws Exception {
        grantUsageAccess();
        MainActivity main = launchMain();
        assertTrue(shownTab(main, R.id.navigation_freenum) instanceof DownloadFragment);
        assertTrue(shownTab(main, R.id.navigation_tools) instanceof ToolsFragment);
        assertTrue(shownTab(main, R.id.navigation_settings) instanceof SettingsFragment);
        assertTrue(shownTab(main, R.id.navigation_usage) instanceof UsageFragment);

        PaidEdition.set(true);
        assertTrue(shownTab(main, R.id.navigation_freenum) instanceof FreeNumbersFragment);
    }

    @Test
    public void usageTabShowsCycleUsageAgainstPlanAndEachApp() {
        grantUsageAccess();
        prefs.edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0)
                .putInt("sp_pl_bi_da", 1).putLong("sp_pl_raw_da", 2000000000L).apply();
        shadowOf(app.getPackageManager()).setNameForUid(10001, "com.example.video");
        shadowOf(app.getPackageManager()).setNameForUid(10002, "com.example.mail");
        FakeNetworkStats.add(10001, 700000000L, 300000000L);
        FakeNetworkStats.add(10002, 150000000L, 50000000L);

        MainActivity main = launchMain();
        RecyclerView list = main.findViewById(R.id.main_recycler);
        // Header, then one row per app: the last app shows too.
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        TextView center = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.center);
        assertEquals("60%", center.getText().toString());
        TextView lastApp = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_app_name);
        assertEquals("com.example.mail", lastApp.getText().toString());
        TextView lastUsage = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_data_usage);
        assertEquals("200 MB", lastUsage.getText().toString());
    }

    /** The phone's call log and sent SMS: two outgoing calls of 5 min, one incoming, 3 SMS. */
    public static class PhoneRecords extends TestProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "date", "duration", "type"});
            for (int i = 0; i < 3; i++) {
                cursor.addRow(new Object[]{i, "555000" + i, System.currentTimeMillis(), 300,
                        i < 2 ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE});
            }
            return cursor;
        }
    }

    @Test
    public void paidUsageTabShowsCallsAndSmsAgainstTheirLimits() throws Exception {
        PaidEdition.set(true);
        grantUsageAccess();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Robolectric.setupContentProvider(PhoneRecords.class, "call_log");
        Robolectric.setupContentProvider(PhoneRecords.class, "sms");
        prefs.edit().putInt("sp_pl_ty", 0).putInt("sp_pl_cy", 0).putInt("sp_pl_bi_da", 1)
                .putBoolean("sp_pl_call_st", true).putLong("sp_pl_call_lm", 1200)
                .putBoolean("sp_pl_sms_st", true).putInt("sp_pl_sms_lm", 10).apply();

        RecyclerView list = launchMain().findViewById(R.id.main_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("50%", ((TextView) header.findViewById(R.id.call_usage_top_text)).getText().toString());
        assertEquals("10 / 20", ((TextView) header.findViewById(R.id.call_usage_bottom_text)).getText().toString());
        assertEquals("30%", ((TextView) header.findViewById(R.id.sms_usage_top_text)).getText().toString());
    }

    @Test
    public void missingUsageAccessIsAskedForAndServicesStartOnceGranted() {
        TestSupport.usageAccess(app, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The CALL_PHONE request comes first.
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.settings.Settings$UsageAccessSettingsActivity", settings.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        grantUsageAccess();
        shadowOf(main).receiveResult(settings, 0, null);
        controller.pause().resume().postResume();
        assertEquals(UsageNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rateDialogComesAWeekAfterInstallThenFourWeeksAfterLastAnswer() {
        grantUsageAccess();
        installedDaysAgo(6);
        assertNull(launchMain().getSupportFragmentManager().findFragmentByTag("RateDialog"));

        installedDaysAgo(8);
        assertNotNull(launchMain().getSupportFragmentManager().findFragmentByTag("RateDialog"));

        long now = Calendar.getInstance().getTimeInMillis();
        prefs.edit().putInt("sp_rt_stt", 1).putLong("sp_rt_ltr_tsp", now - TimeUnit.DAYS.toMillis(27)).apply();
        assertNull(launchMain().getSupportFragmentManager().findFragmentByTag("RateDialog"));
        prefs.edit().putLong("sp_rt_ltr_tsp", now - TimeUnit.DAYS.toMillis(29)).apply();
        assertNotNull(launchMain().getSupportFragmentManager().findFragmentByTag("RateDialog"));

        // Rated: never again.
        prefs.edit().putInt("sp_rt_stt", 2).apply();
        assertNull(launchMain().getSupportFragmentManager().findFragmentByTag("RateDialog"));
    }

    @Test
    public void toolsOpenTheirScreensAndTheFloatIntroOnlyOnce() {
        grantUsageAccess();
        MainActivity main = launchMain();
        View tools = shownTab(main, R.id.navigation_tools).getView();
        int[] rows = {R.id.tool_caller_id, R.id.tool_coverage, R.id.tool_hang_up, R.id.tool_notification, R.id.tool_float};
        Class<?>[] screens = {ToolCallerIdActivity.class, ToolCoverageActivity.class, ToolHangUpActivity.class,
                ToolNotificationActivity.class, FloatIntroActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tools.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        prefs.edit().putBoolean("sp_fifirst", false).apply();
        tools.findViewById(R.id.tool_float).performClick();
        assertEquals(FloatMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent tapSetting(RecyclerView list, MainActivity main, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void settingsItemsOpenWhatTheyName() {
        grantUsageAccess();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        MainActivity main = launchMain();
        shownTab(main, R.id.navigation_settings);
        RecyclerView list = main.findViewById(R.id.settings_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);

        assertEquals(ConfigPlanActivity.class.getName(), tapSetting(list, main, 1).getComponent().getClassName());
        assertEquals(DataCollectionActivity.class.getName(), tapSetting(list, main, 2).getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, tapSetting(list, main, 4).getAction());
        assertEquals(PrivacyActivity.class.getName(), tapSetting(list, main, 5).getComponent().getClassName());
        Intent feedback = tapSetting(list, main, 6);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Android:"));
        assertEquals(AboutActivity.class.getName(), tapSetting(list, main, 7).getComponent().getClassName());
    }

    @Test
    public void dataCollectionSwitchStopsAndStartsTheSdk() {
        DataCollectionActivity screen = Robolectric.buildActivity(DataCollectionActivity.class).setup().get();
        android.widget.Switch dataSwitch = screen.findViewById(R.id.data_switch);
        assertTrue(dataSwitch.isChecked());
        dataSwitch.performClick();
        assertTrue(!prefs.getBoolean("sp_dat_col_", true));
        assertTrue(!LocalPrefs.LocalPrefsHolder.instance.getPreferences().getBoolean("sdk_enabled", true));
        dataSwitch.performClick();
        assertTrue(prefs.getBoolean("sp_dat_col_", false));
        assertTrue(LocalPrefs.LocalPrefsHolder.instance.getPreferences().getBoolean("sdk_enabled", false));
    }
}
