/*
 * AudioService implements it, lowering or pausing playback on loss and restoring it on gain.
 */
package com.mivorio.dev698257.app747228;

/**
 * Told by AudioFocusHelper when audio focus comes back or goes.
 */
public interface AudioFocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
