/*
 * Single shared tone generator that builds one looping sine tone into a static AudioTrack. Callers
 * retune it by changing the playback rate, so a higher rate gives a higher pitch. The sound flag
 * gates playback: setSound starts or pauses the track, pause always stops it, and resume restarts
 * it only while sound is on.
 */
package com.eltenex.finder500.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class Beeper {

    private static Beeper instance = null;
    private static final String TAG = "Beeper";
    private AudioTrack track = null;
    private boolean sound;

    private Beeper() {
        // The 8820 shorts are 4410 interleaved stereo frames, or 0.1 s at 44100 Hz, and each
        // left/right pair gets the same sample. The phase advances with the raw index i, which
        // steps by 2 per frame, so at the native rate the tone is 2 × 1760 = 3520 Hz.
        short data[] = new short[8820];
        double freq = 1760.0;
        for (int i = 0; i < 8820; i += 2) {
            data[i + 1] = data[i] = (short) (Math.sin(2 * Math.PI * i / (44100 / freq)) * Short.MAX_VALUE);
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, data.length * 2, AudioTrack.MODE_STATIC);
        track.write(data, 0, data.length);
        // Loop points are in frames, so 0 to 4410 covers the whole buffer, and -1 loops forever.
        // 4410 frames at 3520 Hz hold exactly 352 cycles, so each loop ends on a whole cycle.
        track.setLoopPoints(0, 4410, -1);
        track.setPlaybackRate(1);
        // sound is still false at this point, so a new instance stays silent until setSound(true).
        if (isSound())
            track.play();
    }

    public static Beeper getInstance() {
        if (instance == null)
            instance = new Beeper();
        return instance;
    }

    private boolean isSound() {
        return sound;
    }


    public void setSound(boolean sound) {
        this.sound = sound;
        Log.d(TAG, "sound -> " + sound);
        if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED)
            if (sound)
                track.play();
            else
                track.pause();
    }


    public void setSpectrumBeeperFrequency(int value) {
        // The rate is 44100 / 2^((45 − 0.177·value)/12). Value 0 gives about 3277, and value 254
        // gives about 43993.
        track.setPlaybackRate((int) (44100 / Math.pow(2, (45 - value * 0.177) / 12)));
    }

    public void setSignalFrequency(float snr) {
        // Same curve as the spectrum beeper; snr about 21 gives the full 44100.
        track.setPlaybackRate((int) (44100 / Math.pow(2, (45 - snr * 2.143) / 12)));
    }


    public void pause() {
        if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED)
            track.pause();
    }

    public void resume() {
        if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED)
            if (sound)
                track.play();
    }

}
