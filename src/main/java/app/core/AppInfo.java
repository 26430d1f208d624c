/*
 * Builds a snapshot of this app's package name, display label and version from the package
 * provider, with "unknown" standing in for any text value that cannot be read.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import app.packages.PackageInfos;
import app.prefs.AppPrefs;
import app.platform.services.DeviceInfo;

class AppInfo {
	String appName = "";
	int versionCode;
	String versionName = "";
	int apiLevel;
	String label = "";
	
	static AppInfo load(Context context){
		final AppInfo info = new AppInfo();
		
		// Any exception from either lookup discards partial results: every text field becomes
		// "unknown" and versionCode becomes 0.
		try {
			PackageInfos.PackageData packageInfo = DeviceInfo.getPackageProvider().getAppEntry(context.getPackageName(), 0);
			
			info.versionName = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;

			PackageInfos.AppData appInfo = DeviceInfo.getPackageProvider().getAppInfoEntry(context.getPackageName(), PackageManager.GET_META_DATA);
			// With no app entry, appName keeps its initial empty string rather than "unknown".
			if(appInfo != null) {
				info.appName = appInfo.label;
			}

			info.label = packageInfo.packageName;
		} catch (Exception ex) {
			CoreMediator.logException(ex);
			info.appName = "unknown";
			info.versionCode = 0;
			info.versionName = "unknown";
			info.label = "unknown";
		}
		
		// These checks run after both paths, so a provider entry with a null field still ends up
		// as "unknown".
		if(info.appName == null) {
			info.appName = "unknown";
		}
		if(info.versionName == null) {
			info.versionName = "unknown";
		}
		if(info.label == null) {
			info.label = "unknown";
		}
		info.apiLevel = AppPrefs.getLastVersionCode();
		
		return info;
	}

}
