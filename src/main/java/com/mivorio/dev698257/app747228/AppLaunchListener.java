package com.mivorio.dev698257.app747228;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics
 */
final class AppLaunchListener implements com.flurry.android.b {

    /**
     * The package name is set directly on the library and is also repeated inside the app_launch
     * event's own parameters.
     */
    @Override
    public final void a() {

        // Pass the package name to the analytics library
        a.a("package_name", "com.mivorio.dev698257.app747228");

        // Event parameters
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev698257.app747228");

        // Track app launch
        a.a("app_launch", parameters);
    }
}
