package com.selrinia.cm.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrinia.cm.annotation.Blocking;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

/**
 * Abstract base class to implement an identity provider.
 * <p>
 * Identity providers delegate the authentication process an external API. To guarantee a secure
 * login process the authentication should be invoked in a Custom Tab. The implementation depends
 * on the provider you want to integrate with, so check out the corresponding documentation for
 * more information.
 *
 */
public abstract class IdentityProvider {
    /**
     * Initiates the login process.
     *
     * @param context the context used to manage the callback
     * @return a promise which on success should provide the acquired credentials
     */
    @Blocking
    public abstract Promise<Credentials> authenticate(Context context);

    /**
     * Returns basic information about the current user.
     *
     * @param context the context used to manage the callback
     * @return a promise that on success provides information about the user
     */
    @Blocking
    public abstract Promise<UserInfo> getUserInfo(Context context);

    /**
     * Returns the issuer identifier of the provider.
     * <p>
     * You must override this class and return a value that is unique for your service. It is
     * recommend that you use a reversed domain name, such as {@code com.foo.bar}, which is unique
     * to your particular application.
     *
     * @return the issuer identifier
     */
    @NonNull
    public abstract String getIssuer();

    /**
     * Refresh tokens/credentials, backends might require this after a timeout.
     * <p>
     * The default implementation resolves to {@code null}.
     *
     * @param context the context used to manage the callback
     * @param refreshToken the {@link RefreshToken} to use in refresh request
     * @return a promise that on success provides the new refreshed access token.
     */
    @Blocking
    public Promise<AccessToken> refreshAccessToken(Context context, RefreshToken refreshToken) {
        // A null token here makes AuthSession.refreshAccessToken reject with AuthException.
        // Providers must override this for refresh to succeed.
        return JQ.resolve(null);
    }

    /**
     * Called at the start of sign-out and after a failed backend sign-in. A rejection stops
     * sign-out before any local state is cleared.
     */
    @Blocking
    public abstract Promise<Void> clear(Context context);
}
