/*
 * Builds a RunningAppProcessInfo snapshot from one of four sources: running-app info,
 * running-service info, a name and uid pair, or a pid with a package list. Each constructor fills
 * the inherited fields. Every source except running-app info sets importance to -1, and only the
 * running-app source copies importance reasons and lru. CREATOR rebuilds instances from a Parcel.
 */
package com.tm.netperform;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import app.packages.PackageInfos;

import java.util.List;

public class ProcessSnapshot extends ActivityManager.RunningAppProcessInfo {

	public enum ProcessSource {
		RUNNING_APP_PROC_INFO, RUNNING_SERVICE_INFO, PROCESS_STATS, SIG_TRAFFIC
	}

	static final Parcelable.Creator<ProcessSnapshot> CREATOR = new Parcelable.Creator<ProcessSnapshot>() {
		@Override
		public ProcessSnapshot createFromParcel(Parcel parcel) {
			return new ProcessSnapshot(parcel);
		}

		@Override
		public ProcessSnapshot[] newArray(int i) {
			return new ProcessSnapshot[i];
		}
	};

	public ProcessSnapshot(ActivityManager.RunningAppProcessInfo procInfo) {
		ProcessSource src = ProcessSource.RUNNING_APP_PROC_INFO;
		this.importance = procInfo.importance;
		this.importanceReasonCode = procInfo.importanceReasonCode;
		this.importanceReasonComponent = procInfo.importanceReasonComponent;
		this.lru = procInfo.lru;
		this.pid = procInfo.pid;
		// This copies the array reference, so the snapshot and the source share one package array.
		this.pkgList = procInfo.pkgList;
		this.processName = procInfo.processName;
		this.uid = procInfo.uid;
	}

	public ProcessSnapshot(ActivityManager.RunningServiceInfo info) {
		ProcessSource src = ProcessSource.RUNNING_SERVICE_INFO;
		this.importance = -1;
		this.pid = info.pid;
		// A service has no package list here, so its process name stands in as the only package
		// entry.
		this.pkgList = new String[]{info.process};
		this.processName = info.process;
		this.uid = info.uid;
	}

	public ProcessSnapshot(String procName, int uid) {
		ProcessSource src = ProcessSource.SIG_TRAFFIC;
		this.importance = -1;
		this.pid = -1;
		this.pkgList = new String[]{procName};
		this.processName = procName;
		this.uid = uid;
	}


	public ProcessSnapshot(int pid, String processName, List<PackageInfos.PackageData> packageList) {
		ProcessSource src = ProcessSource.PROCESS_STATS;
		this.importance = -1;
		this.pid = pid;
		this.pkgList = new String[]{processName};
		this.processName = processName;
		// The uid is taken from the first package whose name equals the process name. If none
		// matches, uid is left unchanged.
		for (PackageInfos.PackageData p : packageList) {
			if (p.packageName.equals(processName)) {
				this.uid = p.uid;
				break;
			}
		}
	}


	private ProcessSnapshot(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Maps an ActivityManager importance value to the internal importance code, or -1 if unknown.
	 */
	public static int mapImportance(int code) {
		// For example, 400 maps to 1, 100 maps to 3, and an unlisted value such as 125 maps to -1.
		switch (code) {
			case 400:
				return 1;
			case 500:
				return 2;
			case 100:
				return 3;
			case 130:
				return 4;
			case 300:
				return 5;
			case 200:
				return 6;
		}
		return -1;
	}

}
