package com.selrinia.account;

import android.app.Application;
import android.util.Log;

/**
 * Usage events of the account screens. No analytics service is bundled, so events go to the log
 * once enabled.
 */
public final class AnalyticsHelper {

    private static final String TAG = "Analytics";
    private static boolean sEnabled;

    private AnalyticsHelper() {
    }

    public static void enableFireBaseAnalytics(Application application) {
        // The application argument is not used. Logging can be switched on but never off again.
        sEnabled = true;
    }

    public static void sendEvent(String event) {
        // Events sent before enabling are dropped.
        if (sEnabled) {
            Log.i(TAG, event);
        }
    }
}
