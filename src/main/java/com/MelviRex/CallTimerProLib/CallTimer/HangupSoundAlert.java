package com.MelviRex.CallTimerProLib.CallTimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Plays the alert sound once (the chosen ringtone, or the default notification sound when none is
 * chosen) and keeps the CPU awake while it plays.
 */
public class HangupSoundAlert implements Runnable {

    private static final long PLAY_MILLIS = 3000;

    private final Context context;
    private final PowerManager.WakeLock wakeLock;
    private final Handler handler;
    private final Uri sound;
    private Ringtone ringtone;

    public HangupSoundAlert(Context context, SharedPreferences preferences, PowerManager.WakeLock wakeLock,
                            Handler handler, Uri sound) {
        this.context = context;
        this.wakeLock = wakeLock;
        this.handler = handler;
        this.sound = sound.toString().isEmpty() ? Settings.System.DEFAULT_NOTIFICATION_URI : sound;
    }

    public void play() {
        ringtone = RingtoneManager.getRingtone(context, sound);
        if (ringtone == null) {
            return;
        }
        wakeLock.acquire(PLAY_MILLIS);
        ringtone.play();
        handler.postDelayed(this, PLAY_MILLIS);
    }

    /** Stops the sound once its time is up. */
    @Override
    public void run() {
        ringtone.stop();
    }
}
