/*
 * Stand-in for the SafetyNet client (play-services-safetynet needs Google Play services, which no machine here has):
 * verifyWithRecaptcha answers with a token that names the site key, in the form "recaptcha.<site key>.<nonce>",
 * which the backend stand-in checks.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("no reCAPTCHA site key"));
        }
        // This answers at once, with no challenge or network call.
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha." + siteKey + "." + UUID.randomUUID()));
    }
}
