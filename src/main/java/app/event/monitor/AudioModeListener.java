package app.event.monitor;

/**
 * A callback interface for audio mode monitoring
 */
public interface AudioModeListener {
    /**
     * Indicates changed audio mode
     *
     * @param audioMode the new audio mode
     */
    void onAudioModeChanged(int audioMode);
}
