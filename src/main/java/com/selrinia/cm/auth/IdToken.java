package com.selrinia.cm.auth;

/**
 * An ID token issued by the identity provider.
 * <p>
 * ID tokens are used when validating the current user with a backend service. If your backend does
 * not support a {@link RefreshToken RefreshToken} or an {@link AccessToken AccessToken}, you need
 * to provide additional ID tokens after they have expired.
 *
 */
public final class IdToken extends Token {
    /**
     * Constructs a new IdToken instance.
     *
     * @param data the OAuth ID token
     */
    public IdToken(String data) {
        // Exchanged with the backend for an access token when the credentials do not carry one
        // that can be used directly.
        super(data);
    }
}
