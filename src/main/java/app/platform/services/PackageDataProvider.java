package app.platform.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.packages.PackageInfos;
import app.system.api.PackageProvider;

import java.util.List;

/**
 * {@link PackageProvider} on the platform's PackageManager.
 */
class PackageDataProvider implements PackageProvider {

    private final PackageManager packageManager;

    PackageDataProvider(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public PackageInfos.AppData getAppInfoEntry(String packageName, int flags) {
        try {
            return new PackageInfos.AppData(packageManager.getApplicationInfo(packageName, flags), packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public PackageInfos.PackageData getPackageEntry(String packageName) {
        return getAppEntry(packageName, 0);
    }

    @Override
    public String getNameForUid(int uid) {
        return packageManager.getNameForUid(uid);
    }

    @Override
    public PackageInfos.PackageData getAppEntry(String packageName, int flags) {
        try {
            return new PackageInfos.PackageData(packageManager.getPackageInfo(packageName, flags));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String[] getPackagesForUid(int uid) {
        return packageManager.getPackagesForUid(uid);
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        return packageManager.getInstalledPackages(flags);
    }
}
