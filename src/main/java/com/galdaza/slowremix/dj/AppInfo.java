/*
 * Static helpers that reach the running Application without a passed context and resolve the app's
 * display name. The name comes from an explicit string resource when one is given, and from the
 * manifest label otherwise.
 */
package com.galdaza.slowremix.dj;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

/**
 * The app's name and the application context, for parts that are not handed a context.
 */
final class AppInfo {
    private AppInfo() {
    }

    static Application getApplication() {
        return ActivityThread.currentApplication();
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the app's label when the id names no string.
     */
    static String getName(Context context, int nameResId) {
        // Zero, which labelRes holds when the label is not a resource, goes to the label lookup.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
