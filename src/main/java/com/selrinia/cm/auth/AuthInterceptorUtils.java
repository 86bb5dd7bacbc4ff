package com.selrinia.cm.auth;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrinia.cm.Config;
import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.annotation.Internal;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helper utility class used when integrating with OkHttp.
 */
@Blocking
@Internal
public class AuthInterceptorUtils {
    public static final String TAG = "AuthInterceptorUtils";

    public static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Creates an {@link Authenticator} that attempts to refresh an expired access token.
     *
     * @param context the context used to manage the callback
     * @return a new authenticator instance
     */
    public static Authenticator createAuthenticator(Context context) {
        // OkHttp calls this on authentication challenges. Returning null makes it deliver the
        // response as it is instead of retrying.
        return (route, response) -> {
            // A count of 3 means this response plus two earlier ones in the chain, so at most two
            // retries happen.
            if (responseCount(response) >= 3) {
                // If we've failed 3 times, give up.
                return null;
            }

            // This is a suffix match, so hosts under the configured backend domain also pass.
            if (!response.request().url().host().endsWith(Config.getConfig().getBackendConfig().getDomain())) {
                // Only connect to CM API
                return null;
            }

            if (!response.request().headers().names().contains(AUTHORIZATION_HEADER)) {
                // No info about authorizing request
                return null;
            }

            return refreshToken(context, response);
        };
    }

    @Nullable
    private static Request refreshToken(Context context, Response response) throws IOException,
            AuthException {
        // get() blocks this OkHttp thread until the refresh promise settles, which is why the
        // class is marked Blocking.
        try {
            AuthSession session = AuthSession.getSession(context);
            if (session == null) {
                return null;
            }

            AccessToken accessToken = session.refreshAccessToken(context).get();
            Log.d(TAG, "Refreshed access token");

            // Retries only while a session is still present. Otherwise control falls through and
            // null is returned.
            if (AuthManager.isAuthenticated(context)) {
                // Replaces any existing Authorization value. Token.toString yields the raw token
                // string.
                return response.request().newBuilder()
                        .header(AUTHORIZATION_HEADER, "Bearer " + accessToken)
                        .build();
            }
        } catch (ExecutionException e) {
            // unpack the exception cause chain if it's IOException
            // because exception expected from OkHTTPClient
            // Otherwise it's expected to return a Response object with some error information
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
        } catch (Exception ignore) {
            // in case of an unexpected exception
            // Return null to signal to okhttp we were unable to get a new token,
            // which will cause this chain to be aborted
        }

        return null;
    }

    /**
     * Counts the responses in the chain, including the given one.
     */
    private static int responseCount(Response response) {
        // Starts at 1 for the given response. For example, one prior response gives a count of 2.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }

        return result;
    }

    /**
     * Interceptor to try to obtain new access token in case current one is not valid any more.
     */
    public static class AuthenticationTimeOutInterceptor implements Interceptor {
        private Context context;

        public AuthenticationTimeOutInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // Status 419 is treated as an invalid access token. It is handled here because it
            // never reaches the Authenticator.
            final Response response = chain.proceed(chain.request());

            // Uses the same three-response limit as the authenticator.
            if (responseCount(response) >= 3) {
                // If we've failed 3 times, give up.
                return response;
            }

            int statusCode = response.code();
            if (statusCode == 419) {
                Request newRequest = AuthInterceptorUtils.refreshToken(context, response);
                if (newRequest != null) {
                    // Retries once with the refreshed token. The retried response is returned
                    // without further checks.
                    response.close();
                    return chain.proceed(newRequest);
                }
            }

            return response;
        }
    }
}
