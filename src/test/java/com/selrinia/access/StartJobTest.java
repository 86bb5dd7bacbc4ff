package com.selrinia.access;

import static org.junit.Assert.assertNotNull;

import com.selrinia.access.ui.StartActivity;
import com.selrinia.account.auth.SelriniaIdentityProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartJobTest extends AppTest {

    @Test
    public void freshInstallOpensSignIn() {
        Robolectric.buildActivity(StartActivity.class).setup();
        waitFor("sign-in screen", () -> org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null);
        SelriniaIdentityProvider.AuthActivity auth = startNext(SelriniaIdentityProvider.AuthActivity.class);
        assertNotNull(auth);
    }
}
