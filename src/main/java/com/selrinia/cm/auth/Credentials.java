package com.selrinia.cm.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * User credentials.
 * <p>
 * Represents a set of user credentials, as returned by an {@link IdentityProvider} during the
 * authentication process. The most basic credentials contain an ID token, while a full set of
 * credentials also contain an access- and refresh token.
 *
 */
public class Credentials {
    /**
     * Immutable. The provider and ID token are expected to be present, while the access and
     * refresh tokens may be null.
     */
    private final IdentityProvider mProvider;
    private final IdToken mIdToken;
    private final AccessToken mAccessToken;
    private final RefreshToken mRefreshToken;

    /**
     * Constructs a new Credentials instance.
     *
     * @param provider the ID provider responsible for the current login session
     * @param idToken the user ID token
     * @param accessToken the current OAuth access token
     * @param refreshToken the current OAUth refresh token
     */
    public Credentials(IdentityProvider provider, IdToken idToken,
                       @Nullable AccessToken accessToken, @Nullable RefreshToken refreshToken) {
        mProvider = provider;
        mIdToken = idToken;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    /**
     * Constructs a new Credentials instance.
     *
     * @param provider the ID provider responsible for the current login session
     * @param idToken the user ID token
     */
    public Credentials(IdentityProvider provider, IdToken idToken) {
        // Without an access token, AuthSession.signIn always needs an OAuthClient to exchange the
        // ID token.
        this(provider, idToken, null, null);
    }

    /**
     * @return the identity provider responsible for the login session
     */
    public @NonNull
    IdentityProvider getProvider() {
        // AuthSession stores this provider's issuer so the session can be reloaded later.
        return mProvider;
    }

    /**
     * @return the user ID token
     */
    public final @NonNull IdToken getIdToken() {
        return mIdToken;
    }

    /**
     * @return the current OAuth access token, or {@code null} if not available
     */
    public final @Nullable AccessToken getAccessToken() {
        return mAccessToken;
    }

    /**
     * @return the current OAuth refresh token, or {@code null} if not available
     */
    public final @Nullable RefreshToken getRefreshToken() {
        return mRefreshToken;
    }
}
