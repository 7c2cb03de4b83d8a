/*
 * Replacement for Vitamio's ContextUtils (not served).
 */
package io.vov.vitamio.utils;

import android.content.Context;

public class ContextUtils {

    /** The app's data folder. */
    public static String getDataDir(Context context) {
        return context.getApplicationInfo().dataDir;
    }
}
