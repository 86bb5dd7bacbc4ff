package com.selrinia.cm.auth;

/**
 * An refresh token used to acquire new access tokens.
 * <p>
 * Acquired alongside an {@link AccessToken} and {@link IdToken}. Refresh tokens allows for
 * persistence of the user session across a longer period of time. If you don't use a refresh token
 * you need to refetch the user info and/or acquire a new access token whenever the current one
 * becomes invalidated.
 *
 */
public class RefreshToken extends Token {
    /**
     * Constructs a new RefreshToken instance.
     *
     * @param data the OAuth refresh token
     */
    public RefreshToken(String data) {
        // The data may be null when no refresh token is stored. AuthSession wraps the stored value
        // without checking it.
        super(data);
    }
}
