package app.event.monitor;

public interface VolteStateListener {
    void onVolteStateChanged(long timestamp, String data);
}
