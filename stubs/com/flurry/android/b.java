/*
 * Declares the single no-argument callback that a.a(Context, b) calls when it starts a session.
 */
package com.flurry.android;

/**
 * Stand-in for the analytics library's session listener: a() is called when a session starts.
 */
public interface b {
    void a();
}
