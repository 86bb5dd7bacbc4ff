package com.selrinia.access;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.ble.Wearable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's Bluetooth connects to nothing. These shadows put the radio link to the wearable
 * stand-ins in between: a GATT connection to a wearable in range comes up with its service, a
 * write to it reaches its secure element, and the answer comes back as a notification.
 */
public final class ShadowWearableLink {

    /**
     * One thread serves every link; as a daemon it does not keep the test JVM alive once the tests
     * end.
     */
    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ble-radio");
        t.setDaemon(true);
        return t;
    });

    private ShadowWearableLink() {
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mDevice;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
            Wearable wearable = Wearable.find(mDevice.getAddress());
            if (wearable != null) {
                ShadowBluetoothGatt link = shadowOf(gatt);
                link.addDiscoverableService(wearable.gattService());
                // The connection is reported from the radio thread after 50 ms, so connectGatt
                // returns before the callback fires; an interrupt during the wait drops the
                // report.
                RADIO.execute(() -> {
                    // the link comes up a moment after the request
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                    link.notifyConnection(mDevice.getAddress());
                });
            }
            return gatt;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt mGatt;

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // The shadow is told the characteristic may notify before the usual call handles the
            // request.
            allowCharacteristicNotification(characteristic);
            return super.setCharacteristicNotification(characteristic, enable);
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // The command bytes are taken before the write is passed on to the shadow.
            byte[] command = characteristic.getValue();
            boolean written = super.writeCharacteristic(characteristic);
            Wearable wearable = Wearable.find(mGatt.getDevice().getAddress());
            // Only accepted writes to the command characteristic of a known wearable are answered;
            // any other write just returns the shadow's result.
            if (written && wearable != null && BleCipaDeviceAdapter.COMMAND_UUID.equals(characteristic.getUuid())) {
                RADIO.execute(() -> {
                    // The wearable's answer is put on the response characteristic of the same
                    // service and handed to the app's callback as a change, on the radio thread.
                    BluetoothGattCharacteristic response = characteristic.getService().getCharacteristic(BleCipaDeviceAdapter.RESPONSE_UUID);
                    response.setValue(wearable.transmit(command));
                    getGattCallback().onCharacteristicChanged(mGatt, response);
                });
            }
            return written;
        }

        @Implementation
        @Override
        protected void disconnect() {
            // After the shadow disconnects, ACTION_ACL_DISCONNECTED is broadcast with this device
            // as its extra.
            super.disconnect();
            // the link is down: the system tells so
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, mGatt.getDevice()));
        }
    }
}
