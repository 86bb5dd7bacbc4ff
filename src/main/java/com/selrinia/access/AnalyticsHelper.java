package com.selrinia.access;

import android.app.Application;

/**
 * Usage events of the app; handed on to the account module's helper.
 */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    /**
     * Only forwards to the account module's helper; no state is kept here.
     */
    public static void enableFireBaseAnalytics(Application application) {
        com.selrinia.account.AnalyticsHelper.enableFireBaseAnalytics(application);
    }

    public static void sendEvent(String event) {
        com.selrinia.account.AnalyticsHelper.sendEvent(event);
    }
}
