// Host part, not app code: a Robolectric shadow that lets AudioTrack take the short[] samples that
// Beeper writes in MODE_STATIC (Robolectric's own AudioTrack shadow takes only bytes), so the track
// becomes initialized and play()/pause() work as on a device; it keeps the playback rate (the pitch)
// set. Registered in robolectric.properties.
package com.eltenex.standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowBeeperAudioTrack extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		return sizeInShorts;
	}

	private int playbackRate;

	@Implementation
	protected int native_set_playback_rate(int sampleRateInHz) {
		playbackRate = sampleRateInHz;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_playback_rate() {
		// Gives 0 until a rate is set; on a device a track starts at its own sample rate.
		return playbackRate;
	}
}
