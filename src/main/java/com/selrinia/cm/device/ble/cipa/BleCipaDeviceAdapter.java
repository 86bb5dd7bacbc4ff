package com.selrinia.cm.device.ble.cipa;

import android.content.Context;

import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.device.ElementConnection;
import com.selrinia.cm.device.ble.BleClient;
import com.selrinia.cm.device.ble.BleDeviceAdapter;
import com.selrinia.cm.se.apdu.cipa.CipaConnection;

import java.util.UUID;

/**
 * Wearables whose embedded secure element runs the CIPA applet, reached over Bluetooth LE.
 */
public class BleCipaDeviceAdapter extends BleDeviceAdapter {

    /** The GATT service a CIPA wearable advertises. */
    public static final UUID SERVICE_UUID = UUID.fromString("5e1a0001-c1fa-4a3e-9b2d-7f0c1a5e0001");
    /** Written by the phone: one command APDU. */
    public static final UUID COMMAND_UUID = UUID.fromString("5e1a0002-c1fa-4a3e-9b2d-7f0c1a5e0001");
    /** Notified by the wearable: one response APDU. */
    public static final UUID RESPONSE_UUID = UUID.fromString("5e1a0003-c1fa-4a3e-9b2d-7f0c1a5e0001");
    /** The standard client characteristic configuration descriptor. */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The application context, so that the adapter and the clients it creates do not keep an
     * Activity alive.
     */
    private final Context mContext;

    public BleCipaDeviceAdapter(Context context) {
        mContext = context.getApplicationContext();
    }

    /** A device with a Bluetooth bearer whose element takes CIPA commands. */
    @Override
    public boolean supportsDevice(Device device) {
        // A device without a Bluetooth bearer, spec or element info is not supported.
        if (device.getBearer(Device.Bearer.Type.BT) == null || device.getSpec() == null || device.getSpec().elementInfo == null) {
            return false;
        }
        // One config listing the CIPA command format is enough.
        for (CardSpec.Config config : device.getSpec().elementInfo.getConfigs()) {
            if (config.getCommandFormats().contains(CardSpec.Config.CommandFormat.CIPA)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public BleClient getClient() {
        // A new client on every call, so each connection has its own GATT link and response queue.
        return new BleCipaClient(mContext);
    }

    @Override
    public UUID getServiceUuid() {
        return SERVICE_UUID;
    }

    @Override
    protected ElementConnection getElementConnection(String address, BleClient client) {
        return new CipaConnection(address, client);
    }
}
