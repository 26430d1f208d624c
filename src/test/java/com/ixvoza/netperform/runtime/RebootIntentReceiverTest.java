package com.ixvoza.netperform.runtime;

import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.core.CoreMediator;
import app.core.StateMachine;
import app.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The boot receiver, as the manifest joins it, counts each boot. */
@RunWith(RobolectricTestRunner.class)
public class RebootIntentReceiverTest {

    @Test
    public void bootCompletedCountsABoot() throws Exception {
        startCore(config("http://127.0.0.1:1"));
        // the app's start takes up collection where the user opted in
        grantRequiredPermissions();
        CoreMediator.getInstance().startMonitoring(null);
        int boots = AppPrefs.getRebootNumber();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleMain();

        assertEquals(boots + 1, AppPrefs.getRebootNumber());
    }

    @Test
    public void serviceCreatedAndBootCompletedBeforeCollectionIsActive() throws Exception {
        // no permissions: collection waits, the system creates the bound service
        startCore(config("http://127.0.0.1:1"));
        int boots = AppPrefs.getRebootNumber();
        Robolectric.buildService(NetPerformService.class).create();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleMain();

        assertEquals(boots + 1, AppPrefs.getRebootNumber());
    }

    @Test
    public void destroyedServiceNoLongerActivatesWaitingCollection() throws Exception {
        startCore(config("http://127.0.0.1:1"));
        Robolectric.buildService(NetPerformService.class).create().destroy();

        // a live service would request activation 5 s after collection starts waiting
        CoreMediator.getEventDispatcher().requestState(StateMachine.Event.NO_PERMISSIONS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(StateMachine.State.WAITING_FOR_PERMISSIONS, CoreMediator.getEventDispatcher().getState());
    }
}
