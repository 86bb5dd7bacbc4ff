/*
 * Holds the one signed-in session for the process, in the static sCurrentSession shared by every
 * caller. A session comes either from signIn, which turns credentials into an access token and
 * writes the tokens and issuer to AuthStore, or from getSession, which rebuilds it from the issuer
 * stored there. A live session refreshes its access token through its identity provider and
 * registers the user and this host with the backend. signOut undoes sign-in by clearing the
 * provider, AuthStore, Session, the task queue and the cached session.
 */
package com.selrinia.cm.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.selrinia.cm.Session;
import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.backend.auth.AuthApi;
import com.selrinia.cm.backend.push.fcm.FcmUtils;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Asset;
import com.selrinia.cm.backend.wallet.model.User;
import com.selrinia.cm.task.TaskHandler;
import com.selrinia.cm.utils.GmsUtils;

import javax.net.ssl.HttpsURLConnection;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

/**
 * A user session used to interact with the service.
 * <p>
 * Internal session used to keep track of a user authorization session. The app should create a
 * session using {@link AuthManager#authenticate(Context, OAuthClient, Credentials)}.
 *
 */
public class AuthSession {
    private static final String TAG = AuthSession.class.getSimpleName();

    /**
     * Null until signIn or getSession fills it; signOut sets it back to null through setSession.
     */
    @SuppressLint("StaticFieldLeak")
    private static AuthSession sCurrentSession;

    private final Context mContext;
    private final IdentityProvider mIdProvider;

    private AuthSession(Context context, IdentityProvider idProvider) {
        // Only the application context is kept, because the session outlives any single screen
        // through the static field.
        mContext = context.getApplicationContext();
        mIdProvider = idProvider;
    }

    @Blocking
    static Promise<AuthSession> signIn(Context context, OAuthClient client, Credentials credentials) {
        final IdentityProvider provider = credentials.getProvider();
        Log.d(TAG, "Attempting to sign in with ID token from " + provider.getIssuer());
        // loadSession checks the persisted issuer, so a session stored in an earlier process also
        // counts as active even when sCurrentSession has not been loaded yet.
        if (loadSession(context) != null) {
            return JQ.reject(new IllegalStateException("Session already active"));
        }

        // The first stage resolves to an access token: the one in the credentials is used only for
        // the issuer checked below and only when present; every other case exchanges the ID token
        // through AuthApi.
        return JQ.when(credentials.getAccessToken(), (token) -> {
                // Only the selrinia.com issuer may use its access token directly. Tokens from any
                // other issuer are always exchanged through AuthApi.
                if (provider.getIssuer().equals("selrinia.com")) {
                    // An access token from the selrinia identity provider is used as is
                    if (token != null) {
                        return Value.wrap(token);
                    }
                }

                // Reached for any other issuer, and for the checked issuer when its credentials
                // carry no access token.
                if (client == null) {
                    throw new AuthException("Must supply OAuthClient when using external ID provider");
                }

                return AuthApi.getAccessToken(context, client, credentials.getIdToken());
            })
            .then((token) -> {
                // The access token is kept in memory only, the refresh token is stored only when
                // it has data, and the issuer is stored so loadSession can rebuild this session
                // later.
                AuthStore store = AuthStore.get(context);
                store.setAccessToken(token.getData());
                if(credentials.getRefreshToken() != null && credentials.getRefreshToken().getData() != null) {
                    store.setRefreshToken(credentials.getRefreshToken().getData());
                }
                store.setIdIssuer(provider.getIssuer());

                // The session is published only after the store is written, so getSession and
                // loadSession see the same issuer.
                AuthSession session = new AuthSession(context, provider);
                setSession(session);

                return Value.wrap(session);
            });
    }

    @Blocking
    static synchronized AuthSession getSession(Context context) {
        // Loads lazily on first use; FcmUtils.updateHost runs only when that load finds a stored
        // session.
        if (sCurrentSession == null) {
            sCurrentSession = loadSession(context);

            // There is session, so update host
            if (sCurrentSession != null) {
                FcmUtils.updateHost(context);
            }
        }

        return sCurrentSession;
    }

