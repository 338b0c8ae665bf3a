/*
 * Holds the largest bitmap width and height as volatile statics, so a value written on one thread
 * is read on any other.
 */
package com.mivorio.dev698257.app747228;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout measured it; 0 until
 * then.
 */
public final class TextureLimits {
    public static volatile int maxBitmapWidth;
    public static volatile int maxBitmapHeight;

    private TextureLimits() {}
}
