/*
 * Abstracts package lookups: app and package entries as PackageInfos records, the name and
 * packages for a uid, and the installed PackageInfo list selected by flags.
 */
package app.system.api;

import android.content.pm.PackageInfo;

import app.packages.PackageInfos;

import java.util.List;

public interface PackageProvider {

    PackageInfos.AppData getAppInfoEntry(String packageName, int flags);

    PackageInfos.PackageData getPackageEntry(String packageName);

    String getNameForUid(int uid);

    PackageInfos.PackageData getAppEntry(String packageName, int flags);

    String[] getPackagesForUid(int uid);

    List<PackageInfo> getInstalledPackages(int flags);
}
