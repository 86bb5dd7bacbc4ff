/*
 * Stand-in for a MIFARE DESFire EV1 card, 2K, 4K or 8K (a device; none can be had here). It answers the native
 * DESFire commands the app sends (GetVersion, SelectApplication, Authenticate ISO/AES, Create/DeleteApplication,
 * CreateStdDataFile, WriteData, ReadData, FormatPICC, ChangeKey) from its own applications, keys and files. Authentication is
 * the real challenge-response with 3DES or AES; after it, commands and answers are chained with the session key's
 * CMAC as on a card, files may be written and read enciphered with a CRC32, ChangeKey takes an enciphered key
 * cryptogram with its CRCs, and a wrong key, MAC or CRC is refused as a card refuses it.
 */
package standin.nfc;

import android.os.Bundle;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays a DESFire EV1 card behind the Tag that NfcCard builds. respond dispatches each native
 * command frame on its first byte. A 0xAF frame resumes whichever multi-frame exchange is open:
 * the GetVersion parts, the second authentication step or a chained write. A finished ISO or AES
 * authentication sets a session key and a chaining state, mMacState. cmac, the enciphered read and
 * write and changeKey each use that state as their IV and then advance it, so answers depend on
 * the exact order of commands. Any error, select, new authentication or field reset drops the
 * session, and mSelected picks the application whose keys and files later commands use.
 */
public class DesfireCard extends NfcCard {

    // status codes
    static final byte OK = 0x00, MORE = (byte) 0xAF, ILLEGAL_COMMAND = 0x1C, INTEGRITY_ERROR = 0x1E, NO_SUCH_KEY = 0x40,
            LENGTH_ERROR = 0x7E, PERMISSION_DENIED = (byte) 0x9D, PARAMETER_ERROR = (byte) 0x9E, NOT_FOUND = (byte) 0xA0,
            AUTHENTICATION_ERROR = (byte) 0xAE, BOUNDARY_ERROR = (byte) 0xBE, DUPLICATE = (byte) 0xDE, FILE_NOT_FOUND = (byte) 0xF0;

    /** A key: AES (16 bytes) or 3DES (16 bytes: two-key, 24 bytes: three-key). */
    static final class Key {
        final boolean aes;
        final byte[] value;

        Key(boolean aes, byte[] value) {
            this.aes = aes;
            this.value = value;
        }
    }

    static final class File {
        final int comm;     // 0 plain, 1 MAC, 3 encrypted
        final int read, write, readWrite, change;
        final byte[] data;

        File(int comm, int read, int write, int readWrite, int change, int size) {
            this.comm = comm;
            this.read = read;
            this.write = write;
            this.readWrite = readWrite;
            this.change = change;
            this.data = new byte[size];
        }
    }

    static final class Application {
        final Key[] keys;
        final Map<Integer, File> files = new TreeMap<>();

        Application(Key[] keys) {
            this.keys = keys;
        }
    }

    private final int mSize;
    private final Map<Integer, Application> mApplications = new TreeMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private int mSelected;
    // authentication in progress or done
    private int mAuthKeyNo = -1;
    private Key mAuthKey;
    private byte[] mRndB;
    private byte[] mIv;
    private byte[] mSessionKey;
    private boolean mSessionAes;
    private byte[] mMacState;
    // multi-frame exchanges
    private int mVersionFrame;
    private ByteArrayOutputStream mWriteChain;
    private int mWriteExpected;

    public DesfireCard(String uidHex, int size) {
        super(bytes(uidHex));
        mSize = size;
        mApplications.put(0, new Application(new Key[]{new Key(false, new byte[16])}));
    }

    /** The PICC master key changes (as after a previous owner personalised the card). */
    public synchronized void setMasterKey(boolean aes, String keyHex) {
        mApplications.get(0).keys[0] = new Key(aes, bytes(keyHex));
    }

    public synchronized boolean hasApplication(int aid) {
        return mApplications.containsKey(aid);
    }

