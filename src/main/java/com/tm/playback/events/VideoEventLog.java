package com.tm.playback.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The player events of a video test, each with its time since the log began (ms) and the
 * event's values, serialized as {@code start#end|event@ms[values]|...}.
 */
public class VideoEventLog {

    public enum Event {
        OnInit, OnPrepared, OnVideoStarted, OnInfo, OnVideoSizeChanged, OnCompletion, OnError, OnTimeOut, OnCanceled
    }

    private final long startWall;
    private final long startElapsed;
    private long endWall;
    private final List<String> entries = new ArrayList<>();

    public VideoEventLog(long wallTime, long elapsedTime) {
        this.startWall = wallTime;
        this.startElapsed = elapsedTime;
    }

    public void record(Event event) {
        record(event, null);
    }

    public synchronized void record(Event event, int[] values) {
        StringBuilder entry = new StringBuilder(event.name()).append('@')
                .append(android.os.SystemClock.elapsedRealtime() - startElapsed);
        if (values != null) {
            entry.append('[');
            for (int i = 0; i < values.length; i++) {
                entry.append(i > 0 ? "," : "").append(values[i]);
            }
            entry.append(']');
        }
        entries.add(entry.toString());
    }

    public void close(long wallTime) {
        this.endWall = wallTime;
    }

    public synchronized String serialize() {
        StringBuilder text = new StringBuilder().append(startWall).append('#').append(endWall);
        for (String entry : entries) {
            text.append('|').append(entry);
        }
        return text.toString();
    }
}
