package com.selrinia.cm.auth;

/**
 * An access token used to identify and authorize user actions.
 * <p>
 * Access token are used in {@link AuthSession} to access the backend API. These are typically
 * short-lived and need to be refreshed using a corresponding {@link RefreshToken}. If no refresh
 * token is available, a new ID token can be requested from the {@link IdentityProvider} in order to
 * request a new access token.
 */
public class AccessToken extends Token {
    /**
     * Constructs a new AccessToken instance.
     *
     * @param data the OAuth access token
     */
    public AccessToken(String data) {
        // Passed unchanged to header and refresh code. The data may be null, for example when no
        // access token is held in memory.
        super(data);
    }
}
