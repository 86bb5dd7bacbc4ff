/*
 * Stand-in for a Bluetooth LE wearable with an embedded secure element (a device; none can be had here). It
 * advertises a GATT service, takes one command APDU per write on the service's command characteristic and answers
 * with one response APDU, as the app's BleCipaDeviceAdapter defines the link (the GATT layout is the app's, in
 * com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter). Its secure element holds the CIPA applet when the
 * wearable has one: SELECT, the device information (GET DATA 80CA00FE), and CIPA commands (00 66) that install
 * or delete a key, an install first asking the host to run a GET CHALLENGE on its behalf (63F2, then the host's
 * delegated response, 00 67). Its loader service takes a certificate (80A0 P1=1), a signature (80A0) and an
 * INSTALL (80E6) that creates a key's instance, answered with 6310 and a GET CHALLENGE for the host to run, whose
 * answer comes back in 80A2. A key goes into the CIPA applet only once its instance exists. This is how the
 * command sets of the backend stand-in use it.
 */
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.selrinia.cm.device.ble.cipa.BleCipaDeviceAdapter;
import com.selrinia.cm.device.ble.cipa.CipaUtils;
import com.selrinia.cm.se.apdu.cipa.CipaConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.nfc.NfcCard;

public class Wearable {

    private static final Map<String, Wearable> IN_RANGE = new HashMap<>();
    private static final byte[] OK = {(byte) 0x90, 0x00};

    public final String address;
    public final String name;
    private final String mModel;
    private final String mFormFactor;
    private final String mInstanceId;
    private final boolean mCipa;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mKeys = new HashMap<>();
    private boolean mCipaSelected;
    private byte[] mPendingInstall;
    private byte[] mChallenge;
    // loader service
    private static final String SELECT_LOADER_APDU = "00A404000FA000000396544300000001000B0001";
    private static final String INSTANCE_PREFIX = "A0000005590101";
    private boolean mLoaderSelected;
    private byte[] mCertificate, mSignature, mPendingInstance;
    private final java.util.Set<String> mInstances = new java.util.HashSet<>();

    /**
     * @param cipa whether the secure element holds the CIPA applet
     */
    public Wearable(String address, String name, String model, String formFactor, String instanceId, boolean cipa) {
        this.address = address;
        this.name = name;
        mModel = model;
        mFormFactor = formFactor;
        mInstanceId = instanceId;
        mCipa = cipa;
    }

    /** The wearable is switched on near the phone. */
    public Wearable comeInRange() {
        synchronized (IN_RANGE) {
            IN_RANGE.put(address, this);
        }
        return this;
    }

    public static Wearable find(String address) {
        synchronized (IN_RANGE) {
            return IN_RANGE.get(address);
        }
    }

    public static void allLeave() {
        synchronized (IN_RANGE) {
            IN_RANGE.clear();
        }
    }

    /** The key installed under the id, or null. */
    public synchronized String key(String keyId) {
        return mKeys.get(keyId);
    }

    /** What a scan finds: the wearable's name and its GATT service in the advertisement. */
    public ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        adv.write(17);
        adv.write(0x07);
        byte[] uuid = uuidBytes(BleCipaDeviceAdapter.SERVICE_UUID);
        for (int i = uuid.length - 1; i >= 0; i--) {
            adv.write(uuid[i]);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        // The signal strength is always -50 and the timestamp is the current time, where a real
        // scan reports what the radio measured.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(adv.toByteArray()), -50, System.nanoTime());
    }

    private static byte[] uuidBytes(UUID uuid) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            b[8 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        return b;
    }

