/*
 * Supplies Selrinia account credentials to the shared identity-provider framework by running a
 * login activity and caching its result. When nothing is cached, authenticate starts AuthActivity
 * through ActivityDeferrer. The login fragments end that activity by calling its finishResolved,
 * which packs the tokens and profile into an AccountData that comes back through the deferred
 * promise and is stored in mAccountData. Later authenticate and getUserInfo calls read that cached
 * object until clear sets it back to null. refreshAccessToken asks the accounts backend for a new
 * access token without touching the cache.
 */
package com.selrinia.account.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.selrinia.account.AnalyticsHelper;
import com.selrinia.account.R;
import com.selrinia.account.backend.AccountsApi;
import com.selrinia.account.util.CancelledException;
import com.selrinia.cm.auth.AccessToken;
import com.selrinia.cm.auth.AuthException;
import com.selrinia.cm.auth.Credentials;
import com.selrinia.cm.auth.IdToken;
import com.selrinia.cm.auth.IdentityProvider;
import com.selrinia.cm.auth.RefreshToken;
import com.selrinia.cm.auth.UserInfo;
import com.selrinia.cm.utils.promise.ActivityDeferrer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class SelriniaIdentityProvider extends IdentityProvider {
    public final static String TAG = "SelriniaIP";

    public static final String ISSUER = "selrinia.com";

    /**
     * Null until a login completes, and null again after clear; authenticate and getUserInfo both
     * branch on it.
     */
    private AccountData mAccountData;

    /**
     * Immutable bundle of one login's tokens and profile fields, and the result type that
     * AuthActivity hands back through ActivityDeferrer.
     */
    public static final class AccountData {
        public final IdToken idToken;
        public final AccessToken accessToken;
        public final RefreshToken refreshToken;
        public final String email;
        public final String firstName;
        public final String lastName;

        public AccountData(IdToken idToken, AccessToken accessToken, RefreshToken refreshToken, String email, String firstName, String lastName) {
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /**
     * Hosts the login fragment flow in R.id.mainContainer and ends either through finishResolved
     * or through a CancelledException rejection.
     */
    public static final class AuthActivity extends AppCompatActivity {
        @Override
        public final void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_account);

            FragmentManager fm = getSupportFragmentManager();

            // Runs only on first creation, because after a configuration change the
            // FragmentManager restores the fragments itself and adding LoginFragment again would
            // stack a duplicate. Adding it to the back stack makes it entry one, which the back
            // and up handlers below treat as the floor.
            if (savedInstanceState == null) {
                //Shows the login fragment and adds it to the back stack
                fm.beginTransaction().replace(R.id.mainContainer, new LoginFragment(), "login").addToBackStack(null).commit();
            }

            //Analytics for Firebase
            AnalyticsHelper.enableFireBaseAnalytics(getApplication());
        }

        @Override
        public final void onResume() {
            super.onResume();

            //Verifies that the user has Google Play Services installed on his phone
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            int playServicesStatus = gaa.isGooglePlayServicesAvailable(this);
            // A status the user can resolve shows the Play Services dialog and leaves the activity
            // open; any other non-success status closes the whole task through finishAffinity.
            if (playServicesStatus != ConnectionResult.SUCCESS) {
                if (gaa.isUserResolvableError(playServicesStatus)) {
                    Dialog dialog = gaa.getErrorDialog(this, playServicesStatus, 0);
                    dialog.show();
                    return;
                }

                //If Google Play Services cannot be made available by the user, the activity is finished
                finishAffinity();
            }
        }

        @Override
        public final boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    FragmentManager fm = getSupportFragmentManager();
                    // As with back, the initial login entry is never popped.
                    if (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStack();
                    }
                    // The up press is reported as handled even when only the login entry remained
                    // and nothing was popped.
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        /**
         * Application's back button was pressed
         */
        @Override
        public final void onBackPressed() {
            FragmentManager fm = getSupportFragmentManager();
            // Example: login followed by register gives two entries, so back pops to login; a
            // second back sees one entry and cancels the login.
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
            } else {
                //Nothing left to go back to, so the login is cancelled
                ActivityDeferrer.finishRejected(this, new CancelledException("Back pressed"));
            }
        }

        /**
         * Wraps the raw token strings in their typed holders and resolves the deferred result that
         * authenticate is waiting on.
         */
        public final void finishResolved(String userId, String accessToken, String refreshToken, String email, String firstName, String lastName) {
            ActivityDeferrer.finishResolved(this, new AccountData(
                    new IdToken(userId),
                    new AccessToken(accessToken),
                    new RefreshToken(refreshToken),
                    email,
                    firstName,
                    firstName+" "+lastName
            ));
        }
    }

    @Override
    public Promise<Credentials> authenticate(Context context) {
        // JQ.when lets every branch return a value or a promise, so a fresh login, a cached result
        // and a rejection all reach the same Credentials mapping below.
        return JQ.when(v -> {
            // With nothing cached, the login UI runs, and its AccountData is stored so that later
            // calls skip the activity.
            if (mAccountData == null) {
                final Intent contextIntent = new Intent(context, AuthActivity.class);
                return ActivityDeferrer.startDeferred(context, contextIntent, AccountData.class)
                        .then(accountData -> {
                            mAccountData = accountData;
                            return Value.wrap(accountData);
                        });
            }

            // Cached data without an access token fails the call instead of producing credentials.
            if (mAccountData.accessToken == null) {
                return JQ.reject(new AuthException("Access token is null"));
            }

            return Value.wrap(mAccountData);
        }).then(accountData -> Value.wrap(new Credentials(
                SelriniaIdentityProvider.this,
                accountData.idToken,
                accountData.accessToken,
                accountData.refreshToken
        )));
    }

    @Override
    public Promise<UserInfo> getUserInfo(Context context) {
        // Answers only from the cache and never starts a login, so authenticate must have
        // succeeded first.
        if (mAccountData == null) {
            return JQ.reject(new AuthException("Not authenticated"));
        } else {
            return JQ.resolve(new UserInfo(
                    mAccountData.firstName,
                    mAccountData.lastName,
                    mAccountData.email,
                    null
            ));
        }
    }

    @Override
    public Promise<Void> clear(Context context) {
        // Dropping the cache makes the next authenticate launch AuthActivity again.
        mAccountData = null;
        return JQ.resolve();
    }

    @Override
    public String getIssuer() {
        return ISSUER;
    }

    @Override
    public Promise<AccessToken> refreshAccessToken(Context context, RefreshToken refreshToken) {
        // Sends a refresh request through the login endpoint and keeps only the new access token
        // from the reply; mAccountData is left as it was.
        return AccountsApi.login(context, new AccountsApi.Login.Refresh(refreshToken.getData()))
                .then(userResponse -> JQ.resolve(new AccessToken(userResponse.accessToken)));
    }
}
