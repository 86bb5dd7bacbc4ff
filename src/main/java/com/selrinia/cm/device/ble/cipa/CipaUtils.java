/*
 * Checks whether a Bluetooth device is a CIPA wearable and reads its device information, on a JQ
 * worker. It connects through BleCipaDeviceAdapter, selects the CIPA applet, sends a GET DATA
 * command and parses the reply as back-to-back TLV entries with ASCII values. The promise resolves
 * to null when the connection fails, when either command returns a status other than success, or
 * when the element throws. Once the connection is open, the finally block closes it on every path.
 */
package com.selrinia.cm.device.ble.cipa;

import android.content.Context;
import android.util.Log;

import com.selrinia.cm.device.DeviceIOException;
import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.se.TLV;
import com.selrinia.cm.se.apdu.Apdu;
import com.selrinia.cm.se.apdu.ApduConnection;
import com.selrinia.cm.se.apdu.ApduResponse;
import com.selrinia.cm.se.apdu.ISO7816;
import com.selrinia.cm.se.apdu.cipa.CipaConnection;

import java.nio.charset.StandardCharsets;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

public final class CipaUtils {

    /**
     * Log tag.
     */
    private static final String TAG = "CipaUtils";

    /** GET DATA of the CIPA applet's device information. */
    public static final String GET_DEVICE_INFO_APDU = "80 CA 00 FE 00";
    /** Tags of the device information: instance id, model, form factor, firmware version (ASCII). */
    public static final int TAG_INSTANCE_ID = 0xC1;
    public static final int TAG_DEVICE_MODEL = 0xC2;
    public static final int TAG_FORM_FACTOR = 0xC3;
    public static final int TAG_FIRMWARE_VERSION = 0xC4;

    /**
     * Only static members; never instantiated.
     */
    private CipaUtils() {
    }

    /**
     * Connects to the wearable, selects its CIPA applet and reads its device information. Resolves
     * null for a device that has no CIPA service or applet.
     */
    public static Promise<CipaDeviceInfo> getCipaDeviceInfo(Context context, String btAddress, String name) {
        return JQ.work(() -> {
            ApduConnection connection;
            try {
                // A DeviceIOException here means no CIPA link could be made, for example when the
                // device lacks the service. It is logged at info level and the promise resolves
                // null instead of rejecting.
                connection = (ApduConnection) new BleCipaDeviceAdapter(context).connectElement(btAddress, null);
            } catch (DeviceIOException e) {
                Log.i(TAG, btAddress + " is not CIPA: " + e.getMessage());
                return null;
            }
            try {
                // The applet must be selected before GET DATA, and a non-success status means no
                // CIPA applet, so the result is null.
                if (connection.transmit(new Apdu(CipaConnection.SELECT_CIPA_APDU), (byte) 0).getStatus() != ISO7816.SW_NO_ERROR) {
                    return null;
                }
                ApduResponse info = connection.transmit(new Apdu(GET_DEVICE_INFO_APDU), (byte) 0);
                if (info.getStatus() != ISO7816.SW_NO_ERROR) {
                    return null;
                }
                String instanceId = null, model = null, formFactor = null, firmware = null;
                byte[] data = info.getResponseBytes();
                // Each pass reads one entry and advances the offset past the whole encoding. For
                // example, C2 03 41 42 43 gives a tag of C2 and a 3-byte value, which moves the
                // offset from 0 to 5, and the loop stops when the offset reaches data.length.
                for (int offset = 0; offset < data.length; ) {
                    TLV tlv = TLV.parse(data, offset);
                    String value = new String(tlv.getValue().getBytes(), StandardCharsets.US_ASCII);
                    // Only the first tag byte is compared, masked with 0xFF because Java bytes are
                    // signed. The byte C1 is -63 as a byte but 193 once masked, which matches
                    // TAG_INSTANCE_ID. A repeated tag overwrites the earlier value, and unknown
                    // tags are skipped.
                    switch (tlv.getTag().getBytes()[0] & 0xFF) {
                        case TAG_INSTANCE_ID: instanceId = value; break;
                        case TAG_DEVICE_MODEL: model = value; break;
                        case TAG_FORM_FACTOR: formFactor = value; break;
                        case TAG_FIRMWARE_VERSION: firmware = value; break;
                        default: break;
                    }
                    offset += tlv.getEncodedLength();
                }
                // deviceId is null because a device found this way is not registered in the wallet
                // yet. Tags that were absent leave their fields null.
                return new CipaDeviceInfo(btAddress, name, model, firmware, instanceId, formFactor, null);
            } catch (ElementException e) {
                Log.i(TAG, btAddress + " did not answer as CIPA: " + e.getMessage());
                return null;
            } finally {
                connection.disconnect();
            }
        });
    }
}
