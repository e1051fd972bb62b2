package com.obnetra.android.utilities;

import android.media.AudioManager;

/**
 * Hands the system's audio focus changes on to a QikAudioManager listener.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private final QikAudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusListener(QikAudioManager.OnAudioFocusChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        listener.onAudioFocusChange(focusChange);
    }
}
