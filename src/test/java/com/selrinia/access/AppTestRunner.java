package com.selrinia.access;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

import androidkeystore.AndroidKeyStoreProvider;

/**
 * Runs the app under Robolectric as it runs on a phone, with the stand-ins in place before the
 * Application starts: the key store provider, and the backend setting pointing at the port the
 * backend stand-in will listen on.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // This block runs once, when the runner class loads, before any test's Application is
        // created.
        AndroidKeyStoreProvider.install();
        // The app puts Spongy Castle first among the JCE providers (MifareDesfire); its PKCS12 key
        // store cannot open the host JVM's trust store, which a phone does not use. The JVM's own
        // type reads it.
        java.security.Security.setProperty("keystore.type", "jks");
        // A backend setting given on the command line is kept.
        if (System.getProperty(AccessApplication.BACKEND_URI_PROPERTY) == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty(AccessApplication.BACKEND_URI_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
