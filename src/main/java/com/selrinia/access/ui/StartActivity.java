/*
 * Routes the user at start-up according to session state. Validated sessions are forwarded to
 * MainActivity with the launching intent's action and extras, and this activity then finishes.
 * Otherwise the session status from the auth helper leads to sign-in, user registration or, on a
 * backend failure, sign-out. Sign-out clears notifications and then validates again. When
 * validation fails while offline, mPendingConnectivity is set, and the offline-mode receiver,
 * which is registered only between onStart and onStop, later clears it and retries validation.
 */
package com.selrinia.access.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.selrinia.access.AnalyticsHelper;
import com.selrinia.access.R;
import com.selrinia.access.ui.utils.AuthExpirationHandler;
import com.selrinia.access.ui.utils.Notifications;
import com.selrinia.cm.Intents;
import com.selrinia.cm.Session;
import com.selrinia.cm.auth.AuthHelper;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.auth.IdentityProvider;
import com.selrinia.cm.auth.UserInfo;
import com.selrinia.cm.backend.BackendException;
import com.selrinia.cm.task.TaskHandler;
import com.selrinia.cm.ui.task.ActivityTaskHandler;

import se.code77.jq.Value;

public class StartActivity extends AppCompatActivity {
    private static final String TAG = "StartActivity";

    private static final int REQUEST_CODE_REGISTER_USER = 2;

    /**
     * initialCheck compares the incoming intent's action with this value: a match signs out, and
     * any other action validates the session.
     */
    public static final String ACTION_SIGN_OUT = "com.selrinia.access.intent.action.SIGN_OUT";
    public static final String ACTION_REFRESH_TOKEN = "com.selrinia.access.intent.action.REFRESH_TOKEN";

    /**
     * Shared between the failure handler in validateSession, which sets it while offline, and
     * mOfflineModeReceiver, which clears it and retries.
     */
    private boolean mPendingConnectivity = false;

    private AuthHelper mAuthHelper = new AuthHelper(this);

    /**
     * Returns a task handler that shows a please-wait dialog titled from resources with the given
     * message.
     */
    protected TaskHandler.RetryableTaskHandler<FragmentActivity> withDialog(String msg) {
        return ActivityTaskHandler.with(this).withDialog().setTitle(R.string.dialog_title_please_wait).setMessage(msg);
    }


    private BroadcastReceiver mOfflineModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to true, so a broadcast without it counts as still offline and
            // does not trigger a retry.
            if (mPendingConnectivity && !intent.getBooleanExtra(Session.EXTRA_OFFLINE_MODE, true)) {
                mPendingConnectivity = false;
                validateSession();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        AnalyticsHelper.enableFireBaseAnalytics(getApplication());

        initialCheck(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        initialCheck(intent);
    }

    /**
     * Both onCreate and onNewIntent route through here, so a sign-out intent delivered to a
     * running instance also signs out.
     */
    private void initialCheck(Intent intent) {
        if (ACTION_SIGN_OUT.equals(intent.getAction())) {
            signOut();
        } else {
            validateSession();
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the unregister in onStop, so connectivity retries only happen while the
        // activity is started.
        Intents.registerInternalReceiver(this,
                mOfflineModeReceiver,
                new IntentFilter(Session.ACTION_OFFLINE_MODE_CHANGED));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        unregisterReceiver(mOfflineModeReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // An OK result validates again; any other result, including cancel, signs out.
            case REQUEST_CODE_REGISTER_USER:
                if (resultCode == RESULT_OK) {
                    validateSession();
                } else {
                    signOut();
                }
                break;
        }
    }

    private void validateSession() {

        // An already-validated session skips the background status call and forwards at once.
        if (mAuthHelper.isSessionValidated()) {
            onSessionValidated();
            return;
        }

        ActivityTaskHandler.with(this)
                .call(mAuthHelper::getSessionStatus, true)
                .then(status -> {
                    switch (status) {
                        case VALIDATED:
                            onSessionValidated();
                            break;
                        case USER_NOT_AUTHENTICATED:
                            signIn("selrinia.com");
                            break;
                        case USER_NOT_REGISTERED:

                            // if server cannot recognise user, attempt to register new user
                            mAuthHelper.getUserInfo().then(userInfo -> {
                                registerUser(userInfo);
                                return Value.VOID;
                            });

                    }
                    return Value.VOID;
                }).fail(reason -> {
                    // Causes other than a BackendException while online lead to no action, and the
                    // activity stays as it is.
                    if (reason.getCause() instanceof BackendException) {
                        // backend rejected the token: signing out starts over with a fresh sign-in
                        signOut();
                    } else if (Session.isOffline(this)) {
                        // retried by the offline mode receiver once connectivity is back
                        mPendingConnectivity = true;
                    }
            return Value.VOID;
        }).done();
    }

    private void registerUser(UserInfo userInfo) {
        AnalyticsHelper.sendEvent("registered_user");

        // Once registration completes, validation runs again and routes on the new status.
        ActivityTaskHandler.with(this)
                .call(() -> new AuthHelper(this).registerUser(userInfo), true)
                .then(user -> Value.wrap(this::validateSession));
    }

    private void signIn(String providerName) {
        IdentityProvider idp = AuthManager.getIdentityManager().getProvider(providerName);

        ActivityTaskHandler.with(this)
                .call(() -> mAuthHelper.signIn(idp, null).then(v -> Value.TRUE, e -> Value.FALSE), false)
                .then(success -> {
                    if (success) {
                        AnalyticsHelper.sendEvent("sign_in_ok");
                        validateSession();
                    } else {
                        AnalyticsHelper.sendEvent("sign_in_failed");
                        // A failed sign-in closes the start screen rather than retrying.
                        finish();
                    }
                    return Value.VOID;
                }).done();
    }

    private void signOut() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // All of the app's notifications are cancelled before the session is cleared.
        notificationManager.cancelAll();

        ActivityTaskHandler.with(this)
                .call(mAuthHelper::signOut, true)
                .then(v -> Value.wrap(this::validateSession))
                .fail(e -> {
                    finish();
                    return Value.VOID;
                }).done();
    }


    private void onSessionValidated() {
        Notifications.hide(this, Notifications.ID_SIGN_IN);
        AuthExpirationHandler.updateAuthExpired(this);

        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // getIntent() returns the intent this activity was created with, since onNewIntent does
        // not call setIntent.
        String action = getIntent().getAction();
        Bundle bundle = getIntent().getExtras();

        if (action != null) {
            intent.setAction(action);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
        // Finishing keeps the start screen out of the back stack behind MainActivity.
        finish();
    }
}
