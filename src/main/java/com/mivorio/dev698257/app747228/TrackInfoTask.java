/*
 * Has only cancel, with AsyncTask's signature, so AsyncTask subclasses satisfy it without extra
 * code.
 */
package com.mivorio.dev698257.app747228;

/**
 * A running track-info fetch, which the screens can cancel.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
