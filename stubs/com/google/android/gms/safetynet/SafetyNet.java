/*
 * Stand-in for SafetyNet (play-services-safetynet needs Google Play services and Google's reCAPTCHA service, which
 * no machine here has): the reCAPTCHA client this app calls.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