    /** The content of a file, or null. */
    public synchronized String fileData(int aid, int fileNo) {
        Application app = mApplications.get(aid);
        File file = app != null ? app.files.get(fileNo) : null;
        return file != null ? hex(file.data) : null;
    }

    @Override
    protected int[] techList() {
        return new int[]{NFC_A, ISO_DEP};
    }

    @Override
    protected Bundle[] techExtras() {
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[]{(byte) 0x80});
        return new Bundle[]{nfcA(0x20), isoDep};
    }

    @Override
    protected void reset() {
        mSelected = 0;
        endSession();
        mVersionFrame = 0;
        mWriteChain = null;
    }

    private void endSession() {
        mAuthKeyNo = -1;
        mAuthKey = null;
        mSessionKey = null;
        mMacState = null;
        mRndB = null;
    }

    private static byte[] status(byte status) {
        return new byte[]{status};
    }

    /** An error ends the session, as on the card. */
    private byte[] error(byte status) {
        endSession();
        mWriteChain = null;
        return status(status);
    }

    @Override
    protected byte[] respond(byte[] frame) {
        int command = frame[0] & 0xFF;
        if (command == 0xAF) {
            return continueFrame(Arrays.copyOfRange(frame, 1, frame.length));
        }
        mVersionFrame = 0;
        mWriteChain = null;
        if (mRndB != null && mSessionKey == null) {
            // an authentication was started but not finished
            endSession();
        }
        switch (command) {
            case 0x60:
                mVersionFrame = 1;
                return concat(status(MORE), new byte[]{0x04, 0x01, 0x01, 0x01, 0x00, storageSize(), 0x05});
            case 0x5A:
                return select(frame);
            case 0x1A:
                return authenticate(frame, false);
            case 0xAA:
                return authenticate(frame, true);
            case 0xCA:
                return createApplication(frame);
            case 0xDA:
                return deleteApplication(frame);
            case 0xCD:
                return createStdFile(frame);
            case 0x3D:
                return write(frame);
            case 0xBD:
                return read(frame);
            case 0xFC:
                return format(frame);
            case 0xC4:
                return changeKey(frame);
            default:
                // Any other command, such as GetApplicationIDs, GetFileIDs, GetKeySettings, the
                // value and record file commands or the legacy DES authenticate 0x0A, gets
                // ILLEGAL_COMMAND here, while an EV1 card answers them.
                return error(ILLEGAL_COMMAND);
        }
    }

    private byte storageSize() {
        return (byte) (mSize == 8192 ? 0x1A : mSize == 4096 ? 0x18 : 0x16);
    }

    private byte[] continueFrame(byte[] data) {
        if (mVersionFrame == 1) {
            mVersionFrame = 2;
            return concat(status(MORE), new byte[]{0x04, 0x01, 0x01, 0x01, 0x04, storageSize(), 0x05});
        }
        if (mVersionFrame == 2) {
            mVersionFrame = 0;
            byte[] last = new byte[14];
            System.arraycopy(mUid, 0, last, 0, Math.min(7, mUid.length));
            last[12] = 0x20;
            last[13] = 0x19;
            return concat(status(OK), last);
        }
        if (mRndB != null && mSessionKey == null) {
            return authenticateFinish(data);
        }
        if (mWriteChain != null) {
            mWriteChain.write(data, 0, data.length);
            return writeChained();
        }
        return error(ILLEGAL_COMMAND);
    }

    private static int aid(byte[] frame, int offset) {
        return (frame[offset] & 0xFF) | (frame[offset + 1] & 0xFF) << 8 | (frame[offset + 2] & 0xFF) << 16;
    }

    private static int int3(byte[] frame, int offset) {
        return aid(frame, offset);
    }

    private byte[] select(byte[] frame) {
        endSession();
        if (frame.length != 4) {
            return error(LENGTH_ERROR);
        }
        int aid = aid(frame, 1);
        if (!mApplications.containsKey(aid)) {
            return error(NOT_FOUND);
        }
        mSelected = aid;
        return status(OK);
    }

    /* ------------------------------------------------------------------ authentication */

    private byte[] authenticate(byte[] frame, boolean aes) {
        endSession();
        Application app = mApplications.get(mSelected);
        int keyNo = frame.length > 1 ? frame[1] & 0x0F : -1;
        if (keyNo < 0 || keyNo >= app.keys.length) {
            return error(NO_SUCH_KEY);
        }
        Key key = app.keys[keyNo];
        if (key.aes != aes) {
            return error(AUTHENTICATION_ERROR);
        }
        mAuthKeyNo = keyNo;
        mAuthKey = key;
        mRndB = new byte[aes || key.value.length == 24 ? 16 : 8];
        mRandom.nextBytes(mRndB);
        byte[] encRndB = cbc(true, key, new byte[blockSize(key)], mRndB);
        mIv = Arrays.copyOfRange(encRndB, encRndB.length - blockSize(key), encRndB.length);
        return concat(status(MORE), encRndB);
    }

    private byte[] authenticateFinish(byte[] data) {
        Key key = mAuthKey;
        int n = mRndB.length;
        if (data.length != 2 * n) {
            return error(LENGTH_ERROR);
        }
        byte[] plain = cbc(false, key, mIv, data);
        byte[] rndA = Arrays.copyOfRange(plain, 0, n);
        byte[] rotatedRndB = Arrays.copyOfRange(plain, n, 2 * n);
        if (!Arrays.equals(rotatedRndB, rotateLeft(mRndB))) {
            return error(AUTHENTICATION_ERROR);
        }
        byte[] iv = Arrays.copyOfRange(data, data.length - blockSize(key), data.length);
        byte[] answer = cbc(true, key, iv, rotateLeft(rndA));
        mSessionAes = key.aes;
        mSessionKey = sessionKey(rndA, mRndB, key);
        mMacState = new byte[key.aes ? 16 : 8];
        mRndB = null;
        return concat(status(OK), answer);
    }

    private static byte[] sessionKey(byte[] a, byte[] b, Key key) {
        ByteArrayOutputStream k = new ByteArrayOutputStream();
        if (key.aes) {
            k.write(a, 0, 4);
            k.write(b, 0, 4);
            k.write(a, 12, 4);
            k.write(b, 12, 4);
        } else if (a.length == 16) {
            k.write(a, 0, 4);
            k.write(b, 0, 4);
            k.write(a, 6, 4);
            k.write(b, 6, 4);
            k.write(a, 12, 4);
            k.write(b, 12, 4);
        } else {
            k.write(a, 0, 4);
            k.write(b, 0, 4);
            boolean singleDes = Arrays.equals(Arrays.copyOfRange(key.value, 0, 8), Arrays.copyOfRange(key.value, 8, 16));
            k.write(a, singleDes ? 0 : 4, 4);
            k.write(b, singleDes ? 0 : 4, 4);
        }
        return k.toByteArray();
    }

    private static byte[] rotateLeft(byte[] b) {
        byte[] r = new byte[b.length];
        System.arraycopy(b, 1, r, 0, b.length - 1);
        r[b.length - 1] = b[0];
        return r;
    }

    private static int blockSize(Key key) {
        return key.aes ? 16 : 8;
    }

    private static BlockCipher engine(boolean aes, byte[] key, boolean encrypt) {
        BlockCipher engine = aes ? new AESEngine() : new DESedeEngine();
        engine.init(encrypt, new KeyParameter(key));
        return engine;
    }

    /** CBC over whole blocks. */
    static byte[] cbc(boolean encrypt, Key key, byte[] iv, byte[] data) {
        BlockCipher engine = engine(key.aes, key.value, encrypt);
        int bs = engine.getBlockSize();
        byte[] out = new byte[data.length];
        byte[] chain = iv.clone();
        for (int i = 0; i < data.length; i += bs) {
            byte[] block = Arrays.copyOfRange(data, i, i + bs);
            if (encrypt) {
                xorInto(block, chain);
                engine.processBlock(block, 0, out, i);
                chain = Arrays.copyOfRange(out, i, i + bs);
            } else {
                engine.processBlock(block, 0, out, i);
                for (int j = 0; j < bs; j++) {
                    out[i + j] ^= chain[j];
                }
                chain = block;
            }
        }
        return out;
    }

    private static void xorInto(byte[] target, byte[] other) {
        for (int i = 0; i < target.length; i++) {
            target[i] ^= other[i];
        }
    }

    /* ------------------------------------------------------------------ secure messaging */

    /** CMAC of the data under the session key, chained from the previous one (NIST SP 800-38B with an IV). */
    private byte[] cmac(byte[] data) {
        BlockCipher engine = engine(mSessionAes, mSessionKey, true);
        int bs = engine.getBlockSize();
        byte[] l = new byte[bs];
        engine.processBlock(new byte[bs], 0, l, 0);
        byte[] k1 = dbl(l);
        byte[] k2 = dbl(k1);
        int blocks = Math.max(1, (data.length + bs - 1) / bs);
        byte[] last = new byte[bs];
        int lastStart = (blocks - 1) * bs;
        if (data.length > 0 && data.length % bs == 0) {
            System.arraycopy(data, lastStart, last, 0, bs);
            xorInto(last, k1);
        } else {
            int rest = data.length - lastStart;
            System.arraycopy(data, lastStart, last, 0, rest);
            last[rest] = (byte) 0x80;
            xorInto(last, k2);
        }
        byte[] chain = mMacState.clone();
        for (int i = 0; i < blocks; i++) {
            byte[] block = i == blocks - 1 ? last : Arrays.copyOfRange(data, i * bs, i * bs + bs);
            xorInto(block, chain);
            engine.processBlock(block, 0, chain, 0);
        }
        mMacState = chain;
        return Arrays.copyOf(chain, 8);
    }

    private static byte[] dbl(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte) ((in[i] << 1) | (i + 1 < in.length ? (in[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) {
            out[in.length - 1] ^= (byte) (in.length == 16 ? 0x87 : 0x1B);
        }
        return out;
    }

    private boolean authenticated() {
        return mSessionKey != null;
    }

    /** The command as the reader sent it enters the MAC chain. */
    private void commandIn(byte[] command) {
        if (authenticated()) {
            cmac(command);
        }
    }

    /** A successful answer, with a MAC over data and status while a session is on. */
    private byte[] ok(byte[] data) {
        byte[] answer = concat(status(OK), data);
        if (authenticated()) {
            answer = concat(answer, cmac(concat(data, status(OK))));
        }
        return answer;
    }

    /** The key an access right names is the authenticated one (0xE: free access). */
    private boolean granted(int... rights) {
        for (int right : rights) {
            if (right == 0x0E || (authenticated() && right == mAuthKeyNo)) {
                return true;
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------ commands */

    private byte[] createApplication(byte[] frame) {
        commandIn(frame);
        if (mSelected != 0) {
            return error(PERMISSION_DENIED);
        }
        if (frame.length < 6) {
            return error(LENGTH_ERROR);
        }
        int aid = aid(frame, 1);
        // The key settings byte frame[4] is ignored and the number of keys is not checked. An EV1
        // card stores those settings and refuses a key count of 0 or above 14 with a parameter
        // error. This stub also never checks free memory or whether the PICC master key settings
        // require authentication before creating.
        int numKeys = frame[5] & 0x0F;
        boolean aes = (frame[5] & 0x80) != 0;
        boolean threeKey = (frame[5] & 0x40) != 0;
        if (mApplications.containsKey(aid)) {
            return error(DUPLICATE);
        }
        Key[] keys = new Key[numKeys];
        for (int i = 0; i < numKeys; i++) {
            keys[i] = new Key(aes, new byte[aes ? 16 : threeKey ? 24 : 16]);
        }
        mApplications.put(aid, new Application(keys));
        return ok(new byte[0]);
    }

    private byte[] deleteApplication(byte[] frame) {
        commandIn(frame);
        if (!authenticated() || mAuthKeyNo != 0) {
            return error(AUTHENTICATION_ERROR);
        }
        int aid = aid(frame, 1);
        if (aid == 0 || !mApplications.containsKey(aid)) {
            return error(NOT_FOUND);
        }
        if (mSelected != 0 && mSelected != aid) {
            return error(PERMISSION_DENIED);
        }
        mApplications.remove(aid);
        return ok(new byte[0]);
    }

    private byte[] format(byte[] frame) {
        commandIn(frame);
        if (mSelected != 0 || !authenticated() || mAuthKeyNo != 0) {
            return error(AUTHENTICATION_ERROR);
        }
        mApplications.keySet().removeIf(aid -> aid != 0);
        return ok(new byte[0]);
    }

    private byte[] createStdFile(byte[] frame) {
        commandIn(frame);
        if (mSelected == 0) {
            return error(PERMISSION_DENIED);
        }
        if (!authenticated() || mAuthKeyNo != 0) {
            return error(AUTHENTICATION_ERROR);
        }
        if (frame.length != 8) {
            return error(LENGTH_ERROR);
        }
        Application app = mApplications.get(mSelected);
        int fileNo = frame[1] & 0xFF;
        if (app.files.containsKey(fileNo)) {
            return error(DUPLICATE);
        }
        int rwChange = frame[3] & 0xFF, readWrite = frame[4] & 0xFF;
        app.files.put(fileNo, new File(frame[2] & 0x03, readWrite >> 4, readWrite & 0x0F, rwChange >> 4, rwChange & 0x0F, int3(frame, 5)));
        return ok(new byte[0]);
    }

    private byte[] write(byte[] frame) {
        if (frame.length < 8) {
            return error(LENGTH_ERROR);
        }
        File file = file(frame[1] & 0xFF);
        if (file == null) {
            return error(FILE_NOT_FOUND);
        }
        int length = int3(frame, 5);
        int bs = mSessionAes ? 16 : 8;
        mWriteExpected = 8 + (file.comm == 3 && authenticated() ? (length + 4 + bs - 1) / bs * bs
                : length + (file.comm == 1 && authenticated() ? 8 : 0));
        mWriteChain = new ByteArrayOutputStream();
        mWriteChain.write(frame, 0, frame.length);
        return writeChained();
    }

    private byte[] writeChained() {
        byte[] command = mWriteChain.toByteArray();
        if (command.length < mWriteExpected) {
            return status(MORE);
        }
        mWriteChain = null;
        if (command.length > mWriteExpected) {
            return error(LENGTH_ERROR);
        }
        File file = file(command[1] & 0xFF);
        int offset = int3(command, 2), length = int3(command, 5);
        if (!granted(file.write, file.readWrite)) {
            return error(AUTHENTICATION_ERROR);
        }
        if (file.comm == 3 && authenticated()) {
            // data || CRC32(header || data) || zeros, enciphered with the chain as IV
            byte[] cipher = Arrays.copyOfRange(command, 8, command.length);
            byte[] plain = cbc(false, sessionKeyObject(), mMacState, cipher);
            mMacState = Arrays.copyOfRange(cipher, cipher.length - mMacState.length, cipher.length);
            byte[] data = Arrays.copyOf(plain, length);
            if (!Arrays.equals(Arrays.copyOfRange(plain, length, length + 4), crc(concat(Arrays.copyOf(command, 8), data)))) {
                return error(INTEGRITY_ERROR);
            }
            if (offset + length > file.data.length) {
                return error(BOUNDARY_ERROR);
            }
            System.arraycopy(data, 0, file.data, offset, length);
            return ok(new byte[0]);
        }
        byte[] macced = Arrays.copyOfRange(command, 0, 8 + length);
        if (authenticated()) {
            byte[] mac = cmac(macced);
            if (file.comm == 1 && !Arrays.equals(mac, Arrays.copyOfRange(command, 8 + length, 16 + length))) {
                return error(INTEGRITY_ERROR);
            }
        }
        if (offset + length > file.data.length) {
            return error(BOUNDARY_ERROR);
        }
        System.arraycopy(command, 8, file.data, offset, length);
        return ok(new byte[0]);
    }

    private byte[] read(byte[] frame) {
        commandIn(frame);
        if (frame.length != 8) {
            return error(LENGTH_ERROR);
        }
        File file = file(frame[1] & 0xFF);
        if (file == null) {
            return error(FILE_NOT_FOUND);
        }
        if (!granted(file.read, file.readWrite)) {
            return error(AUTHENTICATION_ERROR);
        }
        int offset = int3(frame, 2), length = int3(frame, 5);
        if (length == 0) {
            length = file.data.length - offset;
        }
        if (offset + length > file.data.length) {
            return error(BOUNDARY_ERROR);
        }
        // The whole answer goes back in one frame, whatever its length. An EV1 card sends long
        // ReadData answers in parts, each ended by 0xAF until the reader asks for the next.
        byte[] data = Arrays.copyOfRange(file.data, offset, offset + length);
        if (file.comm == 3 && authenticated()) {
            // data || CRC32(data || status) || zeros, enciphered with the chain as IV
            int bs = mMacState.length;
            byte[] plain = Arrays.copyOf(concat(data, crc(concat(data, status(OK)))), (length + 4 + bs - 1) / bs * bs);
            byte[] cipher = cbc(true, sessionKeyObject(), mMacState, plain);
            mMacState = Arrays.copyOfRange(cipher, cipher.length - bs, cipher.length);
            return concat(status(OK), cipher);
        }
        return ok(data);
    }

    private Key sessionKeyObject() {
        return new Key(mSessionAes, mSessionKey);
    }

    /** DESFire's CRC32: the complement of the usual one, least significant byte first. */
    static byte[] crc(byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        long value = ~crc.getValue();
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * C4 keyNo cryptogram. The authenticated key: newKey [version] CRC(C4 keyNo newKey [version]);
     * another key: (old ^ new) [version] CRC(C4 keyNo xored [version]) CRC(newKey); zero padded,
     * enciphered with the chain as IV.
     */
    private byte[] changeKey(byte[] frame) {
        // Any authenticated key may change any key here. An EV1 card allows only the key that the
        // application's key settings name for ChangeKey.
        if (!authenticated()) {
            return error(AUTHENTICATION_ERROR);
        }
        Application app = mApplications.get(mSelected);
        int keyNo = frame[1] & 0x0F;
        if (keyNo >= app.keys.length) {
            return error(NO_SUCH_KEY);
        }
        boolean aes = mSelected == 0 ? (frame[1] & 0x80) != 0 : app.keys[keyNo].aes;
        int keyLength = mSelected == 0 && (frame[1] & 0x40) != 0 || !aes && app.keys[keyNo].value.length == 24 ? 24 : 16;
        byte[] plain = cbc(false, sessionKeyObject(), mMacState, Arrays.copyOfRange(frame, 2, frame.length));
        int valueLength = keyLength + (aes ? 1 : 0);
        byte[] value = Arrays.copyOf(plain, valueLength);
        byte[] header = Arrays.copyOf(frame, 2);
        if (!Arrays.equals(Arrays.copyOfRange(plain, valueLength, valueLength + 4), crc(concat(header, value)))) {
            return error(INTEGRITY_ERROR);
        }
        byte[] newKey = Arrays.copyOf(value, keyLength);
        boolean same = keyNo == mAuthKeyNo;
        if (!same) {
            byte[] old = app.keys[keyNo].value;
            for (int i = 0; i < keyLength; i++) {
                newKey[i] ^= old[i % old.length];
            }
            if (!Arrays.equals(Arrays.copyOfRange(plain, valueLength + 4, valueLength + 8), crc(newKey))) {
                return error(INTEGRITY_ERROR);
            }
        }
        // For AES the version byte after the key is covered by the CRC check but then dropped. An
        // EV1 card keeps it as the key's version.
        app.keys[keyNo] = new Key(aes, newKey);
        if (same) {
            endSession();
            return status(OK);
        }
        return ok(new byte[0]);
    }

    private File file(int fileNo) {
        Application app = mApplications.get(mSelected);
        return app != null ? app.files.get(fileNo) : null;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
