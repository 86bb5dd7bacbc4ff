package com.selrinia.access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in on the port of the backend setting, push
 * messages delivered to the app, and helpers to let the app's asynchronous work run.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    protected static BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws IOException {
        app = RuntimeEnvironment.getApplication();
        if (backend == null) {
            int port = URI.create(System.getProperty(AccessApplication.BACKEND_URI_PROPERTY)).getPort();
            backend = new BackendServer(port).start();
        }
        backend.setPushSink((token, data) -> new android.os.Handler(Looper.getMainLooper())
                .post(() -> FirebaseMessagingService.send(app, data)));
    }

    /** Lets the main looper run until the condition holds, or fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The activity the app started last, created and shown. */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
