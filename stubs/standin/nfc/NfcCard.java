/*
 * Stand-in for a contactless card (a device; none can be had here): the base of the MIFARE DESFire EV1 and MIFARE
 * Classic stand-ins. It gives a real android.nfc.Tag whose tag service is the card itself, so that the platform's
 * NfcA, IsoDep and MifareClassic classes, and the app's adapters above them, talk to it as to a card in the field.
 */
package standin.nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Binder;
import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.Proxy;

public abstract class NfcCard {

    /** Tag technologies, as android.nfc.tech.TagTechnology numbers them. */
    static final int NFC_A = 1, ISO_DEP = 3, MIFARE_CLASSIC = 8;

    protected final byte[] mUid;
    private boolean mPresent = true;

    protected NfcCard(byte[] uid) {
        mUid = uid.clone();
    }

    public byte[] getUid() {
        return mUid.clone();
    }

    /** The card leaves the field: every exchange fails as with a lost tag. */
    public synchronized void setPresent(boolean present) {
        mPresent = present;
    }

    /** The technologies the card offers and their extras (as the NFC service fills them in). */
    protected abstract int[] techList();

    protected abstract Bundle[] techExtras();

    /** Answers one frame; an IOException is a frame the card does not answer. */
    protected abstract byte[] respond(byte[] frame) throws IOException;

    /** The field is reset (a new connect): sessions end. */
    protected abstract void reset();

    /** A tag as the NFC service hands it to a reader callback. */
    public Tag tag() {
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "transceive":
                            return transceive((byte[]) args[1]);
                        case "connect":
                        case "reconnect":
                            synchronized (NfcCard.this) {
                                reset();
                                return mPresent ? 0 : -5;
                            }
                        case "isPresent":
                            return mPresent;
                        case "getTechList":
                            return techList();
                        case "getMaxTransceiveLength":
                            return 253;
                        case "isTagUpToDate":
                            return true;
                        case "asBinder":
                            return new Binder();
                        // Timeouts are not kept: setTimeout has no effect and getTimeout gives 0,
                        // so no exchange ever times out here, unlike with the NFC service.
                        case "getTimeout":
                        case "setTimeout":
                            return 0;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "NfcCard service";
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                    }
                });
        return new Tag(mUid, techList(), techExtras(), 1, 1L, service);
    }

    private synchronized TransceiveResult transceive(byte[] frame) {
        if (!mPresent) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        try {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, respond(frame));
        } catch (IOException e) {
            return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
        }
    }

    static Bundle nfcA(int sak) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", new byte[]{0x44, 0x03});
        return extras;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
