/*
 * Drives the sign-in, MFA, registration, lost-password and password-change screens of the identity
 * provider in Robolectric, checking results against the backend that AppTest provides. Each test
 * makes its own account or a unique email address, so tests do not share state. Screens are driven
 * by typing and clicking on view ids. Each step whose answer depends on the backend waits on a
 * polled condition, usually a message becoming visible or the next started activity being
 * MainActivity.
 */
package com.selrinia.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.selrinia.access.ui.MainActivity;
import com.selrinia.account.R;
import com.selrinia.account.auth.SelriniaIdentityProvider;
import com.selrinia.account.backend.AccountsApi;

import org.junit.Test;

/** Jobs 2 to 5 and 7: signing in, MFA, registering, lost password, changing the password. */
public class AccountJobsTest extends AppTest {

    /**
     * Returns null when the view is absent or hidden, so a waitFor condition can poll it until a
     * message appears. The id must name a TextView, or the cast fails.
     */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Types one character into each of the six code boxes, so the code must have at least six
     * characters or substring throws.
     */
    static void enterCode(Activity activity, String code) {
        int[] boxes = {R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4, R.id.code_5, R.id.code_6};
        for (int i = 0; i < 6; i++) {
            type(activity, boxes[i], code.substring(i, i + 1));
        }
    }

