package app.speedtest.engine;

import android.net.Uri;

import json.JsonConvertible;
import json.JsonObject;

/**
 * The video a video test plays: its source address and title, and what the player measured of it
 * (the picture size). Written into the test's "Video" block.
 */
public class TaskResult2 implements JsonConvertible {

    /** What the player measured of the video. */
    public static class Metrics {
        int width;
        int height;

        public void setVideoSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private String source = "";
    private String title = "";
    private final Metrics metrics = new Metrics();

    public void setSource(String source) {
        this.source = source == null ? "" : source;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /** The source as an address, null when there is none. */
    public Uri getUri() {
        return source.isEmpty() ? null : Uri.parse(source);
    }

    public Metrics getMetrics() {
        return metrics;
    }

    @Override
    public void writeJson(JsonObject json) {
        json.put("src", source);
        json.put("title", title);
        json.putLong("w", metrics.width);
        json.putLong("h", metrics.height);
    }
}
