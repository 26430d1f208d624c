/*
 * Handles the boot broadcast: records the reboot start with the job scheduler, asks CoreMediator
 * to schedule a retry on Android O and later, and increments the persisted reboot counter. Any
 * exception is passed to CoreMediator.logException.
 */
package com.ixvoza.netperform.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.CoreMediator;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.radio.trace.ServiceTraceRecorder;

import com.tm.netperform.Logger;

public class RebootIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			CoreMediator.getInstance().getJobScheduler().record(ServiceTraceRecorder.ServiceEvent.OnStartFromRebootIntent);

			if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.O) {
				CoreMediator.getInstance().scheduleRetry();
			}

			// A stored 4 becomes 5, and that value is saved and logged.
			int rebootCounter = AppPrefs.getRebootNumber()+1;
			AppPrefs.setRebootNumber(rebootCounter);
			Logger.log("REBOOT_COMPLETED", "reboot counter "+rebootCounter);
		}
		catch(Exception e) {
			CoreMediator.logException(e);
		}
	}

}
