package app.speedtest.video;

/**
 * Video resolutions of the video test, by their number of lines.
 */
public enum VideoQuality {
    HD(720);

    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
