/*
 * Stand-in for Crashlytics (com.crashlytics.sdk.android, not served here): the one member this app calls. A caught
 * exception that would be reported is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        // The exception is only logged; nothing is sent, unlike Crashlytics.
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
