package com.selrinia.cm.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manager class used to register various identity providers for use in authentication.
 * <p>
 * Identity providers must be registered with the framework before they can be used in the
 * authentication process.
 *
 * @see AuthManager
 */
public final class IdentityManager {
    /**
     * Keyed by issuer, so there is at most one provider per issuer.
     */
    private final Map<String, IdentityProvider> mProviders;

    /**
     * Package-private. Callers outside the package reach the instance through
     * AuthManager.getIdentityManager().
     */
    IdentityManager() {
        mProviders = new HashMap<>();
    }

    /**
     * Registers a new identity provider with the framework.
     *
     * @param provider the identity provider to register
     * @return the identity manager instance, to allow calls chaining
     */
    public final IdentityManager registerProvider(IdentityProvider provider) {
        // Registering another provider with the same issuer replaces the earlier one.
        mProviders.put(provider.getIssuer(), provider);
        return this;
    }

    /**
     * Lists all registered identity providers.
     *
     * @return a set of all registered identity providers
     */
    public final Set<IdentityProvider> listProviders() {
        // Returns a snapshot. Providers registered afterwards do not appear in it.
        return Collections.unmodifiableSet(new HashSet<IdentityProvider>(mProviders.values()));
    }

    /**
     * Returns the identity provider for the given issuer.
     * <p>
     * <em>Note:</em> Always check using {@link #hasProvider(String)} first, in order to prevent an
     * exception when requesting an unregistered provider.
     *
     * @return the identity provider corresponding to the given issuer
     * @throws IllegalArgumentException if no identity provider for the supplied issuer exists
     * @see #hasProvider(String)
     */
    public final IdentityProvider getProvider(String issuer) {
        IdentityProvider idProvider = mProviders.get(issuer);
        if (idProvider == null) {
            throw new IllegalArgumentException("No identity provider registered for issuer " +
                    issuer);
        }

        return idProvider;
    }

    /**
     * Returns whether or not an identity provider for the given issuer exists.
     *
     * @return {@code true} if a provider exists, otherwise {@code false}
     */
    public final boolean hasProvider(String issuer) {
        // loadSession checks this before calling getProvider, so an unknown stored issuer yields
        // no session instead of an exception.
        return mProviders.containsKey(issuer);
    }
}
