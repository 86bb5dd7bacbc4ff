/*
 * Exercises the start and session jobs through the real activities against the test backend: first
 * sign-in and the records it makes, a start while offline, a session the backend refuses, the
 * privacy dialog, sign-out, and access token refresh. Screens are followed through Robolectric's
 * queue of started activities. Two reflective helpers find and swipe away the snackbar on screen,
 * which the offline test needs to reach its error and dismiss it.
 */
package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.selrinia.access.ui.MainActivity;
import com.selrinia.access.ui.StartActivity;
import com.selrinia.account.auth.SelriniaIdentityProvider;
import com.selrinia.cm.auth.AuthManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 1, 6, 8, 9 and 10: the start, the privacy dialog, registration with the wallet, sign-out, token refresh. */
public class StartJobTest extends AppTest {

    @Test
    public void signInRegistersUserAndHostAndForwardsTheLaunchIntent() {
        String email = newAccount("secret-pass-1", false);
        signIn(email, "secret-pass-1");
        // Signing in stores the account's display and full names with the user and registers this
        // device as a host called back through FCM.
        JsonObject user = backend.user(email);
        assertEquals("Ada", user.get("displayName").getAsString());
        assertEquals("Ada Lovelace", user.get("fullName").getAsString());
        JsonObject host = backend.hosts(email).get(0).getAsJsonObject();
        assertEquals("FCM", host.getAsJsonObject("callback").get("type").getAsString());

        // Started again with an action and extras, the validated session goes straight on to the main screen with them.
        Intent launch = new Intent(app, StartActivity.class).setAction("com.selrinia.intent.action.CARD_ADDED").putExtra("k", "v");
        // A second StartActivity launched with an action and an extra after sign-in goes on to
        // MainActivity carrying both.
        Robolectric.buildActivity(StartActivity.class, launch).setup();
        waitFor("main screen", () -> nextStarted(MainActivity.class));
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selrinia.intent.action.CARD_ADDED", forwarded.getAction());
        assertEquals("v", forwarded.getStringExtra("k"));
    }

