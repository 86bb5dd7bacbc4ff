/*
 * Keeps an ordered list of device adapters in one process-wide instance and maps model names to
 * device specifications. Callers register adapters with registerAdapter, which returns the manager
 * so calls can be chained, then ask getAdapter for the first adapter that accepts a device. The
 * adapter list is guarded by the instance lock, so registration and lookup never interleave.
 * createDeviceSpec reads no adapter state, and isLocallyHosted compares the device's host id with
 * the current session's.
 */
package com.selrinia.cm.device;

import android.content.Context;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.backend.wallet.model.DeviceSpec;
import com.selrinia.cm.mifare.desfire.MifareDesfire;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the registered device adapters and picks the one that supports a given device.
 */
public class DeviceManager {

    /**
     * Model names recognised by createDeviceSpec; any other string, including one differing only
     * in case, falls to the wearable default.
     */
    public static final String MODEL_PASSIVE_CLASSIC_1K = "PASSIVE_CLASSIC_1K";
    public static final String MODEL_PASSIVE_CLASSIC_4K = "PASSIVE_CLASSIC_4K";
    public static final String MODEL_PASSIVE_DESFIRE_EV1_2K = "PASSIVE_DESFIRE_EV1_2K";
    public static final String MODEL_PASSIVE_DESFIRE_EV1_4K = "PASSIVE_DESFIRE_EV1_4K";
    public static final String MODEL_PASSIVE_DESFIRE_EV1_8K = "PASSIVE_DESFIRE_EV1_8K";

    private final Context mContext;

    /**
     * Created lazily by get and kept for the life of the process; it holds the application context
     * rather than the caller's.
     */
    private static DeviceManager INSTANCE;
    private final List<DeviceAdapter> mAdapters = new ArrayList<>();

    /**
     * Synchronized so two threads racing on the first call still create one instance; the context
     * passed on any later call is ignored.
     */
    public static synchronized DeviceManager get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DeviceManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private DeviceManager(Context context) {
        mContext = context;
    }

    /**
     * Appends without checking for duplicates, so registration order sets priority in getAdapter,
     * and a repeated adapter just adds an entry that answers like the first.
     */
    public synchronized DeviceManager registerAdapter(DeviceAdapter adapter){
        mAdapters.add(adapter);
        return this;
    }

    /**
     * Asks each adapter in registration order and returns the first that accepts; with no adapters
     * or no match it throws UnsupportedDeviceException. The lock is held while the blocking
     * supportsDevice calls run, so registerAdapter and getAdapters wait until the search ends.
     */
    @Blocking
    public synchronized DeviceAdapter getAdapter(Device device) throws UnsupportedDeviceException {
        for(DeviceAdapter adapter: mAdapters){
            if(adapter.supportsDevice(device))
                return adapter;
        }
        throw new UnsupportedDeviceException();
    }

    /**
     * Returns a read-only view backed by the live list rather than a copy, so adapters registered
     * later also appear in it.
     */
    public synchronized List<DeviceAdapter> getAdapters(){
        return Collections.unmodifiableList(mAdapters);
    }

    /**
     * True only when the session's host id equals the device's; a device whose host id is null
     * gives false.
     */
    public boolean isLocallyHosted(Device device){
        String hostId = AuthManager.getSession(mContext).getHostId();
        return hostId.equals(device.getHostId());
    }

    /**
     * Builds a spec with one EMBEDDED_SE element carrying one config chosen by model. For example,
     * PASSIVE_CLASSIC_4K gives a PASSIVE_CARD form factor with a Classic, 4K Mifare config using
     * NDEF commands. A null model throws NullPointerException, as Java's switch on a String does.
     */
    public DeviceSpec createDeviceSpec(String model){
        final DeviceSpec.FormFactor formFactor;
        final CardSpec.Config config;
        switch (model) {
            case MODEL_PASSIVE_CLASSIC_1K:
                formFactor = DeviceSpec.FormFactor.PASSIVE_CARD;
                config = new CardSpec.Config(
                        new CardSpec.Config.Mifare(
                                CardSpec.Config.Mifare.Variant.CLASSIC,
                                CardSpec.Config.Mifare.SIZE_1K),
                        Arrays.asList(
                                CardSpec.Config.CommandFormat.NDEF
                        ),
                        null
                );
                break;
            case MODEL_PASSIVE_CLASSIC_4K:
                formFactor = DeviceSpec.FormFactor.PASSIVE_CARD;
                config = new CardSpec.Config(
                        new CardSpec.Config.Mifare(
                                CardSpec.Config.Mifare.Variant.CLASSIC,
                                CardSpec.Config.Mifare.SIZE_4K),
                        Arrays.asList(
                                CardSpec.Config.CommandFormat.NDEF
                        ),
                        null
                );
                break;
            case MODEL_PASSIVE_DESFIRE_EV1_2K:
                formFactor = DeviceSpec.FormFactor.PASSIVE_CARD;
                config = new CardSpec.Config(
                        new CardSpec.Config.Mifare(
                                CardSpec.Config.Mifare.Variant.DESFIRE_EV1,
                                MifareDesfire.SIZE_2K),
                        Arrays.asList(
                                CardSpec.Config.CommandFormat.NDEF
                        ),
                        null
                );
                break;
            case MODEL_PASSIVE_DESFIRE_EV1_4K:
                formFactor = DeviceSpec.FormFactor.PASSIVE_CARD;
                config = new CardSpec.Config(
                        new CardSpec.Config.Mifare(
                                CardSpec.Config.Mifare.Variant.DESFIRE_EV1,
                                CardSpec.Config.Mifare.SIZE_4K),
                        Arrays.asList(
                                CardSpec.Config.CommandFormat.NDEF
                        ),
                        null
                );
                break;
            case MODEL_PASSIVE_DESFIRE_EV1_8K:
                formFactor = DeviceSpec.FormFactor.PASSIVE_CARD;
                config = new CardSpec.Config(
                        new CardSpec.Config.Mifare(
                                CardSpec.Config.Mifare.Variant.DESFIRE_EV1,
                                CardSpec.Config.Mifare.SIZE_8K),
                        Arrays.asList(
                                CardSpec.Config.CommandFormat.NDEF
                        ),
                        null
                );
                break;
            // Any unrecognised model is treated as a wearable with a DESFire EV1 4K config that
            // uses the CIPA command format instead of NDEF.
            default:
                formFactor = DeviceSpec.FormFactor.WEARABLE;
                config = new CardSpec.Config(
                        new CardSpec.Config.Mifare(
                                CardSpec.Config.Mifare.Variant.DESFIRE_EV1,
                                CardSpec.Config.Mifare.SIZE_4K),
                        Arrays.asList(
                                CardSpec.Config.CommandFormat.CIPA
                        ),
                        null
                );
                break;
        }

        // Every branch assigns both finals before reaching here, and every branch passes null as
        // the third Config argument.
        return new DeviceSpec(
                formFactor,
                new DeviceSpec.ElementInfo(
                        DeviceSpec.ElementInfo.Type.EMBEDDED_SE,
                        Arrays.asList(
                                config
                        )
                )
        );
    }

    /**
     * Checked exception with no message, thrown by getAdapter when no registered adapter accepts
     * the device.
     */
    public static class UnsupportedDeviceException extends Exception {
    }

}
