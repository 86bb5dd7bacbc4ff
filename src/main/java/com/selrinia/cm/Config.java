/*
 * Holds process-wide settings for the library: the active milieu (DEV, STAGING or PROD) persisted
 * in private shared preferences, promise-library logging, and one BackendConfig per milieu. A
 * Config is built from a Context and Options, then published through init so that getConfig can
 * hand it out. Callers register backends with addBackendConfig, and getBackendConfig picks the one
 * matching the stored milieu. Each BackendConfig derives its host names from its milieu and builds
 * one OkHttpClient with certificate pinning, an authenticator and an authentication time-out
 * interceptor while it is constructed.
 */
package com.selrinia.cm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.auth.AuthInterceptorUtils;
import com.selrinia.cm.storage.CipherHandler;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import se.code77.jq.Promise;
import se.code77.jq.config.android.AndroidConfig;

public class Config {

    public static final String AUTHORITY = "selrinia.com";
    /*package*/ static final String PACKAGE_NAME = "com.selrinia";

    public static final String MILIEU_DEV = "DEV";
    public static final String MILIEU_PROD = "PROD";
    public static final String MILIEU_STAGING = "STAGING";

    /**
     * Combined in getOkHttpCertificatePinner with a string resource and the Base64-decoded bytes
     * below to form the pin value.
     */
    private static final String CERTIFICATE_KEY_PART_B = "vL9Bcn5Be30cRcL0f";
    private static final byte[] CERTIFICATE_KEY_PART_C = new byte[]{78, 85, 56, 114, 84, 110, 108, 118, 87, 72, 86, 88, 100, 70, 70, 107, 87, 68, 70, 104, 83, 84, 48, 61, 10};

    private static final String PREFS_KEY_MILIEU = "milieu";
    private static final String PREFS_KEY_ENVIRONMENT = "environment";

    @SuppressLint("StaticFieldLeak")
    private static Config sConfig;
    private Context mContext;
    private final Map<String, BackendConfig> mBackendConfigs = new HashMap<>();
    private SharedPreferences mPrefs;
    private Options mOptions;
    private String mMilieu;
    private int mLogLevel;

    /**
     * Returns null until init has been called; both accessors synchronize on the class, so an
     * instance published by one thread is seen by others.
     */
    public static synchronized Config getConfig() {
        return sConfig;
    }

    public static synchronized void init(Config cfg) {
        sConfig = cfg;
    }

    public Config(Context context) {
        this(context, new Options.Builder().build());
    }

    public Config(Context context, Options options) {
        // Only the application context is kept, so the static instance does not hold an activity
        // alive.
        mContext = context.getApplicationContext();
        mOptions = options;
        mPrefs = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Falls back to DEV when setMilieu has never stored a value.
        mMilieu = mPrefs.getString(PREFS_KEY_MILIEU, MILIEU_DEV);
        setLogLevel(options.logLevel);
        if(options.debug) setUnhandledRejectionHandler();
        CipherHandler.getCipherHandler().initCipher(context);
    }

    /**
     * Backends are keyed by their milieu, so adding a second one for the same milieu replaces the
     * first.
     */
    public Config addBackendConfig(BackendConfig backendConfig) {
        mBackendConfigs.put(backendConfig.getMilieu(), backendConfig);
        return this;
    }

    public Options getOptions() {
        return mOptions;
    }

    /**
     * Returns null when no backend was added for the current milieu.
     */
    public BackendConfig getBackendConfig() {
        return mBackendConfigs.get(mMilieu);
    }

    public String getMilieu() {
        return mMilieu;
    }

    /**
     * A null milieu throws NullPointerException. The write uses apply, so it is persisted
     * asynchronously while mMilieu changes at once, and getBackendConfig reflects the new milieu
     * immediately.
     */
    public Config setMilieu(String milieu) {
        if (!milieu.equals(mMilieu)) {
            mPrefs.edit().putString(PREFS_KEY_MILIEU, milieu).apply();
            mMilieu = milieu;
        }
        return this;
    }

    private Config setLogLevel(int level) {
        // Maps an android.util.Log level onto the promise library's LogLevel by offset from
        // Log.VERBOSE: the default Log.WARN (5) minus VERBOSE (2) gives index 3. A level below
        // VERBOSE or past the enum's size throws ArrayIndexOutOfBoundsException.
        se.code77.jq.config.Config.setConfig(new AndroidConfig(false, se.code77.jq.config.Config.LogLevel.values()[level - Log.VERBOSE]));
        mLogLevel = level;
        return this;
    }

