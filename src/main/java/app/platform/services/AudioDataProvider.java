package app.platform.services;

import android.content.Context;
import android.media.AudioManager;

import app.system.api.ResourceCounter;

/**
 * {@link ResourceCounter} on the platform's AudioManager: the count is the audio mode
 * (AudioModeMonitor), an update sets a stream's volume (the call generator's mute).
 */
class AudioDataProvider implements ResourceCounter {

    private final AudioManager audioManager;

    AudioDataProvider(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int getCount() {
        return audioManager.getMode();
    }

    @Override
    public void update(int stream, int index, int flags) {
        audioManager.setStreamVolume(stream, index, flags);
    }
}