    @Blocking
    Promise<AccessToken> refreshAccessToken(Context context) {
        // Uses the refresh token from AuthStore. Any failure is replaced by a new AuthException,
        // so callers that unwrap the cause, as AuthInterceptorUtils does, see AuthException and
        // not the original error.
        return mIdProvider.refreshAccessToken(context, getRefreshToken())
                .then(token -> {
                    AuthStore authStore = AuthStore.get(context);
                    authStore.setAccessToken(token.getData());

                    return Value.wrap(token);
                })
                .fail((v) -> {
                    return JQ.reject(new AuthException("Unable to refresh accesstoken"));
                });
    }

    private static synchronized void setSession(AuthSession session) {
        sCurrentSession = session;
    }

    @Blocking
    private static AuthSession loadSession(Context context) {
        AuthStore store = AuthStore.get(context);

        String idIssuer = store.getIdIssuer();
        IdentityManager idManager = AuthManager.getIdentityManager();
        // With no stored issuer, or no provider registered under it, there is no session; the
        // hasProvider check keeps getProvider from throwing IllegalArgumentException.
        if (idIssuer == null || !idManager.hasProvider(idIssuer)) {
            return null;
        }

        IdentityProvider provider = idManager.getProvider(idIssuer);
        return new AuthSession(context, provider);
    }

    private User createUser(UserInfo info) {
        return User.create()
            .setDisplayName(info.getDisplayName())
            .setFullName(info.getFullName())
            .addAsset(User.ASSET_AVATAR_IMAGE, Asset.create(info.getAvatarImageUri()));
    }

    public IdentityProvider getIdentityProvider() {
        return mIdProvider;
    }

    @Blocking
    public Promise<User> registerUser(UserInfo info) {
        User user = createUser(info);
        return WalletApi.Users.add(user).call(mContext);
    }

    @Blocking
    public Promise<Boolean> isUserRegistered() {
        // Fetching the user succeeding means registered, an HTTP 404 maps to false, and any other
        // error is rethrown.
        return Session.getSession(mContext)
            .getUser()
            .thenResolve(true)
            .fail((e) -> {
                if (BackendHelper.isHttpError(e, HttpsURLConnection.HTTP_NOT_FOUND)) {
                    return Value.FALSE;
                } else {
                    throw e;
                }
            });
    }

    /**
     * Clears session state and resets user authentication.
     *
     * @return A promise that resolves when signout process has completed.
     */
    public Promise<Void> signOut() {
        // The provider is cleared first; only after it succeeds are the local store, Session, task
        // queue and cached session cleared, and the returned promise then waits on deleting the
        // instance ID token.
        return getIdentityProvider().clear(mContext).then((v) -> {
            AuthStore.get(mContext).clear();

            Session.clear(true);
            TaskHandler.with(mContext).getTaskQueue().clear();

            setSession(null);

            return GmsUtils.deleteInstanceIdToken();
        });
    }

    /**
     * @return the current OAuth access token
     */
    public AccessToken getAccessToken() {
        // Wraps whatever access token is in memory, which is null data if none has been set since
        // this AuthStore instance was created.
        return new AccessToken(AuthStore.get(mContext).getAccessToken());
    }

    /**
     * @return the current OAuth refresh token
     */
    public RefreshToken getRefreshToken() {
        return new RefreshToken(AuthStore.get(mContext).getRefreshToken());
    }

    /**
     * @return the current host user id
     */
    public String getHostId() {
        return AuthStore.get(mContext).getHostId();
    }

    @Blocking
    public Promise<Void> registerHost() {
        AuthStore store = AuthStore.get(mContext);
        // A stored host ID means this host is already registered, so repeated calls do no network
        // work.
        if (store.getHostId() != null) {
            return JQ.resolve();
        }

        return FcmUtils.addHost(mContext)
            .then(host -> {
                // Persisted encrypted, so later registerHost calls and getHostId see it after a
                // restart.
                store.setHostId(host.getId());
                return Value.VOID;
            });
    }
}
