package com.selrinia.cm.auth;

/**
 * OAuth client configuration, required when authenticating.
 * <p>
 * OAuth client configurations are used when acquiring access- and refresh tokens. A client
 * represents your application, and authenticates it's owner using an identity provider. This means
 * your backend must also have knowledge of this client.
 */
public class OAuthClient {
    /**
     * The OAuth client identifer.
     */
    public final String clientId;

    /**
     * The OAuth client secret.
     */
    public final String clientSecret;

    /**
     * Constructs a new OAuthClient using the specified parameters.
     *
     * @param clientId the OAuth client identifier
     * @param clientSecret the OAuth client secret
     */
    public OAuthClient(String clientId, String clientSecret) {
        // Sent when exchanging an ID token for an access token. Not needed for selrinia.com
        // credentials that carry an access token.
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }
}