    @Test
    public void signInRefusesAWrongPasswordAndEmptyFields() {
        // A new account is made with this password. The second argument is true only in the tests
        // that expect a code screen after login.
        String email = newAccount("secret-pass-1", false);
        SelriniaIdentityProvider.AuthActivity auth = openSignIn();
        type(auth, R.id.email_address, email);
        // With only the email typed, the login button must stay disabled.
        assertFalse("login needs both fields", auth.findViewById(R.id.login_button).isEnabled());

        login(auth, email, "wrong-pass-1");
        waitFor("error", () -> text(auth, R.id.error_message) != null);
        // A wrong password is expected to show the invalid_email message.
        assertEquals(auth.getString(R.string.invalid_email), text(auth, R.id.error_message));

        login(auth, email, "secret-pass-1");
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    @Test
    public void mfaCodeCompletesTheSignIn() {
        String email = newAccount("secret-pass-2", true);
        SelriniaIdentityProvider.AuthActivity auth = openSignIn();
        login(auth, email, "secret-pass-2");
        // The sign-in code screen is recognised by its first code box, with no resend button
        // shown.
        waitFor("code screen", () -> text(auth, R.id.resend_code_button) == null && auth.findViewById(R.id.code_1) != null);

        // Picks a code that surely differs from the one the backend sent: 111111 if the real code
        // is 000000, otherwise 000000.
        enterCode(auth, "000000".equals(backend.lastCode(email)) ? "111111" : "000000");
        waitFor("wrong code refused", () -> text(auth, R.id.error_message) != null);
        assertEquals(auth.getString(R.string.invalid_code), text(auth, R.id.error_message));

        enterCode(auth, backend.lastCode(email));
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    /** The registration form, filled in but for the terms. */
    private SelriniaIdentityProvider.AuthActivity openRegistration(String email) {
        return fillRegistration(openSignIn(), email);
    }

    /**
     * Fills every registration field but leaves the terms box unticked; both passwords match.
     */
    private static SelriniaIdentityProvider.AuthActivity fillRegistration(SelriniaIdentityProvider.AuthActivity auth, String email) {
        click(auth, R.id.new_user_button);
        waitFor("register screen", () -> auth.findViewById(R.id.create_account_button) != null);
        type(auth, R.id.first_name, "Grace");
        type(auth, R.id.last_name, "Hopper");
        type(auth, R.id.email_address, email);
        type(auth, R.id.password, "Secret-pass-3");
        type(auth, R.id.password2, "Secret-pass-3");
        return auth;
    }

    @Test
    public void registerConfirmWithResentCode() {
        // nanoTime makes the address new to the backend on every run.
        String email = "new." + System.nanoTime() + "@example.com";
        SelriniaIdentityProvider.AuthActivity auth = openRegistration(email);
        click(auth, R.id.create_account_button);
        // Checked with no wait, so the terms refusal must already be shown when the click returns.
        assertEquals(auth.getString(R.string.dont_agree_terms), text(auth, R.id.error_message));

        click(auth, R.id.legal_checkbox);
        click(auth, R.id.create_account_button);
        waitFor("code screen", () -> auth.findViewById(R.id.resend_code_button) != null);
        String first = backend.lastCode(email);
        click(auth, R.id.resend_code_button);
        // The resent code must differ from the first one, or this wait never ends.
        waitFor("new code", () -> !first.equals(backend.lastCode(email)));

        enterCode(auth, backend.lastCode(email));
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    @Test
    public void aCodeRefusedAfterThePhoneTurnedLeavesTheNewScreenToIt() {
        String email = "turned." + System.nanoTime() + "@example.com";
        // The app is entered through StartActivity, and the sign-in screen is then built from the
        // intent that it started, so the screen has a controller that can recreate it.
        org.robolectric.Robolectric.buildActivity(com.selrinia.access.ui.StartActivity.class).setup();
        waitFor("sign-in screen", () -> nextStarted(SelriniaIdentityProvider.AuthActivity.class));
        org.robolectric.android.controller.ActivityController<SelriniaIdentityProvider.AuthActivity> screen = org.robolectric.Robolectric
                .buildActivity(SelriniaIdentityProvider.AuthActivity.class, org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup();
        fillRegistration(screen.get(), email);
        click(screen.get(), R.id.legal_checkbox);
        click(screen.get(), R.id.create_account_button);
        waitFor("code screen", () -> screen.get().findViewById(R.id.resend_code_button) != null);

        // a wrong code is answered after the screen the user typed it on is gone
        enterCode(screen.get(), "000000".equals(backend.lastCode(email)) ? "111111" : "000000");
        // Recreating imitates turning the phone while the wrong code is still being checked.
        screen.recreate();
        long answered = System.currentTimeMillis() + 1000;
        // Waits just over one second of wall-clock time, to let the answer to the wrong code
        // arrive after the new screen instance exists.
        waitFor("answer", () -> System.currentTimeMillis() > answered);
        // The right code, typed on the recreated instance, must still finish the registration.
        enterCode(screen.get(), backend.lastCode(email));
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    @Test
    public void registerRefusesAnExistingEmailAndASimplePassword() {
        String taken = newAccount("secret-pass-1", false);
        SelriniaIdentityProvider.AuthActivity auth = openRegistration(taken);
        click(auth, R.id.legal_checkbox);
        click(auth, R.id.create_account_button);
        // The error has to be email_exists for an address that already has an account.
        waitFor("taken", () -> auth.getString(R.string.email_exists).equals(text(auth, R.id.error_message)));

        type(auth, R.id.email_address, "other." + System.nanoTime() + "@example.com");
        // With a fresh address, only the password rule remains to fail: short is refused as
        // password_bad_syntax.
        type(auth, R.id.password, "short");
        type(auth, R.id.password2, "short");
        click(auth, R.id.create_account_button);
        waitFor("too simple", () -> auth.getString(R.string.password_bad_syntax).equals(text(auth, R.id.error_message)));
    }

    @Test
    public void lostPasswordSetsANewOneWithTheCode() {
        String email = newAccount("secret-pass-4", false);
        SelriniaIdentityProvider.AuthActivity auth = openSignIn();
        click(auth, R.id.forgot_password_button);
        // The lost-password screen is recognised by its submit button, and the next screen by its
        // change-password button.
        waitFor("lost password screen", () -> auth.findViewById(R.id.submit_button) != null);
        type(auth, R.id.email_address, email);
        click(auth, R.id.submit_button);
        waitFor("new password screen", () -> auth.findViewById(R.id.change_password_button) != null);

        enterCode(auth, backend.lastCode(email));
        type(auth, R.id.password, "secret-pass-5");
        type(auth, R.id.password2, "secret-pass-5");
        click(auth, R.id.change_password_button);
        // After the password change the flow returns to the sign-in screen, where the new password
        // is then used.
        waitFor("sign-in screen again", () -> auth.findViewById(R.id.login_button) != null);

        login(auth, email, "secret-pass-5");
        waitFor("main screen", () -> nextStarted(MainActivity.class));
    }

    @Test
    public void changePasswordWithoutMfa() throws Exception {
        String plain = newAccount("secret-pass-6", false);
        // Signs in first, because changePassword works on the session of the signed-in account.
        signIn(plain, "secret-pass-6");
        AccountsApi.ChangePassword.Response changed = await(AccountsApi.changePassword(app,
                new AccountsApi.ChangePassword.Request("secret-pass-6", "secret-pass-7")));
        // Without MFA, one request is enough and the backend holds the new password at once.
        assertFalse(changed.requiresMfa());
        assertEquals("secret-pass-7", backend.password(plain));
    }

    @Test
    public void changePasswordWithMfa() throws Exception {
        String withMfa = newAccount("secret-pass-8", true);
        SelriniaIdentityProvider.AuthActivity auth = openSignIn();
        login(auth, withMfa, "secret-pass-8");
        waitFor("code screen", () -> auth.findViewById(R.id.code_1) != null);
        enterCode(auth, backend.lastCode(withMfa));
        waitFor("main screen", () -> nextStarted(MainActivity.class));

        AccountsApi.ChangePassword.Response challenge = await(AccountsApi.changePassword(app,
                new AccountsApi.ChangePassword.Request("secret-pass-8", "secret-pass-9")));
        // With MFA, the first request only returns a challenge. The password changes once the
        // emailed code and the challenge's session are sent through mfaChangePassword.
        assertTrue(challenge.requiresMfa());
        AccountsApi.ChangePassword.Response done = await(AccountsApi.mfaChangePassword(app,
                new AccountsApi.ChangePassword.Mfa.Request(backend.lastCode(withMfa), challenge.session)));
        assertNotEquals("CHALLENGE_REQUIRED", done.status);
        assertEquals("secret-pass-9", backend.password(withMfa));
    }
}
