/*
 * Manages one Bluetooth GATT connection to a remote device for an APDU client whose subclasses
 * handle the protocol itself. connect only starts the link; the inner GATT callback then discovers
 * services once connected, retries connect after 500 ms on a failed status, closes the GATT on
 * disconnection, and forwards successful discovery, descriptor-write, characteristic-write and
 * change events to the abstract hooks. disconnect blocks until an ACL-disconnect broadcast opens a
 * condition variable or the timeout passes. The GATT handle, the connected flag and the listener
 * are shared between caller threads and the callback.
 */
package com.selrinia.cm.device.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.util.Log;

import com.selrinia.cm.se.apdu.ApduClient;
import com.selrinia.cm.utils.HexUtils;

import se.code77.jq.JQ;
import se.code77.jq.Value;

public abstract class BleClient extends ApduClient {

    private static final String TAG = "BleClient";

    /**
     * Default wait limit in milliseconds; the constructor derives mTimeout from it.
     */
    private long BLE_COMMS_TIMEOUT_MS = 60000;
    /**
     * How long disconnect waits for the link-down broadcast, in milliseconds, unless setTimeout
     * changes it.
     */
    protected long mTimeout;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by connect and cleared by close; the callback and the delayed retry re-read it, so both
     * check it for null.
     */
    public BluetoothGatt mBluetoothGatt = null;

    /**
     * Closed by disconnect just before it asks to drop the link, opened by the broadcast receiver.
     */
    private ConditionVariable mDisconnectCondVar = new ConditionVariable();

    private SonyGattCallback mSonyGattCallback = new SonyGattCallback();

    public interface OnConnectListener {
        void onConnect(boolean b);
    }
    /**
     * Told false by disconnect before the link is dropped.
     */
    protected OnConnectListener mOnConnectListener;

    protected BleClient(Context context) {
        super(context);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // One millisecond past the default limit: 60000 + 1 = 60001. The receiver registered next
        // is a field initialiser, so it already exists here; its filter matches link drops of any
        // Bluetooth device, not only this one.
        mTimeout = BLE_COMMS_TIMEOUT_MS + 1;

        /*
        Register a disconnect intent as well
         */

        context.registerReceiver(mDisconnectedReceiver,
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * Returns true once connectGatt hands back a GATT object, which means only that the attempt
     * began; the outcome arrives later through the callback. Each failure path stores its reason
     * in mLastError, and a call while already connected is refused rather than reconnecting.
     */
    @Override
    public boolean connect(String address) {

        mLastError = "";
        mError = false;

        if(isConnected()) {
            mLastError = "connect: A connection is already made. Disconnect it first";
            Log.e(TAG, mLastError);
            return false;
        }

        if ((mBluetoothAdapter == null) || (address == null)) {
            mLastError = "connect: BluetoothAdapter not initialized or unspecified address.";
            Log.e(TAG, mLastError);
            return false;
        }
        if (mBluetoothAdapter.isEnabled() == false) {
            mLastError = "connect: BluetoothAdapter not enabled";
            Log.w(TAG, mLastError);
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            mLastError = "connect: Device not found. Unable to connect.";
            Log.w(TAG, mLastError);
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, mSonyGattCallback);
        if (mBluetoothGatt != null) {
            Log.d(TAG, "connect: Created a new connection. Gatt: " + device.getName());
            return true;
        } else {
            // This path records the error without logging it.
            mLastError = "connect: Error creating a new connection. Gatt: " + device.getName();
        }

        return false;
    }

    /**
     * Returns early when there is no GATT or the connected flag is false. Being synchronized, a
     * second caller waits until the first finishes blocking.
     */
    @Override
    public synchronized void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "disconnect: BluetoothAdapter not initialized");
            return;
        }
        if(mConnected == false) {
            Log.w(TAG, "disconnect: Ignoring since mConnected is false");
            return;
        }

        if(mOnConnectListener!=null)
            mOnConnectListener.onConnect(false);

        // Reset before the request, so a link-down broadcast that comes at once is kept.
        mDisconnectCondVar.close();
        mBluetoothGatt.disconnect();

