package obvovio.calltimer.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;


import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppItemTest
{
    @Test
    public void appListIsOrderedByTheLabelsThePackageManagerGives()
    {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        ApplicationInfo own = context.getApplicationInfo();
        String label = own.loadLabel(pm).toString();
        assertEquals(context.getString(R.string.app_name), label);

        List<AppItem> items = new ArrayList<>();
        items.add(new AppItem("Zebra", "z.pkg", null));
        items.add(new AppItem(label, own.packageName, own.loadIcon(pm)));
        items.add(new AppItem("Alpha", "a.pkg", null));
        Collections.sort(items);

        assertEquals("Alpha", items.get(0).getAppName());
        assertEquals(own.packageName, items.get(1).getPackageName());
        assertEquals("Zebra", items.get(2).getAppName());
    }
}
