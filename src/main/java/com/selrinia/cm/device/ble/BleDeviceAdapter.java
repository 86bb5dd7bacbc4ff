/*
 * Connects to a device element over Bluetooth by driving a subclass-supplied BleClient and turning
 * the asynchronous outcome into a blocking call. The address comes from the device's BT bearer;
 * connectElementAsync starts the connection and settles a deferred when the client's listener
 * reports the result, and connectElement waits on it. Subclasses supply the client, the service
 * UUID and the ElementConnection built over a connected client.
 */
package com.selrinia.cm.device.ble;

import android.os.Bundle;

import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.device.DeviceAdapter;
import com.selrinia.cm.device.DeviceIOException;
import com.selrinia.cm.device.ElementConnection;
import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.se.SeException;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public abstract class BleDeviceAdapter implements DeviceAdapter {

    @Override
    public ElementConnection connectElement(Device device, Bundle params) throws InterruptedException, DeviceIOException {
        String address = device.getBearer(Device.Bearer.Type.BT).address;
        return connectElement(address, params);
    }

    public ElementConnection connectElement(final String address, Bundle params) throws InterruptedException, DeviceIOException {
        try {
            // Blocks until the promise settles. Only a DeviceIOException cause is rethrown as is;
            // any other, such as the ElementException from a refused connect or a timeout, is
            // wrapped as "Unknown error" with that cause.
            return JQ.resolve().then(o -> connectElementAsync(address)).get();
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            if(cause instanceof DeviceIOException) {
                throw (DeviceIOException) cause;
            }
            throw new DeviceIOException("Unknown error", cause);
        }
    }

    private Promise<ElementConnection> connectElementAsync(final String address) {
        final JQ.Deferred<ElementConnection> deferred = JQ.defer();

        final BleClient client = getClient();
        // The listener is set before connect so an early report is not missed; true builds and
        // resolves the connection, false rejects it.
        client.setClientListener(connected -> {
            if(connected) {
                final ElementConnection connection = getElementConnection(address, client);
                deferred.resolve(connection);
            }else {
                deferred.reject(new ElementException(SeException.SE_NO_CONNECTION));
            }
        });

        // A connect that cannot start rejects at once instead of waiting for the timeout.
        if(!client.connect(address)) {
            deferred.reject(new ElementException(SeException.SE_NO_CONNECTION,"Could not initiate connection"));
        }
        // After 120000 ms with no result the client is closed and the rejection becomes a
        // no-connection ElementException; other rejections pass through unchanged.
        return deferred.promise.timeout(120000).fail(new Promise.OnRejectedCallback<ElementConnection>() {
            @Override
            public Future<ElementConnection> onRejected(Exception e) throws Exception {
                if(e instanceof TimeoutException) {
                    client.close();
                    throw new ElementException(SeException.SE_NO_CONNECTION,"Connection timed out");
                }
                throw e;
            }
        });
    }

    public abstract BleClient getClient();

    public abstract UUID getServiceUuid();

    protected abstract ElementConnection getElementConnection(String address, BleClient client);

}