    private Config setUnhandledRejectionHandler() {
        // Captured before being replaced so the new handler can delegate every uncaught exception
        // to it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, throwable) -> {
            // Unhandled promise rejections arrive wrapped in this exception; the rejection cause
            // is logged before normal crash handling continues.
            if (throwable instanceof Promise.UnhandledRejectionException) {
                Promise.UnhandledRejectionException e = (Promise.UnhandledRejectionException) throwable;
                Log.e("SELRINIA", "Unhandled promise rejection", e.getRejection());
            }
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, throwable);
            } else {
                // With no previous handler, the process ends with exit status 2.
                System.exit(2);
            }
        });
        return this;
    }

    public static class Options {

        public final boolean debug;
        public final int logLevel;
        public final boolean persistentCache;

        private Options(Builder b) {
            debug = b.debug;
            logLevel = b.logLevel;
            persistentCache = b.persistentCache;
        }

        /**
         * Defaults are debug off, log level WARN and persistent cache on.
         */
        public static class Builder {
            private boolean debug = false;
            private int logLevel = Log.WARN;
            private boolean persistentCache = true;

            public Builder setDebug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public Builder setLogLevel(int logLevel) {
                this.logLevel = logLevel;
                return this;
            }

            public Builder setPersistentCache(boolean persistentCache) {
                this.persistentCache = persistentCache;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    public static class BackendConfig {

        /**
         * Service identifiers.
         */
        public static final String SERVICE_ACCOUNTS = "accounts";
        public static final String SERVICE_CM      = "cm";
        public static final String SERVICE_OAUTH    = "oauth";

        /**
         * Host names.
         */
        private static final String HOST_ACCOUNTS = "accounts";
        private static final String HOST_API = "api";

        protected static final String HTTPS_SCHEME = "https://";
        protected static final String DEV_DOMAIN = "devhost.example";
        protected static final String PROD_DOMAIN = "wallet.example";

        private final String mWalletClientId;
        private final String mApiKey;

        protected final String mMilieu;
        protected final Context mContext;

        private OkHttpClient mOkHttpClient;

        public BackendConfig(Context context, String milieu, String walletClientId, String apiKey) {
            mContext = context;
            mMilieu = milieu;
            mWalletClientId = walletClientId;
            mApiKey = apiKey;
            // Runs last because building the pinner reads mContext for a string resource and
            // mMilieu for the domain; the client is created once per backend and returned by
            // getOkHttpClient.
            mOkHttpClient = createOkHttpClient();
        }

        public final String getMilieu() {
            return mMilieu;
        }

        public final String getWalletClientId() {
            return mWalletClientId;
        }

        public final String getApiKey() {
            return mApiKey;
        }

        public String getApiUri(@NonNull String service) {
            switch (service.toLowerCase()) {
                case SERVICE_ACCOUNTS:
                    return getUri(HOST_ACCOUNTS, "/accounts");
                default:
                    return getUri(HOST_API, "/" + service);
            }
        }

        /**
         * Each host from getHosts gets the domain appended, for example accounts.wallet.example
         * and api.wallet.example in PROD; these are the hosts the pinner covers.
         */
        public final List<String> getQualifiedHosts() {
            return CollectionUtils.map(getHosts(), this::getQualifiedHost);
        }

        protected final String getQualifiedHost(String host) {
            return host + "." + getDomain();
        }

        protected List<String> getHosts() {
            return Arrays.asList(HOST_ACCOUNTS, HOST_API);
        }

        private CertificatePinner getOkHttpCertificatePinner() {
            final CertificatePinner.Builder builder = new CertificatePinner.Builder();
            // The pin is the concatenation of a string resource, CERTIFICATE_KEY_PART_B and the
            // decoded CERTIFICATE_KEY_PART_C, and the same pin is added for every qualified host.
            final String oKHttpPublicKeyPin = mContext.getString(R.string.certificate_public_key_part_a) + CERTIFICATE_KEY_PART_B + new String(Base64.decode(CERTIFICATE_KEY_PART_C, 0));
            for (String host : getQualifiedHosts()) {
                builder.add(host, oKHttpPublicKeyPin);
            }
            return builder.build();
        }

        public String getDomain() {
            // PROD maps to PROD_DOMAIN; any other milieu is lowercased and prefixed to DEV_DOMAIN,
            // so DEV gives dev.devhost.example.
            return mMilieu.equals(MILIEU_PROD) ? PROD_DOMAIN : mMilieu.toLowerCase() + "." + DEV_DOMAIN;
        }

        protected String getUri(@NonNull String host, @NonNull String path) {
            return HTTPS_SCHEME + getQualifiedHost(host) + path;
        }

        @Internal
        public OkHttpClient getOkHttpClient() {
            return mOkHttpClient;
        }

        private OkHttpClient createOkHttpClient() {
            // Pinning applies to every call made with this client; OkHttp consults the
            // authenticator when a response demands authentication, and the interceptor is added
            // as an application interceptor.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder().certificatePinner(getOkHttpCertificatePinner());
            builder.authenticator(AuthInterceptorUtils.createAuthenticator(mContext));
            builder.addInterceptor(new AuthInterceptorUtils.AuthenticationTimeOutInterceptor(mContext));
            return builder.build();
        }
    }
}
