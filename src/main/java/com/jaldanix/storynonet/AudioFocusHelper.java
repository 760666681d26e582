/*
 * Wraps AudioManager focus calls for an AudioService and writes the result of focus changes into
 * the service's focusState. There are two request paths: one takes an AudioFocusRequest, the other
 * a stream type and registers this helper as the listener. Each abandon call matches one of those
 * paths.
 */
package com.jaldanix.storynonet;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives back audio focus for an {@link AudioService}; a loss of focus pauses it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED; a delayed or failed request gives false.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every change other than a full gain counts as losing focus and pauses, including
        // transient loss and ducking. Getting focus back does not resume playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.Focused;
        } else {
            service.focusState = AudioService.FocusState.NoFocus;
            service.pauseIfPlaying();
        }
    }
}
