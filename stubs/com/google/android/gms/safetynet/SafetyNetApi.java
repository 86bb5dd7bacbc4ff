/*
 * Stand-in for SafetyNetApi (play-services-safetynet needs Google Play services, which no machine here has): the
 * reCAPTCHA answer type.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String mToken;

        public RecaptchaTokenResponse(String token) {
            mToken = token;
        }

        public String getTokenResult() {
            return mToken;
        }
    }
}
