/*
 * Trades an ID token for a backend access token by posting the OAuth client credentials and the
 * token as a form to the accounts service's token endpoint. The reply is parsed into TokenResponse
 * through BackendHelper.send, and the promise resolves with an AccessToken or rejects.
 */
package com.selrinia.cm.backend.auth;

import android.content.Context;

import com.selrinia.cm.Config;
import com.selrinia.cm.auth.AccessToken;
import com.selrinia.cm.auth.IdToken;
import com.selrinia.cm.auth.OAuthClient;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.utils.TypedType;
import com.google.gson.annotations.SerializedName;

import okhttp3.FormBody;
import okhttp3.Request;

import se.code77.jq.Promise;
import se.code77.jq.Value;

public class AuthApi {

    private static final String OAUTH_TOKEN_ENDPOINT = "/api/oauth/v1/token";

    public static Promise<AccessToken> getAccessToken(Context context, OAuthClient oAuthClient, IdToken idToken) {
        Config config = Config.getConfig();
        // grant_type
        FormBody formBody = new FormBody.Builder()
                .add("client_id", oAuthClient.clientId)
                .add("client_secret", oAuthClient.clientSecret)
                .add("id_token", idToken.getData())
                .add("grant_type", "android_token")
                .build();
        // Built directly rather than with prepareApi, which reads the session's existing access
        // token; this request sets no headers of its own.
        Request request = new Request.Builder()
                .url(config.getBackendConfig().getApiUri(Config.BackendConfig.SERVICE_ACCOUNTS) + OAUTH_TOKEN_ENDPOINT)
                .post(formBody)
                .build();
        return BackendHelper.send(request, TypedType.fromClass(TokenResponse.class))
                .then(response -> {
                    String accessToken = response.getAccessToken();
                    // A successful reply without access_token still rejects, with a plain
                    // Exception instead of a BackendException.
                    if (accessToken == null) {
                        throw new Exception("Could not create auth token");
                    }
                    return Value.wrap(new AccessToken(accessToken));
                });
    }

    /**
     * Gson fills the private fields by their JSON names; expires_in is kept as text.
     */
    static class TokenResponse {

        @SerializedName("access_token")
        private String accessToken;

        @SerializedName("token_type")
        private String tokenType;

        @SerializedName("expires_in")
        private String expiresIn;

        private TokenResponse() {
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

}
