/*
 * Stand-in for GeckoView's org.mozilla.gecko.util.ThreadUtils, whose package no registry here
 * serves. It holds only the member the app calls.
 */
package org.mozilla.gecko.util;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Runs the runnable on the main looper, which is the app's UI thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