    @Test
    public void offlineStartRetriesWhenBackOnline() throws Exception {
        String email = newAccount("secret-pass-1", false);
        signIn(email, "secret-pass-1");
        restartProcess();
        // nothing cached to start from: the check needs the backend
        new java.io.File(app.getFilesDir(), "session_user").delete();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and a status 0 failure armed for 100 GET /users/me calls, every
        // check in this part fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        backend.failNext("GET", "/users/me", 0, 100);

        Object earlier = snackbar();
        Robolectric.buildActivity(StartActivity.class).setup();
        // Fewer than 100 pending failures shows that at least one check reached the backend.
        waitFor("failed check", () -> backend.pendingFailures() < 100);
        // The earlier snackbar is kept so that an older one is not mistaken for this error.
        waitFor("error shown", () -> snackbar() != null && snackbar() != earlier);
        swipeAway(snackbar());
        // After the error is swiped away and a second passes, no screen may have started: the
        // start does not go on by itself while offline.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNull(shadowOf(app).peekNextStartedActivity());
        backend.clearFailures();

        // Back on Wi-Fi, the connectivity broadcast alone retries the check, which now passes and
        // opens the main screen.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    @Test
    public void aSessionTheBackendRefusesSignsOutIntoOneSignIn() throws Exception {
        String email = newAccount("secret-pass-1", false);
        signIn(email, "secret-pass-1");
        restartProcess();
        // the new process's provider holds no account in memory
        AuthManager.getIdentityManager().registerProvider(new SelriniaIdentityProvider());
        new java.io.File(app.getFilesDir(), "session_user").delete();
        // A single 403 on the user check makes the backend refuse the session.
        backend.failNext("GET", "/users/me", 403, 1);

        Robolectric.buildActivity(StartActivity.class).setup();
        waitFor("sign-in screen", () -> nextStarted(SelriniaIdentityProvider.AuthActivity.class));
        SelriniaIdentityProvider.AuthActivity auth = startNext(SelriniaIdentityProvider.AuthActivity.class);
        // Five seconds of uptime pass so that any late sign-out work would show as a second
        // sign-in screen; none may appear and the user stays signed out.
        long settled = android.os.SystemClock.uptimeMillis() + 5000;
        waitFor("sign-out done", () -> android.os.SystemClock.uptimeMillis() > settled);
        assertNull("a second sign-in screen", shadowOf(app).peekNextStartedActivity());
        assertFalse(AuthManager.isAuthenticated(app));
        // Signing in on that one screen leads on to the main screen.
        login(auth, email, "secret-pass-1");
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    /** The snackbar on screen, through the manager that shows one at a time. */
    static Object snackbar() {
        try {
            // Reads SnackbarManager's private singleton and its currentSnackbar record; a null
            // record means no snackbar is shown.
            Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
            java.lang.reflect.Method getInstance = manager.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            java.lang.reflect.Field current = manager.getDeclaredField("currentSnackbar");
            current.setAccessible(true);
            Object record = current.get(getInstance.invoke(null));
            if (record == null) {
                return null;
            }
            // The record holds the snackbar's callback through a WeakReference; that callback is
            // the handle swipeAway takes, and get() gives null once it has been collected.
            java.lang.reflect.Field callback = record.getClass().getDeclaredField("callback");
            callback.setAccessible(true);
            return ((java.lang.ref.WeakReference<?>) callback.get(record)).get();
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a renamed private member in the Material library,
            // surface as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** The user swipes the snackbar away. */
    static void swipeAway(Object snackbarCallback) throws Exception {
        Class<?> manager = Class.forName("com.google.android.material.snackbar.SnackbarManager");
        java.lang.reflect.Method getInstance = manager.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        java.lang.reflect.Method dismiss = null;
        // The two-argument dismiss is found by name and parameter count; it takes the callback and
        // a dismiss event, and DISMISS_EVENT_SWIPE makes it a user swipe.
        for (java.lang.reflect.Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals("dismiss") && m.getParameterCount() == 2) {
                dismiss = m;
            }
        }
        dismiss.setAccessible(true);
        dismiss.invoke(getInstance.invoke(null), snackbarCallback, com.google.android.material.snackbar.Snackbar.Callback.DISMISS_EVENT_SWIPE);
    }

    @Test
    public void privacyDialogOpensAndCloses() {
        MainActivity main = signIn(newAccount("secret-pass-1", false), "secret-pass-1");
        // The menu item is passed straight to onOptionsItemSelected, without inflating a menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_privacy));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        CharSequence text = ((android.widget.TextView) dialog.findViewById(R.id.privacy_text)).getText();
        // The privacy text is rich text: no raw anchor markup remains and the link becomes a
        // URLSpan.
        assertFalse(text.toString().contains("<a"));
        android.text.style.URLSpan[] links = ((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.URLSpan.class);
        assertEquals("https://selrinia.com/privacy", links[0].getURL());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the click's work completes before isShowing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
        MainActivity main = signIn(newAccount("secret-pass-1", false), "secret-pass-1");
        // The instance id token is kept to show that sign-out replaces it.
        String token = await(com.selrinia.cm.utils.GmsUtils.getInstanceIdToken());
        MenuItem signOut = new RoboMenuItem(R.id.action_sign_out);
        main.onOptionsItemSelected(signOut);
        StartActivity start = startNext(StartActivity.class);
        waitFor("sign-in screen", () -> nextStarted(SelriniaIdentityProvider.AuthActivity.class));
        assertFalse(AuthManager.isAuthenticated(start));
        // Sign-out gives a new token, and the task queue answers false for the probe key x and
        // action y.
        assertNotEquals(token, await(com.selrinia.cm.utils.GmsUtils.getInstanceIdToken()));
        assertFalse(await(com.selrinia.cm.task.TaskHandler.with(app).getTaskQueue().hasTaskAction("x", "y")));
    }

    @Test
    public void expiredTokenIsRefreshedAndARefusedOneTellsTheUser() throws Exception {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        // With access tokens expired the new key still shows, so the list request went through on
        // a refreshed token.
        backend.expireAccessTokens();
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Front door', configs:[]}"));
        waitFor("key shown after refresh", () -> "1".equals(MainScreenJobTest.count(main)));

        // a 419 answer: the request is sent again with a new token, and the connection stays usable
        backend.expireAccessTokens();
        // One 419 on GET /cards; after it is used up, a later key still shows, so the resent
        // request worked and the connection stayed usable.
        backend.failNext("GET", "/cards", 419, 1);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitFor("419 answered", () -> backend.pendingFailures() == 0);
        backend.offerKey(email, MainScreenJobTest.offer("{name:'Back door', configs:[]}"));
        waitFor("both keys shown", () -> "2".equals(MainScreenJobTest.count(main)));

        backend.expireAccessTokens();
        // With refresh tokens revoked too, no refresh can succeed, and the app posts notification
        // 1 to ask for sign-in.
        backend.revokeRefreshTokens(email);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("sign-in notification", () -> shadowOf(notifications).getNotification(1) != null);

        // the notification leads to the sign-in screen; signed in again, the keys are back
        Intent tapped = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        Robolectric.buildActivity(StartActivity.class, tapped).setup();
        waitFor("sign-in screen", () -> nextStarted(SelriniaIdentityProvider.AuthActivity.class));
        login(startNext(SelriniaIdentityProvider.AuthActivity.class), email, "secret-pass-1");
        waitFor("main screen", () -> nextStarted(MainActivity.class));
        MainActivity again = startNext(MainActivity.class);
        waitFor("keys shown", () -> "2".equals(MainScreenJobTest.count(again)));
        // Signing in again removes notification 1.
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
