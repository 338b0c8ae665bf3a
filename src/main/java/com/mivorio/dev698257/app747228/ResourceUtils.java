/*
 * Looks up the app name: first the manifest label's resource id, then its string.
 */
package com.mivorio.dev698257.app747228;

import android.content.Context;

/**
 * Looks up the app's own resources.
 */
final class ResourceUtils {
    private ResourceUtils() {}

    static int getAppNameId(Context context) {
        // Zero when the manifest label is not a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
