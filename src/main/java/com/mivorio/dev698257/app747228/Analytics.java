/*
 * Sends named events with a package_name parameter through the a class; every method checks a.a()
 * first and does nothing when it returns false.
 */
package com.mivorio.dev698257.app747228;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Event tracking
 */
public final class Analytics {

    public static void trackBannerAd() {

        if (!a.a()) return;

        // Event parameters
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev698257.app747228");

        // Log event
        a.a("banner_ad", parameters);
    }

    public static void trackPageView(final String activityType) {

        if (!a.a()) return;

        // Event parameters
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev698257.app747228");
        // A null or empty type leaves out the key, so the event carries only package_name.
        if (activityType != null && !activityType.equals("")) {
            parameters.put("activity_type", activityType);
        }

        // Log page view
        a.a("page_view", parameters);
    }

    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        // a.b() is called only when a.a() returns true.
        if (a.a()) a.b();
    }
}
