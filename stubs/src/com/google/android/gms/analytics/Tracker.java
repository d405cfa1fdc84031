/*
 * Stand-in for a Google Analytics tracker, which no registry here serves: it keeps the id of the
 * configuration resource that it was made from and sends nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
