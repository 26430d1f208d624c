package obvovio.calltimer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

/** Usage access and the phone permission, as the user grants them in the system screens. */
public class TestSupport {

    public static void usageAccess(Application app, boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        if (allowed) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }
}
