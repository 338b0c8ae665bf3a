/*
 * Runnable that starts a stored animation on a weakly held view, so a queued run does not keep the
 * view alive.
 */
package com.mivorio.dev698257.app747228;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Animation run
 */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {

        final View view = viewRef.get();
        final Animation anim = animation;

        // Skips the start if the view was collected, no animation was given, or the view is GONE.
        if (view != null && anim != null && view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
