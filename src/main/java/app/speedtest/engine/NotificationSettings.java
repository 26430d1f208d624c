package app.speedtest.engine;

/**
 * The payload of {@link SpeedTestCallback#onResult}; the engine hands none on, so it holds nothing.
 */
public class NotificationSettings {
}
