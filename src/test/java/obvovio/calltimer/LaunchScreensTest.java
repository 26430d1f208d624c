package obvovio.calltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gary.NoTePases.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import obvovio.calltimer.activities.InitConfigActivity;
import obvovio.calltimer.activities.MainActivity;
import obvovio.calltimer.activities.SplashActivity;

/**
 * Starts the app from its launcher entry and goes through every screen of a first run: splash,
 * consent, plan and permission pages of the setup, then the four tabs of the main screen. Each
 * screen is drawn to target/screens/NN-name.png. Run it alone with
 * {@code mvn -B test -Dtest=LaunchScreensTest}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {FakeNetworkStats.class, FakeNetworkStats.Rows.class})
public class LaunchScreensTest {

    private int shot;

    private void screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void screenshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity.getWindow().getDecorView(), name);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    @Test
    public void firstRunFromTheLauncherToTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeNetworkStats.install();
        shadowOf(app.getPackageManager()).setNameForUid(10001, "com.example.video");
        shadowOf(app.getPackageManager()).setNameForUid(10002, "com.example.mail");
        FakeNetworkStats.add(10001, 700000000L, 300000000L);
        FakeNetworkStats.add(10002, 150000000L, 50000000L);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        screenshot(splash, "splash");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        screenshot(consent.getWindow().getDecorView(), "consent");
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<InitConfigActivity> setup = next(splash, InitConfigActivity.class);
        ViewPager pages = setup.get().findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        View planPage = ((FragmentPagerAdapter) pages.getAdapter()).getItem(0).getView();
        ((EditText) planPage.findViewById(R.id.data_qty)).setText("2000");
        screenshot(setup.get(), "setup-plan");
        planPage.findViewById(R.id.button_next).performClick();
        assertEquals(1, pages.getCurrentItem());
        screenshot(setup.get(), "setup-permissions");

        // The user grants the phone permission and usage access in the system screens.
        TestSupport.usageAccess(app, true);
        setup.pause().resume();
        ((FragmentPagerAdapter) pages.getAdapter()).getItem(1).getView().findViewById(R.id.button_next).performClick();

        ActivityController<MainActivity> main = next(setup.get(), MainActivity.class);
        assertTrue(setup.get().isFinishing());
        BottomNavigationView tabs = main.get().findViewById(R.id.navigation);
        String[] names = {"usage", "free-numbers", "tools", "settings"};
        int[] ids = {R.id.navigation_usage, R.id.navigation_freenum, R.id.navigation_tools, R.id.navigation_settings};
        for (int i = 0; i < ids.length; i++) {
            tabs.setSelectedItemId(ids[i]);
            screenshot(main.get(), "main-" + names[i]);
        }
    }
}