        // Block caller until we receive confirmation that the connection has been terminated.
        // Returns after mTimeout even without the broadcast, and mConnected is cleared either way.
        mDisconnectCondVar.block(mTimeout);
        mConnected = false;
    }

    /**
     * The callback calls this on a DISCONNECTED state, so the handle is released there without a
     * caller having to.
     */
    @Override
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnected = false;
    }

    public void setClientListener(OnConnectListener listener) {
        mOnConnectListener = listener;
    }

    /*
     * Receives the GATT events from the connected device and dispatches them to the abstract handlers below.
     */

    class SonyGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            Log.d(TAG, "onConnectionStateChange: gatt = " + gatt + " status = (newState = " + (newState == BluetoothProfile.STATE_CONNECTED ? "CONNECTED" : "DISCONNECTED") + ")");
            // Any non-success status, whether the link was coming up or going down, schedules one
            // reconnect after 500 ms; each further failure schedules another.
            if (status != BluetoothGatt.GATT_SUCCESS)  {
                Log.e(TAG, "onConnectionStateChange: gatt: " + gatt + "(newState = " + (newState == BluetoothProfile.STATE_CONNECTED ? "CONNECTED" : "DISCONNECTED") + ") has failed with status = " + status);


                Log.e(TAG, "onConnectionStateChange: gatt: " + gatt + "(newState = " + (newState == BluetoothProfile.STATE_CONNECTED ? "CONNECTED" : "DISCONNECTED") + ") has failed with status = " + status + ", retrying after 500 ms");
                JQ.resolve().delay(500).then(o -> {
                    // Checked again when the delay ends because close may have cleared the handle
                    // in the meantime.
                    if(mBluetoothGatt != null)
                        mBluetoothGatt.connect();
                    return Value.VOID;
                });
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "onConnectionStateChange: Connected");
                if(mBluetoothGatt != null) {
                    // Service discovery starts only after the link is up; its result arrives in
                    // onServicesDiscovered.
                    boolean res = mBluetoothGatt.discoverServices();
                    if (res == false) {
                        error("onConnectionStateChange: discoverServices can not be started");
                    }
                } else {
                    error("onConnectionStateChange: Ignoring CONNECTED event since mBluetoothGatt is null");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                /*
                * This is asynch response from a disconnect request, at which point finally and synchronously close the gatt
                 */
                close();
                Log.d(TAG, "onConnectionStateChange: Disconnected Gatt closed");
            }
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.i(TAG, "onServicesDiscovered: gatt = " + gatt + " status = " + status);
            // The subclass hook runs only on success; a failed status goes to error instead.
            if (status == BluetoothGatt.GATT_SUCCESS)  {
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d(TAG, "Service found: " + service.getUuid());
                }
                BleClient.this.onServicesDiscovered(gatt);

            } else {
                error("onServicesDiscovered: gatt: " + gatt + " has failed with status = " + status);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                      final int status) {
            Log.d(TAG, "onDescriptorWrite: processed " + descriptor.getUuid() + ", status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS)  {
                BleClient.this.onDescriptorWrite(gatt, descriptor);
            } else {
                error("onDescriptorWrite: gatt: " + gatt + ", descriptor " + descriptor.getUuid() + " has failed with status = " + status);
            }
        }


        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic
                characteristic) {
            // Every notification is logged with its value in hex and forwarded with no status
            // check.
            Log.w(TAG, "onCharacteristicChanged: gatt = " + gatt + " uuid = " + characteristic.getUuid() + ", value = " + HexUtils.bytesToHex(characteristic.getValue()));

            BleClient.this.onCharacteristicChanged(gatt,characteristic);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic
                characteristic, final int status) {

            // Failed writes go to error instead of the hook, so the subclass sees only successful
            // writes.
            if(status != BluetoothGatt.GATT_SUCCESS) {
                error("onCharacteristicWrite: Send failed with status " + status);
            } else {
                BleClient.this.onCharacteristicWrite(gatt, characteristic);
            }
        }
    };

    /**
     * Subclass hook, reached only after a successful service discovery.
     */
    protected abstract void onServicesDiscovered(BluetoothGatt gatt);

    protected abstract void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic);

    protected abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor);

    protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Releases a waiting disconnect() when a Bluetooth ACL link goes down.
     */

    private BroadcastReceiver mDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Fires for a link drop of any remote device, so another device disconnecting can also
            // release a waiting disconnect.
            mDisconnectCondVar.open();
        }
    };

}
