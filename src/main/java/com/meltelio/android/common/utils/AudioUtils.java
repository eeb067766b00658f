package com.meltelio.android.common.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Runs an action with the notification volume set to zero and the ringer silenced, then puts both
 * back.
 */
public class AudioUtils {
    public static void muteSoundAndVibrateForAction(Context context, Runnable runnable) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int tempVolume = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int originalRingerMode = am.getRingerMode();
        try {
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            runnable.run();
        } finally {
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, tempVolume, 0);
            am.setRingerMode(originalRingerMode);
        }
    }
}
