package com.MelviRex.CallTimerProLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Logs.ActLog;
import com.gary.NoTePases.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import obvovio.calltimer.TestSupport;
import obvovio.calltimer.activities.MainActivity;

/**
 * The monthly summary, opened with the extras the plan updater's monthly notification puts: the
 * top contact and app of the month, the usage against the plan; its squares open the logs, its
 * button the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthlySummaryTest {

    private static Intent monthlyNotification() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActMonthlyNotification.class);
        intent.putExtra("k_last_top_app_amount", 2000000000L);
        intent.putExtra("k_last_top_app", "com.example.video");
        intent.putExtra("k_last_top_contact", "600111222");
        // Minutes, as the plan updater passes them.
        intent.putExtra("k_last_top_contact_amount", 30L);
        intent.putExtra("k_limits", new long[]{100, 100, 3000000});
        intent.putExtra("k_usages", new long[]{80, 20, 2000000});
        intent.putExtra("k_daterange", "Mar 15 - Apr 14");
        return intent;
    }

    private static String text(ActMonthlyNotification activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheMonthAndOpensTheLogsAndTheMainScreen() {
        TestPhoneBook.install();
        TestPhoneBook.add(1, "Anna Smith", "600111222");
        TestSupport.installLauncherApp(RuntimeEnvironment.getApplication(), "com.example.video", "Video player deluxe edition", 10070);

        ActivityController<ActMonthlyNotification> controller = Robolectric.buildActivity(ActMonthlyNotification.class, monthlyNotification()).setup();
        ActMonthlyNotification activity = controller.get();
        assertEquals("Summary Mar 15 - Apr 14", activity.getTitle().toString());
        assertEquals("Anna Smith", text(activity, R.id.tvContactName));
        assertEquals("30 min", text(activity, R.id.tvContactUsage));
        assertEquals("Video player de...", text(activity, R.id.tvAppName));
        assertEquals("2 GB", text(activity, R.id.tvAppUsage));
        assertEquals(activity.getString(R.string.ActMonthlyNotificationPlanNotExceeded), text(activity, R.id.tvTitle));
        assertEquals("80 min", text(activity, R.id.tvMinUsage));
        assertEquals("100 min", text(activity, R.id.tvMinPlan));
        assertEquals("20 SMS", text(activity, R.id.tvSmsUsage));
        assertEquals("3 MB", text(activity, R.id.tvDataPlan));
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressBar);
        assertEquals(2000100, progress.getProgress());
        assertEquals(3000200, progress.getMax());

        activity.findViewById(R.id.ivContactSquare).performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActLog.class.getName(), log.getComponent().getClassName());
        assertEquals(0, log.getIntExtra("e_pcat", -1));
        assertEquals(98, log.getIntExtra("e_pp", -1));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(ActMonthlyNotification.class, monthlyNotification()).setup().get();
        activity.findViewById(R.id.ivApp).performClick();
        log = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActLog.class.getName(), log.getComponent().getClassName());
        assertEquals(2, log.getIntExtra("e_pcat", -1));

        activity = Robolectric.buildActivity(ActMonthlyNotification.class, monthlyNotification()).setup().get();
        activity.findViewById(R.id.btnSummary).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
