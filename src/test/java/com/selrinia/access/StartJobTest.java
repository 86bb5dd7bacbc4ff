package com.selrinia.access;

import static org.junit.Assert.assertNotNull;

import com.selrinia.access.ui.MainActivity;

import org.junit.Test;

public class StartJobTest extends AppTest {

    @Test
    public void signInRegistersTheUserAndOpensTheMainScreen() {
        String email = newAccount("secret-pass-1", false);
        MainActivity main = signIn(email, "secret-pass-1");
        assertNotNull(main);
    }
}
