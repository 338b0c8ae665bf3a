/*
 * Mutable record that AudioCacheMap stores per key and serialises field by field; it defaults to
 * an empty path, position 0, not cached, and state NONE.
 */
package com.mivorio.dev698257.app747228;

/**
 * One cache entry: the local path stored for a key, a stored position, whether the file is
 * downloaded, and the entry's state.
 */
public final class CacheItem {

    public enum CacheType {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String path = "";
    int position;
    boolean cached;
    CacheType state = CacheType.NONE;

    /** A fresh entry that is in no cache. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
