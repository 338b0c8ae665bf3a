/*
 * Integer codes for when a pending interstitial action runs; the class holds only constants and
 * cannot be instantiated.
 */
package com.mivorio.dev698257.app747228;

/**
 * When an interstitial's pending action runs, as InterstitialHelperBase.getState returns it.
 */
final class InterstitialTiming {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_OPEN = 2;
    static final int ON_CLOSE = 3;

    private InterstitialTiming() {}
}
