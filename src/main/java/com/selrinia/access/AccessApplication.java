package com.selrinia.access;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;

import com.selrinia.access.event.AccessEventService;
import com.selrinia.account.auth.SelriniaIdentityProvider;
import com.selrinia.cm.Config;
import com.selrinia.cm.EventService;
import com.selrinia.cm.Intents;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.device.DeviceManager;
import com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter;
import com.selrinia.cm.device.nfc.NfcTagDeviceAdapter;

import java.net.URI;

/**
 * Sets up the config, identity provider, device adapters and the background event receiver when
 * the app process starts.
 */
public class AccessApplication extends Application {

    /**
     * The setting that points the app at another backend: a base URI such as
     * http://127.0.0.1:8080, under which the services sit as /accounts/accounts, /api/cm and
     * /api/oauth. Without it the services' own hosts and certificate pin are used.
     */
    public static final String BACKEND_URI_PROPERTY = "selrinia.backend.uri";

    private static final String WALLET_CLIENT_ID = "selrinia-access";
    private static final String API_KEY = "access-android";

    /** The card and sign-in events that the app's EventService handles in the background. */
    private static final String[] EVENT_ACTIONS = {
            "com.selrinia.intent.action.CARD_ADDED",
            "com.selrinia.intent.action.CARD_UPDATED",
            "com.selrinia.intent.action.CARD_COMMAND_SETS_CHANGED",
            "com.selrinia.intent.action.CARD_COMMAND_SET_TASK_COMPLETED",
            "com.selrinia.intent.action.AUTH_TOKEN_EXPIRED",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Only warnings and above are logged.
        Config config = new Config(this, new Config.Options.Builder().setLogLevel(Log.WARN).build());
        // The backend config class is picked once, here; later changes to the property only change
        // what LocalBackendConfig builds, never which class is used.
        config.addBackendConfig(System.getProperty(BACKEND_URI_PROPERTY) != null
                ? new LocalBackendConfig(this, config.getMilieu(), WALLET_CLIENT_ID, API_KEY)
                : new Config.BackendConfig(this, config.getMilieu(), WALLET_CLIENT_ID, API_KEY));
        Config.init(config);

        AuthManager.getIdentityManager().registerProvider(new SelriniaIdentityProvider());
        DeviceManager.get(this)
                .registerAdapter(new NfcTagDeviceAdapter(this))
                .registerAdapter(new BleCipaDeviceAdapter(this));

        IntentFilter events = new IntentFilter();
        for (String action : EVENT_ACTIONS) {
            events.addAction(action);
        }
        // Each event is passed to AccessEventService as queued work rather than handled inside
        // onReceive. Receivers registered this way are not exported on Android 13 and later.
        Intents.registerInternalReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EventService.enqueueWork(context, AccessEventService.class, intent);
            }
        }, events);
    }

    /**
     * The services under the base URI of the BACKEND_URI_PROPERTY setting. Read on every call, as
     * the base class asks for the domain while it is being built.
     */
    static class LocalBackendConfig extends Config.BackendConfig {

        LocalBackendConfig(Context context, String milieu, String walletClientId, String apiKey) {
            super(context, milieu, walletClientId, apiKey);
        }

        @Override
        public String getDomain() {
            return URI.create(System.getProperty(BACKEND_URI_PROPERTY)).getHost();
        }

        @Override
        protected String getUri(@NonNull String host, @NonNull String path) {
            return System.getProperty(BACKEND_URI_PROPERTY) + "/" + host + path;
        }
    }
}
