package com.selrinia.cm.auth;

import android.content.Context;

import androidx.annotation.Nullable;

import com.selrinia.cm.backend.push.fcm.FcmUtils;
import com.selrinia.cm.backend.wallet.model.User;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

/**
 * Helper class to {@link IdentityManager} and {@link OAuthClient} for external users. Also provides
 * various methods to check a users auth-status.
 *
 * @see IdentityManager
 * @see OAuthClient
 * @see IdentityProvider
 * @see AuthManager
 */
public class AuthHelper {
    /**
     * Shared by every AuthHelper instance. It is set only after registerHost succeeds in
     * getSessionStatus, and it is reset whenever looking up the session fails.
     */
    private static boolean sSessionValidated = false;

    private final Context mContext;

    public enum SessionStatus {
        VALIDATED,
        USER_NOT_AUTHENTICATED,
        USER_NOT_REGISTERED
    }

    public AuthHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns True if the session from the selrinia OIDC Server is validated, else it returns False.
     */
    public boolean isSessionValidated() {
        // Only the failure path changes the flag. A found session leaves the cached value as it
        // is, so this method never turns it true on its own.
        try {
            AuthManager.getSession(mContext);
            FcmUtils.updateHost(mContext);
        } catch (AuthException e) {
            sSessionValidated = false;
        }

        return sSessionValidated;
    }

    /**
     * Returns a SessionStatus depending on the validation status of the session and if the user is
     * authenticated or not.
     */
    public Promise<SessionStatus> getSessionStatus() {
        return getAuthSession().then(session -> {
            // Once a previous call has validated the session, the registration lookup and host
            // registration are skipped.
            if (sSessionValidated) {
                return Value.wrap(SessionStatus.VALIDATED);
            } else {
                return session.isUserRegistered().then((isRegistered) -> {
                    if (isRegistered) {
                        // Being registered is not enough. The flag is set only after the host is
                        // added, so a failed registerHost leaves it false and rejects the promise.
                        return session.registerHost()
                                .then((v) -> {
                                    sSessionValidated = true;
                                    return Value.wrap(SessionStatus.VALIDATED);
                                });
                    } else {
                        return Value.wrap(SessionStatus.USER_NOT_REGISTERED);
                    }
                });
            }
        }).fail((e) -> {
            // Only a missing session maps to a status. Network and backend errors still reject the
            // promise.
            if (e instanceof AuthException) {
                return Value.wrap(SessionStatus.USER_NOT_AUTHENTICATED);
            } else {
                throw e;
            }
        });
    }

    /**
     * Initiates the authentication process by delegating to the supplied identity provider.
     *
     * @param provider an identity provider
     *
     * @see #signIn(IdentityProvider, OAuthClient)
     */
    @Deprecated
    public Promise<Void> signIn(IdentityProvider provider) {
        return signIn(provider, null);
    }

    /**
     * Initiates the authentication process by delegating to the supplied identity provider.
     * <p>
     * This call will attempt to log in the user using the specified identity provider. If the
     * provider returns credentials containing an access- or refresh token it will be used
     * immediately. When using an external provider, such as Google Sign-In, an
     * {@link OAuthClient} which accepts this identity token must be provided. The paramaters should
     * correspond to an OAuth client used by your backend server.
     *
     * @param provider an identity provider
     * @param client the OAuth client configuration
     */
    public Promise<Void> signIn(IdentityProvider provider, @Nullable OAuthClient client) {
        // If the backend sign-in fails, the provider's state is cleared before the error reaches
        // the caller.
        return provider.authenticate(mContext)
                .then((credentials) -> authenticate(client, credentials))
                .thenResolve((Void) null);
    }

    /**
     * Signs out the current user, clearing the user session and credentials from the service.
     *
     * @return a promise triggering when the user has been signed out
     */
    public Promise<Void> signOut() {
        return getAuthSession()
            .then(AuthSession::signOut, (e) -> {
                if (e instanceof AuthException) {
                    return Value.VOID;
                } else {
                    throw e;
                }
            });
    }

    /**
     * Returns basic user information from the current identity provider.
     *
     * @return a promise for user information to be returned
     */
    public Promise<UserInfo> getUserInfo() {
        return getAuthSession()
            .then((session) -> {
                IdentityProvider provider = session.getIdentityProvider();
                return provider.getUserInfo(mContext);
            });
    }

    /**
     * Registers a user in the backend service, using basic user info.
     *
     * @param info the {@link UserInfo} to use when creating the user
     * @return a promise triggered after the user has been registered
     */
    public Promise<User> registerUser(UserInfo info) {
        return getAuthSession().then((session) -> session.registerUser(info));
    }

    private Promise<AuthSession> getAuthSession() {
        // Wraps the synchronous, throwing lookup in a promise, so callers receive AuthException
        // through fail handlers.
        return JQ.when((v) -> Value.wrap(AuthManager.getSession(mContext)))
            .fail((e) -> {
                // Any lookup failure invalidates the cached status for all helpers before the
                // error propagates.
                sSessionValidated = false;
                throw e;
            });
    }

    private Promise<AuthSession> authenticate(OAuthClient client, Credentials credentials) {
        return AuthManager.authenticate(mContext, client, credentials)
            .fail((e) -> {
                // Clears the provider so the next signIn starts from the provider's cleared state.
                // The original error still rejects the promise.
                credentials.getProvider().clear(mContext);
                throw e;
            });
    }
}
