/*
 * Base for interstitial ad helpers that ties a caller's action to the ad's lifecycle. show stores
 * the action, and getState, compared with the InterstitialTiming constants, decides whether it
 * runs before showing, after showing, or when the subclass reports the ad opened or closed.
 * runPendingAction clears the action after running it, so each stored action runs once. A single
 * static receiver, shared by all helpers, records the current AudioItem from the audio service's
 * state broadcasts.
 */
package com.mivorio.dev698257.app747228;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    protected abstract int getState();

    private static AudioServiceReceiver receiver;

    private Runnable pendingAction;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.mivorio.dev698257.app747228.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev698257.app747228.extra.STATE"));
                switch(state) {
                    case Paused:
                        // Only a Paused broadcast arriving while awaitingItem is set stores its
                        // item; clearing the flag makes later pauses leave it unchanged.
                        if(awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev698257.app747228.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }

    static AudioItem currentItem;

    static Context appContext;
    static boolean ready;
    static boolean awaitingItem;
    boolean enabled = true;

    static void register(Context context) {
        // The null check keeps a single receiver registered however often register is called.
        if(receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app747228.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregister(Context context) {
        if(receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next register call creates and
            // registers a fresh receiver.
            receiver = null;
        }
    }

    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        // the state decides when the pending action runs relative to the interstitial
        if(getState() == InterstitialTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        boolean showing = showInterstitial(activity);

        // A failed show runs the action at once whatever the timing. After BEFORE_SHOW the action
        // is already null, so only the AdManager notice repeats.
        if(!showing || getState() == InterstitialTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        return showing;
    }

    protected final void onInterstitialClosed() {
        // Accepting ON_OPEN here covers a close with no earlier open call; after
        // onInterstitialOpened the action is already null, so nothing runs twice.
        if(getState() == InterstitialTiming.ON_CLOSE || getState() == InterstitialTiming.ON_OPEN) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onInterstitialOpened() {
        if(getState() == InterstitialTiming.ON_OPEN) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected void refresh() {

    }

    protected abstract void destroy();

    protected abstract boolean load(Activity activity);
    protected abstract boolean showInterstitial(Activity activity);
    protected abstract boolean isLoaded();
}
