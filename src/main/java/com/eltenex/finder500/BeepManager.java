/*
 * Plays a short notification tone and a vibration when a message is shown, each only if its
 * preference is on. updatePrefs copies the flags from PreferenceHelper, and they stay fixed until
 * the next call. updatePrefs also creates the ToneGenerator the first time the beep is on. close
 * frees the generator, and no tone plays again until updatePrefs runs.
 */
package com.eltenex.finder500;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.eltenex.finder500.helpers.PreferenceHelper;

/**
 * Message beep and vibration for the timed toasts, as the "key_beep" and "key_vibrate"
 * preferences say. updatePrefs re-reads them (onResume); close releases the tone player (onPause).
 */
public class BeepManager {
    /**
     * Tone length in milliseconds, as ToneGenerator.startTone expects.
     */
    private static final int BEEP_DURATION = 200;
    private static final long VIBRATE_DURATION = 200L;

    private final Context context;
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Context context) {
        this.context = context;
    }

    public void updatePrefs() {
        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
        playBeep = preferenceHelper.getMessageBeep();
        vibrate = preferenceHelper.getMessageVibrate();
        if (playBeep && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    public void playBeepSoundAndVibrate() {
        // After close the generator is null, so the tone is skipped even while playBeep is still
        // true.
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    public void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
