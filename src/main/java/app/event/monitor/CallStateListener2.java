package app.event.monitor;

public interface CallStateListener2 {
    void onCallStateChanged2(long timestamp, String data);
}
