/*
 * Carries command APDUs to a CIPA wearable over a Bluetooth LE GATT connection and returns each
 * answer as an ApduResponse. After service discovery it finds the command and response
 * characteristics and enables notifications on the response. It reports the link as connected only
 * once the configuration descriptor write is confirmed. The GATT callbacks push notification
 * values into a queue, and transmit writes one command and then waits on that queue for up to
 * mTimeout milliseconds. The connection state, listener, GATT handle and timeout are BleClient
 * fields that this class reads and sets.
 */
package com.selrinia.cm.device.ble.cipa;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.selrinia.cm.device.ble.BleClient;
import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.se.SeException;
import com.selrinia.cm.se.apdu.Apdu;
import com.selrinia.cm.se.apdu.ApduResponse;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The GATT link to a CIPA wearable. One command APDU is written to the command characteristic;
 * the wearable answers with one notification on the response characteristic holding the whole
 * response APDU (data and status word).
 */
public class BleCipaClient extends BleClient {

    /**
     * Unbounded hand-off from the GATT callback thread, which adds notification values, to the
     * thread blocked in transmit, which polls them.
     */
    private final LinkedBlockingQueue<byte[]> mResponses = new LinkedBlockingQueue<>();
    /**
     * Set during service discovery; transmit writes every command through it.
     */
    private BluetoothGattCharacteristic mCommand;

    public BleCipaClient(Context context) {
        super(context);
    }

    @Override
    protected void onServicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BleCipaDeviceAdapter.SERVICE_UUID);
        if (service == null) {
            // Any discovery failure is reported through connected(false), so the listener hears of
            // it and mConnected stays false.
            error("onServicesDiscovered: no CIPA service");
            connected(false);
            return;
        }
        mCommand = service.getCharacteristic(BleCipaDeviceAdapter.COMMAND_UUID);
        BluetoothGattCharacteristic response = service.getCharacteristic(BleCipaDeviceAdapter.RESPONSE_UUID);
        // The configuration descriptor is only looked up when the response characteristic exists,
        // so a non-null config also means response is non-null.
        BluetoothGattDescriptor config = response != null ? response.getDescriptor(BleCipaDeviceAdapter.CLIENT_CONFIG_UUID) : null;
        // Because the checks short-circuit, setCharacteristicNotification runs only when all the
        // parts are present. It enables delivery on the phone side only; the descriptor write
        // below is what makes the wearable send.
        if (mCommand == null || config == null || !gatt.setCharacteristicNotification(response, true)) {
            error("onServicesDiscovered: CIPA characteristics missing");
            connected(false);
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The link is not ready yet. Readiness is signalled from onDescriptorWrite once this write
        // completes.
        gatt.writeDescriptor(config);
    }

    @Override
    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        // Notifications are on: the link is ready for APDUs.
        connected(true);
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (BleCipaDeviceAdapter.RESPONSE_UUID.equals(characteristic.getUuid())) {
            // Notifications from any other characteristic are ignored.
            mResponses.add(characteristic.getValue());
        }
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The answer comes as a notification.
    }

    /**
     * Shared by the success and failure paths, so mConnected and the listener always agree.
     */
    private void connected(boolean connected) {
        mConnected = connected;
        if (mOnConnectListener != null) {
            mOnConnectListener.onConnect(connected);
        }
    }

    @Override
    public synchronized ApduResponse transmit(Apdu apdu) throws ElementException {
        if (!mConnected || mBluetoothGatt == null) {
            throw new ElementException(SeException.SE_NO_CONNECTION, "Not connected");
        }
        // Drops answers left over from earlier commands, for example one that arrived after its
        // poll had timed out, so the poll below gets this command's answer.
        mResponses.clear();
        mCommand.setValue(apdu.getBytes());
        if (!mBluetoothGatt.writeCharacteristic(mCommand)) {
            throw new ElementException(SeException.SE_NO_CONNECTION, "Write failed");
        }
        byte[] response;
        try {
            // Returns null once mTimeout milliseconds pass without a notification.
            response = mResponses.poll(mTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so code higher up can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ElementException(SeException.SE_NO_CONNECTION, "Interrupted");
        }
        if (response == null) {
            throw new ElementException(SeException.SE_NO_CONNECTION, "No response");
        }
        // One notification holds the whole response, with its data followed by the status word.
        return ApduResponse.fromBytes(response);
    }

    @Override
    public void openBaseChannel() {
        // The base channel is always open on the wearable.
    }

    @Override
    public void closeBaseChannel() {
    }
}
