package app.speedtest.engine;

import android.os.Handler;

/**
 * Finds the source of a video the config names by an id (core.st.video.yt) and posts it to the
 * handler (706). An id that is an address (http/https) is played as it is; looking up the stream
 * of a video service's id needs that service, which is not rebuilt, so any other id ends as a
 * failed source (code 404).
 */
public class SourceLoader implements Runnable {

    private final Handler handler;
    private final String videoId;
    private final SpeedTestConfig config;

    public SourceLoader(Handler handler, String videoId, SpeedTestConfig config) {
        this.handler = handler;
        this.videoId = videoId == null ? "" : videoId.trim();
        this.config = config;
    }

    @Override
    public void run() {
        TaskResult2 result;
        if (videoId.startsWith("http://") || videoId.startsWith("https://")) {
            result = new TaskResult2();
            result.setSource(videoId);
            result.setTitle(config.getVideoTitle());
        } else {
            result = new IntegerTaskResult(404);
        }
        handler.obtainMessage(706, result).sendToTarget();
    }
}
