/*
 * Keeps a fixed list of known power-manager packages, checks which of them are installed and
 * writes a compact tagged summary of the ones found. The constructor fills the candidate list
 * once. detect() rebuilds the installed list on every call by querying the package provider for
 * each candidate. appendTo always calls detect() first, so its output reflects the device at the
 * moment it is written.
 */
package app.telephony.sim;

import android.content.Context;

import app.core.CoreMediator;
import app.packages.PackageInfos;
import app.platform.services.DeviceInfo;
import app.system.api.PackageProvider;

import java.util.ArrayList;
import java.util.List;

public class AppOptimization {

	/**
	 * Supported power optimizations managers
	 */
	public enum ManagerType {
		SAMSUNG_SMART_MANAGER,
		HUAWEI_SYSTEM_MANAGER,
		UNKNOWN
	}

	/**
	 * One candidate package; installed and versionCode are filled in by detect() only when a
	 * lookup succeeds.
	 */
	public class AppEntry {

		String packageName;
		ManagerType type;
		boolean installed;
		int versionCode = -1;

		AppEntry(String packageName, ManagerType type) {
			this.packageName = packageName;
			this.type = type;
		}

		/**
		 * Produces e.g. "pn{name}ty{TYPE}vc{42}"; versionCode stays -1 until detect() has found
		 * the package.
		 */
		public String describe() {
			StringBuilder out = new StringBuilder(1024);
			out.append("pn{").append(packageName).append("}");
			out.append("ty{").append(type.toString()).append("}");
			out.append("vc{").append(String.valueOf(versionCode)).append("}");
			return out.toString();
		}
	}

	private List<AppEntry> detectedApps = new ArrayList<AppEntry>();
	private List<AppEntry> installedApps = new ArrayList<AppEntry>();

	public AppOptimization(Context ctx) {
		detectedApps.add(new AppEntry("com.samsung.android.sm", ManagerType.SAMSUNG_SMART_MANAGER));
		detectedApps.add(new AppEntry("com.samsung.android.lool", ManagerType.SAMSUNG_SMART_MANAGER));
		detectedApps.add(new AppEntry("com.huawei.systemmanager", ManagerType.HUAWEI_SYSTEM_MANAGER));
	}


	public void detect() {
		// A fresh list is made first, so when no provider is available or a failure occurs,
		// hasDetected() reports false instead of keeping an earlier result.
		installedApps = new ArrayList<AppEntry>();
		try {
			PackageProvider pm = DeviceInfo.getPackageProvider();
			if (pm == null) {
				return;
			}
			for (AppEntry entry : detectedApps) {
				PackageInfos.PackageData data = null;
				// A failing lookup for one package is ignored so that the remaining candidates are
				// still checked.
				try {
					data = pm.getPackageEntry(entry.packageName);
				}
				catch (Exception ex) {
				}
				// A null result, or a result for a different package name, is treated as not
				// installed.
				if (data == null ||
					!data.packageName.equals(entry.packageName)) {
					continue;
				}
				entry.installed = true;
				entry.versionCode = data.versionCode;
				installedApps.add(entry);
			}
		}
		catch (Exception ex) {
			CoreMediator.logException(ex);
		}
	}

	public boolean hasDetected() {
		return (installedApps != null && !installedApps.isEmpty());
	}

	public void appendTo(StringBuilder outline) {
		detect();
		if (!hasDetected()) {
			return;
		}
		// With one installed entry the output is "appOpt{i0{pn{...}ty{...}vc{...}}}"; nothing is
		// written when none are installed.
		outline.append("appOpt{");
		for (int idx = 0; idx < (installedApps.size()); ++idx) {
			AppEntry entry = installedApps.get(idx);
			outline.append("i");
			outline.append(idx);
			outline.append("{");
			outline.append(entry.describe());
			outline.append("}");
		}
		outline.append("}");
	}
}
