/*
 * Stand-in for Google Analytics, which no registry here serves. It sends nothing: it hands out
 * trackers built from the app's tracker configuration resource.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private boolean autoActivityReports;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Only sets a flag; the library reports each activity start and stop.
     */
    public void enableAutoActivityReports(Application application) {
        autoActivityReports = true;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
