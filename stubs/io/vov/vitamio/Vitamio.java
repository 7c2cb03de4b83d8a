/*
 * Replacement for Vitamio (not served): playing goes to android.media.MediaPlayer, which needs
 * no native libraries, so there is nothing to initialize.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    /**
     * Always true here, unlike Vitamio, which reports whether its native libraries have been
     * unpacked.
     */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
