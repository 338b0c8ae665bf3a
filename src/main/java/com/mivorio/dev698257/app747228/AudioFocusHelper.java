package com.mivorio.dev698257.app747228;

import android.content.Context;
import android.media.AudioManager;

/**
 * Deals with requesting gaining and losing premission to play audio
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Audio mananger
     */
    AudioManager audioManager;

    /**
     * Playback callback
     */
    AudioFocusListener listener;

    /**
     * Constructor
     *
     * @param context context
     * @param listener focus listener
     */
    public AudioFocusHelper(final Context context, final AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Request focus
     * @param focusType focus duration hint
     * @return true if request was success
     */
    public final boolean requestFocus(final int focusType) {
        // Returns true only for an immediate grant on the music stream, and false for any delayed
        // or failed request.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
            this, AudioManager.STREAM_MUSIC, focusType);
    }

    @Override
    public final void onAudioFocusChange(final int focusChange) {

        // With no listener, every focus change is ignored.
        if (listener != null) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;
                // Transient loss and permanent loss both report false, so the listener cannot tell
                // them apart. Only a loss that allows ducking reports true.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                    break;
                // Any other focus change code falls through the switch and does nothing.
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.onFocusLost(false);
            }
        }
    }
}
