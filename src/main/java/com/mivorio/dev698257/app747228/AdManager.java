/*
 * Provides the ad calls that screens make without loading any ad. setupContentAd hides the given
 * layout, onActivityRestart does nothing, and each handled interstitial only bumps a counter.
 */
package com.mivorio.dev698257.app747228;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad network, which this build has none of: no ad is loaded, the content
 * ad's place stays hidden, and handled interstitials are only counted.
 */
final class AdManager {
    /**
     * Static and never reset here, so it counts every handled interstitial for the life of the
     * process.
     */
    static int interstitialsHandled;

    private AdManager() {}

    static void setupContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) layout.setVisibility(View.GONE);
    }

    static void onActivityRestart() {
    }

    static void onInterstitialHandled() {
        interstitialsHandled++;
    }
}
