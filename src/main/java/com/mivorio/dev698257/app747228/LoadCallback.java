/*
 * Pair of callbacks through which AudioLoader reports a failed uri or a parsed status.
 */
package com.mivorio.dev698257.app747228;

/**
 * Told what AudioLoader found: any error first, then exactly one result (null after an error).
 */
public interface LoadCallback {
    void onLoadResult(LoadResult result);

    void onLoadError(String uri, int code);
}
