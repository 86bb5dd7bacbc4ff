/*
 * Models the host that runs the wallet client as a REST resource, with MutableHost as its builder.
 * Host.create fills a new MutableHost from the Android context. The tablet resource flag picks
 * "tablet" or "phone", Build supplies the name and fingerprint, the app Config supplies the wallet
 * client id, and secure settings supply the OS id. The callback is left unset until setCallback is
 * called. mutate() wraps an existing host but copies none of its fields, keeping it only for
 * getSource() and getUri().
 */
package com.selrinia.cm.backend.wallet.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.selrinia.cm.Config;
import com.selrinia.cm.R;
import com.selrinia.cm.backend.model.Immutable;
import com.selrinia.cm.backend.model.Mutable;
import com.selrinia.cm.backend.model.RESTResource;

import java.util.Objects;

public class Host extends RESTResource implements Immutable<Host.MutableHost> {

    /**
     * A {@link Device Device} relation used to link to Device objects
     * hosted on a Host.
     */
    public static final String REL_DEVICES = "devices";

    public static class Callback {

        public enum Type {
            FCM
        }

        public final Type type;
        public final String token;

        public Callback(Type type, String token) {
            this.type = type;
            this.token = token;
        }

        @Override
        public boolean equals(Object obj) {
            // Two callbacks are equal only when both type and token match; Objects.equals lets
            // either be null without throwing.
            if (obj instanceof Callback) {
                Callback cb = (Callback) obj;
                return Objects.equals(cb.type, type) && Objects.equals(cb.token, token);
            }
            return false;
        }
    }

    public static class OsInfo {

        public enum Name {
            ANDROID, IOS
        }

        public final Name name;
        public final String id;

        /**
         * Private, so create() is the only way to build one.
         */
        private OsInfo(Name name, String id) {
            this.name = name;
            this.id = id;
        }

        /**
         * The name is always ANDROID; the id is the ANDROID_ID value read from secure settings.
         */
        public static OsInfo create(Context context) {
            return new OsInfo(Name.ANDROID, Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }
    }

    String type;
    String name;
    String fingerprint;
    String walletClientId;
    Callback callback;
    OsInfo osInfo;

    private Host() {
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getWalletClientId() {
        return walletClientId;
    }

    public Callback getCallback() {
        return callback;
    }

    public OsInfo getOsInfo() {
        return osInfo;
    }

    @Override
    public MutableHost mutate() {
        return new MutableHost(this);
    }

    @NonNull
    public static MutableHost create(Context context) {
        // The name joins manufacturer and model with one space, so a manufacturer "Acme" and a
        // model "X1" give "Acme X1".
        return new MutableHost(context.getResources().getBoolean(R.bool.isTablet) ? "tablet" : "phone",
                Build.MANUFACTURER + " " + Build.MODEL, Build.FINGERPRINT,
                Config.getConfig().getBackendConfig().getWalletClientId(),
                OsInfo.create(context));
    }

    public static class MutableHost extends Host implements Mutable<Host> {

        private final transient Host mSource;

        private MutableHost(Host source) {
            super();
            this.mSource = source;
        }

        private MutableHost(String type, String name, String fingerprint, String walletClientId,
                            OsInfo osInfo) {
            // Starts from the source constructor with no source, so getSource() and getUri()
            // return null for hosts built by create().
            this((Host) null);
            this.type = type;
            this.name = name;
            this.fingerprint = fingerprint;
            this.walletClientId = walletClientId;
            this.osInfo = osInfo;
        }

        /**
         * The callback is the only field that can be set after construction.
         */
        public MutableHost setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public Host getSource() {
            return mSource;
        }

        @Override
        public String getUri() {
            if (mSource != null) {
                return mSource.getUri();
            }
            return null;
        }
    }
}
