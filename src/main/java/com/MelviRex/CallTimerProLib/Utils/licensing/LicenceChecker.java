package com.MelviRex.CallTimerProLib.Utils.licensing;

import android.app.Activity;
import android.content.Intent;

import com.MelviRex.CallTimerProLib.DialogAct.InvalidLicenseDialogAct;
import com.MelviRex.concurrent.BackgroundExecutor;

import licenceserver.LicenceServer;

/**
 * Asks the licence server, away from the main thread, whether this copy is licensed. A refusal
 * opens the licence dialog ({@link InvalidLicenseDialogAct}); the listener hears the answer either
 * way, on the thread that asked the server.
 */
public final class LicenceChecker {

    public interface LicenseListener {
        void onLicenseValid();

        void onLicenseInvalid();
    }

    private static final LicenceChecker INSTANCE = new LicenceChecker();

    private LicenceChecker() {
    }

    public static LicenceChecker getInstance() {
        return INSTANCE;
    }

    public void validate(final Activity activity, final LicenseListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (LicenceServer.isLicensed(activity.getPackageName())) {
                    listener.onLicenseValid();
                } else {
                    activity.startActivity(new Intent(activity, InvalidLicenseDialogAct.class));
                    listener.onLicenseInvalid();
                }
            }
        });
    }
}
