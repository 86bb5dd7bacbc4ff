/*
 * Launches the app from StartActivity under Robolectric and prints the sign-in screen. Only when
 * both the email and password system properties are set does it create that account on the test
 * backend, log in and print the main screen. A screen is printed by walking its window's view tree
 * depth first, writing each visible TextView's text, or its hint when the text is empty.
 */
package com.selrinia.access;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrinia.access.ui.MainActivity;
import com.selrinia.account.auth.SelriniaIdentityProvider;

import org.junit.Test;

/**
 * The start command (see README): starts the backend stand-in, launches the app from its launcher
 * under Robolectric and prints each screen it reaches. With -Demail and -Dpassword it signs in
 * (creating the account on the stand-in first) and goes on to the main screen.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        System.out.println("Backend stand-in at " + backend.getBaseUri());
        SelriniaIdentityProvider.AuthActivity auth = openSignIn();
        print(auth);
        String email = System.getProperty("email");
        String password = System.getProperty("password");
        if (email != null && password != null) {
            backend.createAccount(email, password, "Ada", "Lovelace", false);
            login(auth, email, password);
            // startNext fails on any other activity, so this waits until the next intent in line
            // names MainActivity; nextStarted drops intents for other activities on the way.
            waitFor("main screen", () -> nextStarted(MainActivity.class));
            MainActivity main = startNext(MainActivity.class);
            // The key count starts empty, so printing before it has text would show the screen
            // before the key list has loaded.
            waitFor("keys", () -> ((TextView) main.findViewById(R.id.number_of_keys)).getText().length() > 0);
            print(main);
        }
    }

    static void print(Activity activity) {
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder out) {
        // Returning here skips the whole subtree, since children of a hidden view are not shown
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty EditText with the hint Password prints as two spaces then EditText
            // [Password]; a TextView with neither text nor hint prints nothing.
            if (text != null && text.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            } else if (hint != null) {
                out.append("  ").append(view.getClass().getSimpleName()).append(" [").append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