    /** The GATT service the wearable offers: a command characteristic and a notifying response characteristic. */
    public BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(BleCipaDeviceAdapter.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleCipaDeviceAdapter.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(BleCipaDeviceAdapter.RESPONSE_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        response.addDescriptor(new BluetoothGattDescriptor(BleCipaDeviceAdapter.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(response);
        return service;
    }

    /** The secure element answers one command APDU. */
    public synchronized byte[] transmit(byte[] apdu) {
        String hex = NfcCard.hex(apdu);
        if (hex.equals(CipaConnection.SELECT_CIPA_APDU.replace(" ", ""))) {
            mCipaSelected = mCipa;
            mLoaderSelected = false;
            return mCipa ? OK : sw(0x6A82);
        }
        if (hex.equals(SELECT_LOADER_APDU)) {
            mLoaderSelected = mCipa;
            mCipaSelected = false;
            mCertificate = mSignature = mPendingInstance = null;
            return mCipa ? OK : sw(0x6A82);
        }
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if (hex.equals(CipaUtils.GET_DEVICE_INFO_APDU.replace(" ", ""))) {
            if (!mCipaSelected) {
                return sw(0x6985);
            }
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            tlv(info, CipaUtils.TAG_INSTANCE_ID, mInstanceId);
            tlv(info, CipaUtils.TAG_DEVICE_MODEL, mModel);
            tlv(info, CipaUtils.TAG_FORM_FACTOR, mFormFactor);
            tlv(info, CipaUtils.TAG_FIRMWARE_VERSION, "1.0");
            return concat(info.toByteArray(), OK);
        }
        int ins = apdu[1] & 0xFF;
        // Lc bytes of data; a trailing Le is not data
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
        // Only INS picks the command here; CLA is never checked. An ISO 7816-4 card answers 6E00
        // to a class it does not support.
        switch (ins) {
            case 0x84:
                // GET CHALLENGE
                mChallenge = new byte[8];
                mRandom.nextBytes(mChallenge);
                return concat(mChallenge, OK);
            case 0x66:
                return cipaCommand(data);
            case 0x67:
                return delegatedResponse(data);
            case 0xE2:
            case 0xA0:
            case 0xE6:
            case 0xA2:
                return loader(apdu, data);
            default:
                return sw(0x6D00);
        }
    }

    /** The loader service: store data, certificate, signature, INSTALL of a key instance, the host's answer. */
    private byte[] loader(byte[] apdu, byte[] data) {
        if (!mLoaderSelected) {
            return sw(0x6985);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF;
        if (ins == 0xE2) {
            return OK;
        }
        if (ins == 0xA0 && p1 == 1) {
            boolean certificate = data.length > 2 && data[0] == 0x7F && data[1] == 0x21;
            mCertificate = certificate ? data : null;
            return certificate ? OK : sw(0x6A80);
        }
        if (ins == 0xA0) {
            if (mCertificate == null || mSignature != null || data.length == 0) {
                return sw(0x6985);
            }
            mSignature = data;
            return OK;
        }
        if (ins == 0xE6) {
            if (mSignature == null) {
                return sw(0x6982);
            }
            mPendingInstance = data;
            // the host is to run a GET CHALLENGE for the loader and hand back its answer
            return concat(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, sw(0x6310));
        }
        // 80 A2: the answer to the command the loader asked for
        byte[] pending = mPendingInstance;
        mPendingInstance = null;
        if (pending == null || mChallenge == null || !Arrays.equals(data, concat(mChallenge, OK))) {
            return sw(0x6982);
        }
        mChallenge = null;
        mInstances.add(NfcCard.hex(pending));
        return OK;
    }

    /** 10 <key id 4> <key>: install; 20 <key id 4>: delete. */
    private byte[] cipaCommand(byte[] data) {
        if (!mCipaSelected) {
            return sw(0x6985);
        }
        if (data.length < 5) {
            return sw(0x6700);
        }
        String keyId = NfcCard.hex(Arrays.copyOfRange(data, 1, 5));
        switch (data[0]) {
            case 0x10:
                if (!mInstances.contains(INSTANCE_PREFIX + keyId)) {
                    return sw(0x6A88);
                }
                // the host first runs a GET CHALLENGE for the applet, which checks the answer
                mPendingInstall = data;
                return concat(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08}, sw(0x63F2));
            case 0x20:
                return mKeys.remove(keyId) != null ? OK : sw(0x6A88);
            default:
                return sw(0x6A86);
        }
    }

    private byte[] delegatedResponse(byte[] response) {
        byte[] pending = mPendingInstall;
        mPendingInstall = null;
        if (pending == null || mChallenge == null || response.length != 10
                || !Arrays.equals(Arrays.copyOf(response, 8), mChallenge)) {
            return sw(0x6982);
        }
        mChallenge = null;
        mKeys.put(NfcCard.hex(Arrays.copyOfRange(pending, 1, 5)), NfcCard.hex(Arrays.copyOfRange(pending, 5, pending.length)));
        return OK;
    }

    private static void tlv(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.write(tag);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
