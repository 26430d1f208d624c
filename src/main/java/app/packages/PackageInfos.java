package app.packages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

/**
 * The package facts the SDK reads, taken from the platform's PackageInfo and ApplicationInfo.
 */
public final class PackageInfos {

    private PackageInfos() {
    }

    public static class PackageData {
        public String packageName;
        public String versionName;
        public int versionCode;
        public int uid;
        public ServiceData[] services = new ServiceData[0];

        public PackageData(PackageInfo info) {
            packageName = info.packageName;
            versionName = info.versionName;
            versionCode = info.versionCode;
            uid = info.applicationInfo != null ? info.applicationInfo.uid : -1;
            if (info.services != null) {
                services = new ServiceData[info.services.length];
                for (int i = 0; i < services.length; i++) {
                    services[i] = new ServiceData(info.services[i]);
                }
            }
        }
    }

    public static class ServiceData {
        public String name;

        ServiceData(ServiceInfo info) {
            name = info.name;
        }
    }

    public static class AppData {
        public String packageName;
        public String label;

        public AppData(ApplicationInfo info, PackageManager packageManager) {
            packageName = info.packageName;
            label = String.valueOf(info.loadLabel(packageManager));
        }
    }
}
