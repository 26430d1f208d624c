package com.ixvoza.netperform.runtime;

import static app.core.NetPerformTestSupport.await;
import static app.core.NetPerformTestSupport.clearJobServiceListeners;
import static app.core.NetPerformTestSupport.freshExecutors;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The job service hands the system's jobs to the SDK's schedulers that registered with it. */
@RunWith(RobolectricTestRunner.class)
public class NetPerformJobServiceTest {

    @Test
    public void startedJobReachesTheRegisteredListener() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        NetPerformJobService.JobServiceListener listener = new NetPerformJobService.JobServiceListener() {
            @Override
            public void onStartJob(JobParameters params) {
                heard.add("start");
            }

            @Override
            public void onStopJob(JobParameters params) {
                heard.add("stop");
            }
        };
        freshExecutors();
        clearJobServiceListeners();
        NetPerformJobService.registerListener(listener);
        try {
            NetPerformJobService service = Robolectric.buildService(NetPerformJobService.class).create().get();

            assertTrue(service.onStartJob(null));
            assertTrue(await(() -> heard.contains("start")));
        } finally {
            NetPerformJobService.unregisterListener(listener);
        }
    }
}
