/*
 * Single-method listener that receives the tags a metadata read produced.
 */
package com.mivorio.dev698257.app747228;

/**
 * Told the tags a metadata task read.
 */
public interface PlaybackCallback {
    void onMetadataLoaded(MetadataInfo metadataInfo);
}
