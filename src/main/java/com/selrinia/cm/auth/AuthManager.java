package com.selrinia.cm.auth;

import android.content.Context;

import se.code77.jq.Promise;

/**
 *
 * Manager class used to authenticate and keep track of the current logged-in user.
 * <p>
 * This class provides various authentication methods. The authentication process relies on an
 * {@link IdentityProvider}, which delegates authentication to an external service, such as Google
 * Sign-In. After authentication you get either a set of credentials containing an ID token, or a
 * full set of an access- , refresh- and ID token.
 * <p>
 * The access token is used by the {@link AuthSession} to access the backend service. To obtain an
 * access token an {@link OAuthClient} must be used. In practice this means you need to provide the
 * client ID and secret of one of your backend OAuth clients. This is unrelated to any client you
 * may have registered with e.g. the Google Sign-In API.
 *
 * @see IdentityProvider
 * @see OAuthClient
 */
public final class AuthManager {
    /**
     * A single process-wide registry. Stored sessions find their provider here by issuer, so
     * providers must be registered before a stored session can load.
     */
    private static final IdentityManager IDENTITY_MANAGER = new IdentityManager();

    private AuthManager() {
        /* static only */
    }

    /**
     * Returns a reference to the global {@link IdentityManager} instance.
     *
     * @return the shared identity manager instance
     */
    public static IdentityManager getIdentityManager() {
        return IDENTITY_MANAGER;
    }

    /**
     * Attempts to authenticate using the supplied credentials.
     * <p>
     * When a backend server is in use any access token returned with these credentials will be
     * used immediately. Otherwise an attempt to acquire one will be made.
     *
     * @param context the context used to manage the callback
     * @param credentials the credentials to verify
     * @return a promise that on success provides a new auth session
     *
     * @see #authenticate(Context, OAuthClient, Credentials)
     */
    @Deprecated
    public static Promise<AuthSession> authenticate(Context context, Credentials credentials) {
        // Passing a null client means only selrinia.com credentials that already carry an access
        // token can succeed. All others reject with AuthException.
        return authenticate(context, null, credentials);
    }

    /**
     * Attempts to authenticate using the supplied credentials.
     * <p>
     * When a backend server is in use any access token returned with these credentials will be
     * used immediately. Otherwise an attempt to acquire one will be made.
     *
     * @param context the context used to manage the callback
     * @param client the OAuth client to use when fetching an access token
     * @param credentials the credentials to verify
     * @return a promise that on success provides a new auth session
     */
    public static Promise<AuthSession> authenticate(Context context, OAuthClient client, Credentials credentials) {
        return AuthSession.signIn(context, client, credentials);
    }

    /**
     * Returns the current authenticated session, or throws an exception.
     *
     * @param context the context used to manage the callback
     * @return the current auth session
     * @throws AuthException if unable to authenticate the user
     */
    public synchronized static AuthSession getSession(Context context) throws AuthException {
        // Throws instead of returning null, so promise chains can map a missing session to
        // AuthException.
        AuthSession session = AuthSession.getSession(context);
        if (session == null) {
            throw new AuthException("No active auth session, user must sign in");
        }
        return session;
    }

    /**
     * Returns whether or not the user is authenticated.
     *
     * @param context the context used to manage the callback
     * @return true if the user is authenticated, otherwise false
     */
    public static boolean isAuthenticated(Context context) {
        // Loads and caches the session from storage as a side effect. On that first load the push
        // host is updated through FcmUtils.
        AuthSession session = AuthSession.getSession(context);
        return session != null;
    }
}
