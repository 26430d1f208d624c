package com.ixvoza.netperform.push;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.config;
import static app.core.NetPerformTestSupport.grantRequiredPermissions;
import static app.core.NetPerformTestSupport.idleMain;
import static app.core.NetPerformTestSupport.startCore;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.core.CoreMediator;

import com.ixvoza.netperform.NetPerformContext;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A push with the SDK's key has the measurements uploaded; any other push is left alone. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private MessageServer server;

    @Before
    public void setUp() throws Exception {
        server = new MessageServer(0, 7);
        CoreMediator core = startCore(config(server.url()).put("core.flag.optin.auto", 1));
        grantRequiredPermissions();
        core.resumeSession();
        idleMain();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pushWithTheSdkKeyUploadsAndOtherPushesAreIgnored() throws Exception {
        assertTrue(NetPerformContext.isDataCollectionActive());

        Bundle other = new Bundle();
        other.putString("alert", "{\"upload_measurements\":1}");
        assertFalse(UAirshipConnector.forwardPushBundle(other));
        assertFalse(FCMConnector.forwardRemoteMessageData(Map.of("alert", "{\"upload_measurements\":1}")));
        Thread.sleep(500);
        assertTrue(server.messages.isEmpty());

        assertTrue(FCMConnector.forwardRemoteMessageData(
                Map.of("netperform", "{\"os\":\"android\",\"upload_measurements\":1}")));
        assertTrue(await(() -> server.messages.size() == 1));
        assertTrue(server.messages.get(0), server.messages.get(0).startsWith("NP{v{1}"));
    }
}
