package com.selrinia.access;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.FirebaseMessagingService;

import android.widget.EditText;

import com.selrinia.access.ui.MainActivity;
import com.selrinia.access.ui.StartActivity;
import com.selrinia.account.auth.SelriniaIdentityProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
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

    /**
     * Static, so one backend serves every test in the JVM; accounts made in one test stay there
     * for the next.
     */
    protected static BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // A new Application for each test; the push sink and the helpers below work on it.
        app = RuntimeEnvironment.getApplication();
        // work of an earlier test that ended late leaves nothing signed in
        forget(SESSION_STATICS);
        // the phone has NFC
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        if (backend == null) {
            // Only the port of the backend setting is used. The server binds it once, in the first
            // test.
            int port = URI.create(System.getProperty(AccessApplication.BACKEND_URI_PROPERTY)).getPort();
            backend = new BackendServer(port).start();
        }
        // Set again in each test so pushes reach this test's Application. Posting to the main
        // looper means a push arrives only when the test lets the looper run, as waitFor does.
        backend.setPushSink((token, data) -> new android.os.Handler(Looper.getMainLooper())
                .post(() -> FirebaseMessagingService.send(app, data)));
    }

    /**
     * Each test is a fresh install in a fresh process: the app's process-wide singletons go with
     * the test's Application.
     */
    @After
    public void endProcess() throws Exception {
        backend.clearFailures();
        // backend calls still under way are answered within this test, not in the next one's set-up
        okhttp3.Dispatcher calls = com.selrinia.cm.Config.getConfig().getBackendConfig().getOkHttpClient().dispatcher();
        waitFor("backend calls", () -> calls.runningCallsCount() == 0);
        // Runs what the finished calls posted to the main thread, before the workers stop.
        shadowOf(Looper.getMainLooper()).idle();
        for (ExecutorService worker : WORKERS.values()) {
            // shutdownNow interrupts work still running. The result of the five-second wait is not
            // checked.
            worker.shutdownNow();
            worker.awaitTermination(5, TimeUnit.SECONDS);
        }
        // Cleared so the next test's services get new worker threads.
        WORKERS.clear();
        restartProcess();
        // The next test starts without this test's Firebase instance id.
        com.google.firebase.iid.FirebaseInstanceId.getInstance().deleteInstanceId();
    }

    /** What the app keeps in memory about the signed-in user. */
    private static final String[][] SESSION_STATICS = {
            {"com.selrinia.cm.auth.AuthStore", "sAuthStore"},
            {"com.selrinia.cm.auth.AuthHelper", "sSessionValidated"},
            {"com.selrinia.cm.auth.AuthSession", "sCurrentSession"},
            {"com.selrinia.cm.task.TaskHandler$QueueableTaskHandler", "sTaskQueue"},
            {"com.selrinia.cm.utils.promise.ActivityDeferrer", "sWatching"},
            {"com.selrinia.cm.Session", "sSession"},
            {"com.selrinia.cm.Session", "sOffline"},
            {"com.selrinia.cm.Session", "sConnectivityReceiver"},
    };

    /**
     * Each listed field must be static, not final, and either boolean or an object type. Booleans
     * go back to false and objects to null; any other primitive type would make set throw.
     */
    private static void forget(String[][] statics) throws Exception {
        for (String[] field : statics) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        // The listener set is emptied in place, not replaced.
        java.lang.reflect.Field listeners = Class.forName("com.selrinia.cm.backend.wallet.WalletApi").getDeclaredField("LISTENERS");
        listeners.setAccessible(true);
        ((java.util.Set<?>) listeners.get(null)).clear();
    }

    /** The app's process ends and starts again: its memory is gone, its stored data stays. */
    protected static void restartProcess() throws Exception {
        forget(SESSION_STATICS);
        // The device manager is forgotten only here, not at the start of a test.
        forget(new String[][]{{"com.selrinia.cm.device.DeviceManager", "INSTANCE"}});
    }

    /** One worker a service, as JobIntentService runs its work one item at a time. */
    private static final Map<String, ExecutorService> WORKERS = new HashMap<>();

    /**
     * Runs what the system would: the services the app started (push messages) and the work it
     * enqueued for its JobIntentServices, each on its service's worker thread.
     */
    protected static void runServices() {
        Application application = RuntimeEnvironment.getApplication();
        // Drains every started service. Each gets a fresh instance and one onStartCommand with
        // start id 1.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Robolectric.buildService(serviceClass(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
        }
        List<Object[]> work;
        // The lock is held only to copy and empty the queue, so the app can enqueue more while
        // this round runs. That new work waits for the next round.
        synchronized (ShadowWorkJobScheduler.WORK) {
            work = new ArrayList<>(ShadowWorkJobScheduler.WORK);
            ShadowWorkJobScheduler.WORK.clear();
        }
        for (Object[] item : work) {
            String name = ((JobInfo) item[0]).getService().getClassName();
            Intent intent = ((JobWorkItem) item[1]).getIntent();
            // A fresh service instance for each item, created on the test thread; only
            // onHandleWork runs on the worker.
            Service service = Robolectric.buildService(serviceClass(name)).create().get();
            // Items for one service run one at a time, in the order taken; different services run
            // side by side.
            WORKERS.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor()).execute(() -> {
                try {
                    // onHandleWork is protected. Looked up on JobIntentService, the call still
                    // goes to the service's own override.
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    // Thrown on the worker thread, so it does not reach the test.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run (main looper, services) until the condition holds, or fails after twenty seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        // The condition is checked first, so one that already holds returns without running
        // anything.
        while (!condition.getAsBoolean()) {
            runServices();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Advances the main looper's clock by 10 ms and runs what falls due. The 5 ms sleep
            // gives worker threads and network calls real time.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. Each later sleep then throws at once, and the loop
                // spins until the condition holds or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int sAccounts;

    /** A new confirmed account on the backend; its e-mail address. */
    protected static String newAccount(String password, boolean mfa) {
        String email = "user" + (++sAccounts) + "." + System.nanoTime() + "@example.com";
        backend.createAccount(email, password, "Ada", "Lovelace", mfa);
        return email;
    }

    /** Starts the app from its launcher and waits for the sign-in screen. */
    protected SelriniaIdentityProvider.AuthActivity openSignIn() {
        Robolectric.buildActivity(StartActivity.class).setup();
        // Peeks without taking the intent, so startNext can take it.
        waitFor("sign-in screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        return startNext(SelriniaIdentityProvider.AuthActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Fills in and sends the login form. */
    protected static void login(Activity auth, String email, String password) {
        type(auth, com.selrinia.account.R.id.email_address, email);
        type(auth, com.selrinia.account.R.id.password, password);
        click(auth, com.selrinia.account.R.id.login_button);
    }

    /** Signs in from the launcher through to the main screen. */
    protected MainActivity signIn(String email, String password) {
        SelriniaIdentityProvider.AuthActivity auth = openSignIn();
        login(auth, email, password);
        waitFor("main screen", () -> nextStarted(MainActivity.class));
        return startNext(MainActivity.class);
    }

    protected boolean nextStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).peekNextStartedActivity();
        // An activity of another type is taken off the queue and false is returned. The wanted one
        // stays queued for startNext.
        if (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            return false;
        }
        return intent != null;
    }

    /** The card screen the app opened, with the card held to the phone; the card screen closes when done. */
    protected void tap(standin.nfc.NfcCard card) {
        waitFor("card screen", () -> nextStarted(com.selrinia.access.ui.nfc.NfcActivity.class));
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(app);
        // The adapter is enabled before the card screen is created; the tag is dispatched only
        // afterwards.
        shadowOf(adapter).setEnabled(true);
        com.selrinia.access.ui.nfc.NfcActivity screen = startNext(com.selrinia.access.ui.nfc.NfcActivity.class);
        shadowOf(adapter).dispatchTagDiscovered(card.tag());
        waitFor("card screen done", screen::isFinishing);
    }

    /** The promise's value, letting the app run meanwhile. */
    protected static <T> T await(Future<T> promise) throws Exception {
        waitFor("promise", promise::isDone);
        return promise.get();
    }

    /** The activity the app started last, created and shown. */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // No started activity, or one of another type, fails the test.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // Built from the started intent so its extras reach the activity; setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
