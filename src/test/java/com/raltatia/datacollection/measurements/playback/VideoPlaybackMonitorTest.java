package com.raltatia.datacollection.measurements.playback;

import static com.raltatia.datacollection.SdkTestSupport.freshSdk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.VideoContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackMonitorTest {

    private static VideoSessionData session(long testDuration, long bufferingTime, long initialisationTime, long timeToFirstFrame) {
        VideoSessionData data = new VideoSessionData();
        data.testDuration = testDuration;
        data.bufferingTime = bufferingTime;
        data.seekingTime = 0;
        data.initialisationTime = initialisationTime;
        data.timeToFirstFrame = timeToFirstFrame;
        return data;
    }

    @Test
    public void playerEventsBecomeOneStoredVideoResult() {
        freshSdk();
        VideoPlaybackMonitor monitor = new VideoPlaybackMonitor(new VideoSettings());
        List<VideoPlaybackMonitor.PlayerState> states = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        int[] finished = new int[1];
        monitor.addSessionListener(new SessionListener() {
            @Override
            public void onPlayerStateChanged(VideoMeasurementResult result, VideoPlaybackMonitor.PlayerState state) {
                states.add(state);
            }

            @Override
            public void onPlaybackTime(VideoMeasurementResult result, long time) {
                times.add(time);
            }
        });
        monitor.addTestListener(() -> finished[0]++);

        monitor.prepare(new VideoContext("manual", null, "player-1", null));
        monitor.onPlayerPreparing("http://127.0.0.1/clip.mp4");
        monitor.onPlayerReady();
        monitor.onStarted();
        monitor.onTime(4000);
        monitor.onBufferingStarted();
        monitor.onBufferingStopped();
        monitor.onError();
        VideoSessionData data = session(30000, 2000, 500, 800);
        data.bufferInfo = new BufferInfo(data);
        monitor.onSessionFinished(data);

        assertEquals(Arrays.asList(VideoPlaybackMonitor.PlayerState.PLAYER_PREPARING, VideoPlaybackMonitor.PlayerState.PLAYER_READY,
                VideoPlaybackMonitor.PlayerState.STARTED, VideoPlaybackMonitor.PlayerState.START_BUFFERING,
                VideoPlaybackMonitor.PlayerState.STOP_BUFFERING, VideoPlaybackMonitor.PlayerState.ERROR,
                VideoPlaybackMonitor.PlayerState.FINISHED), states);
        assertEquals(Arrays.asList(4000L), times);
        assertEquals(1, finished[0]);
        assertEquals("player-1", monitor.settings.playerId);
        assertArrayEquals(new int[]{10000, 10000, 15000, 60000}, monitor.settings.timeouts);

        Cursor row = MeasurementDatabase.db.rawQuery("SELECT VT_INITIAL_BUFFER_TIME, VT_STALLING_RATIO, VT_VIDEO_PLAY_DURATION,"
                + " VT_RESOURCE_USED, VT_BUFFERING_TIME, TRIGGER FROM video", null);
        assertTrue(row.moveToFirst());
        assertEquals(1300.0, row.getDouble(0), 0.001);
        assertEquals(2000.0 / 28700, row.getDouble(1), 0.0001);
        assertEquals(26700.0, row.getDouble(2), 0.001);
        assertEquals("http://127.0.0.1/clip.mp4", row.getString(3));
        assertEquals(2000, row.getLong(4));
        assertEquals("manual", row.getString(5));
        assertTrue(!row.moveToNext());
        row.close();
    }

    @Test
    public void aSessionWithoutBufferInfoDoesNotStoreTheEarlierSessionsBufferValues() {
        freshSdk();
        VideoPlaybackMonitor monitor = new VideoPlaybackMonitor(new VideoSettings());
        monitor.prepare(new VideoContext("manual", null, "player-1", null));
        VideoSessionData first = session(30000, 2000, 500, 800);
        first.bufferInfo = new BufferInfo(first);
        monitor.onSessionFinished(first);
        monitor.onSessionFinished(session(10000, 0, 100, 100));

        Cursor row = MeasurementDatabase.db.rawQuery("SELECT VT_INITIAL_BUFFER_TIME, VT_STALLING_RATIO FROM video ORDER BY _id", null);
        assertTrue(row.moveToPosition(1));
        assertEquals(-1000.0, row.getDouble(0), 0.001);
        assertEquals(-1.0, row.getDouble(1), 0.001);
        row.close();
    }

    @Test
    public void stallingRatioIsStalledShareOfPlayedAndStalledTime() {
        assertEquals(0.0, new BufferInfo(session(10000, 0, 0, 0)).stallingRatio, 0);
        assertEquals(0.25, new BufferInfo(session(8000, 2000, 0, 0)).stallingRatio, 1e-9);
        // unmeasured buffering (-1) counts as no stall; a session that never played has ratio 0
        assertEquals(0.0, new BufferInfo(session(5000, -1, 0, 0)).stallingRatio, 0);
        assertEquals(0.0, new BufferInfo(session(0, 0, 0, 0)).stallingRatio, 0);
        // all stalled: the buffering ate the whole session
        assertEquals(1.0, new BufferInfo(session(3000, 3000, 0, 0)).stallingRatio, 1e-9);
    }
}
