/*
 * Wraps an Android IsoDep link to a DESFire-type card, turning high-level requests into native
 * command frames and checking the answers. get() screens a Tag by its SAK and historical bytes,
 * then reads a DesfireVersion before it builds an instance. connect() must succeed before any
 * command, because each raw method checks the connected flag first. A successful authentication
 * stores a session key and a CmacCalculator in shared fields. While that key is set, each later
 * command and answer passes through the calculator, either for a MAC or as the CBC chaining value,
 * so the order of calls on one instance matters. Interface methods turn DesfireException into a
 * status array, while raw methods throw, and a failure raised through fail() also drops the
 * session.
 */
package com.selrinia.cm.mifare.desfire;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import com.selrinia.cm.utils.ByteUtils;
import com.selrinia.cm.utils.HexUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * This can represent a Mifare DESFire card.
 *
 */
public class MifareDesfire implements TagTechnology, DesfireInterface {
    static {
        // Puts the Spongy Castle provider ("SC") first in the JCE preference order. This runs once,
        // when the class loads, before any encrypt or decrypt call asks for it.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    public static final int SIZE_2K = 2048;
    public static final int SIZE_4K = 4096;
    public static final int SIZE_8K = 8192;

    /**
     * Records which authentication set up the current session. Session encryption uses it to
     * choose between "AES" and "DESede", and between 16-byte and 8-byte blocks.
     */
    public enum DESFireCryptoType {
        NATIVE_TDES,
        STANDARD_TDES,
        STANDARD_AES
    }
    /**
     * The card channel used by every exchange; it is assigned only in the constructor, opened by
     * connect() and closed by close().
     */
    private IsoDep isoDep;
    /**
     * Starts true, is set by rawSelectApplication to whether the selected AID is 000000, and is
     * set true again after a successful formatPicc. changeKey and rawChangeKey read it to decide
     * whether the crypto type may change and whether the key number carries the type modifier.
     */
    private boolean masterApplication = true;
    /**
     * True only after isoDep.connect() has returned normally; close() clears it. Each raw command
     * and both authentications fail with NO_CONNECTION_ERROR while it is false.
     */
    private boolean connected = false;
    /**
     * Hex form of the tag ID, taken when the instance is built and used only by toString.
     */
    private String uid;
    private DesfireVersion version;

    /**
     * Null means no authenticated session, and every MAC, CRC and encryption branch in this class
     * tests for that. Authentication sets it. It is cleared at the start of each authentication,
     * by fail(), by rawSelectApplication and after a successful rawChangeKey.
     */
    private byte[] sessionKey;
    /**
     * Built at the end of a successful authentication. Besides computing MACs, its state serves as
     * the CBC IV for encrypted payloads and answers, and that state is replaced with the last
     * ciphertext block after each one.
     */
    private CmacCalculator cipher;
    /**
     * The key number of the last successful authentication; rawChangeKey compares its low nibble
     * with the target key to pick the frame layout.
     */
    private byte keyNumber;
    /**
     * Set to STANDARD_TDES or STANDARD_AES by the two authentication methods.
     */
    private DESFireCryptoType cryptoType;

    /**
     * Private, so instances come only from get(), which has already screened the tag and read its
     * version.
     */
    private MifareDesfire(String uid, IsoDep isoDep, DesfireVersion version) {
        this.uid = uid;
        this.isoDep = isoDep;
        this.version = version;
    }

    /**
     * Returns null when the tag offers no NfcA, no IsoDep, or fails version detection. The
     * instance is not connected yet, so the caller must call connect() before any command.
     */
    public static MifareDesfire get(Tag tag) {
        // The UID text is taken before any check, so it is computed even for tags that are then
        // rejected.
        String uid = HexUtils.bytesToHex(tag.getId());

        NfcA nfca = NfcA.get(tag);
        if (nfca == null) {
            return null;
        }

        IsoDep isodep = IsoDep.get(tag);
        if (isodep == null) {
            return null;
        }

        // Detection may exchange frames with the card through DesfireVersion.read; a null here
        // means the SAK screen failed or the read threw.
        DesfireVersion version = detectVersion(nfca, isodep);

        if (version == null) {
            return null;
        }

        return new MifareDesfire(uid, isodep, version);

    }

    /**
     * Reads the SAK and historical bytes and reads the version only when both pass the screen. An
     * IOException during the read is turned into a null result, so get() returns null instead of
     * throwing.
     */
    private static DesfireVersion detectVersion(NfcA nfca, IsoDep isodep) {
        DesfireVersion version = null;

        int sak = nfca.getSak();

        // The bit names count from 1, so the masks tested are 0x01, 0x02, 0x08, 0x10 and 0x20. For
        // example a SAK of 0x20 passes, while 0x28 fails because 0x08 is set. The bits 0x04, 0x40
        // and 0x80 are not examined.
        boolean sakEv0orEv1orNonGenuine = (sak & 0x01) != 0; // Bit 1
        boolean sak32Is0 = ((sak >> 1) & 0x01) == 0; // Bit 2
        boolean sak16Is0 = ((sak >> 3) & 0x01) == 0; // Bit 4
        boolean sak8Is0 = ((sak >> 4) & 0x01) == 0; // Bit 5
        boolean sak2Is0 = ((sak >> 5) & 0x01) == 0; // Bit 6

        byte[] historicalBytes = isodep.getHistoricalBytes();
        boolean containsC1 = false;
        // Null historical bytes count as not containing the marker, so such a tag is screened on
        // its SAK alone.
        if (historicalBytes != null && HexUtils.bytesToHex(historicalBytes).contains("C105")) {
            containsC1 = true;
        }

        // Only bit 6 of the SAK may be set, and the historical bytes must not contain C105
        if (sak32Is0 && sak16Is0 && sak8Is0 && !sakEv0orEv1orNonGenuine && !sak2Is0 && !containsC1) {
            // The card is only queried after the screen passes, so tags that fail it get no frame
            // at all.
            try {
                version = DesfireVersion.read(isodep);
            } catch (IOException e) {
                version = null;
            }
        }

        return version;
    }

    @Override
    public String toString() {
        return "DESFire uid = " + uid + version;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Tag getTag() {
        // Delegates to IsoDep, so it returns the Tag this instance was built from.
        return isoDep.getTag();
    }

    /**
     * Relies on version being non-null, which get() guarantees by refusing to build an instance
     * without one.
     */
    public int getSize() {
        return version.getHardwareSize();
    }

    /**
     * Enable I/O operations to the tag from this {@link TagTechnology} object.
     *
     * @throws IOException if the tag cannot be reached
     */
    @Override
    public void connect() throws IOException {
        // The flag is set only after connect() returns, so an IOException leaves the object marked
        // disconnected.
        isoDep.connect();
        this.connected = true;
    }

    /**
     * Closes and connects again (TagTechnology's hidden member).
     */
    public void reconnect() throws IOException {
        // Closes and then connects; if connect() throws, the object stays marked disconnected from
        // the close.
        close();
        connect();
    }

    /**
     * Disable I/O operations to the tag from this {@link TagTechnology} object,
     * and release resources.
     */
    @Override
    public void close() {
        // The flag is cleared before the close call, so even a failed close leaves the object
        // disconnected. The IOException is only logged, which lets callers use close() without a
        // catch.
        this.connected = false;
        try {
            isoDep.close();
        } catch (IOException e) {
            Log.e("MifareDesfire", "Close failed for tag: " + e);
        }
    }

    /**
     * Authenticate with the PICC
     *
     * @param keyNumber The key number
     * @param key       The key
     * @throws DesfireException if the authentication fails
     */
    public void authenticateTdes(byte keyNumber, byte[] key) throws DesfireException {
        // A 24-byte key selects the three-key flow with 16-byte random numbers, and any other
        // length uses 8-byte ones. For example, a 16-byte two-key key gives a 9-byte first answer
        // (AF plus 8 bytes). The key itself goes to the DESede cipher unchanged.
        if (key.length == 24) {
            authenticateTdes(keyNumber, key, true);
        } else {
            authenticateTdes(keyNumber, key, false);
        }
    }

    /**
     * Builds a 16-byte key from 8-byte random numbers. With distinct halves the layout is A0..A3
     * B0..B3 A4..A7 B4..B7. When the two 8-byte halves of the key are equal, the first four bytes
     * of each number are used twice instead: A0..A3 B0..B3 A0..A3 B0..B3.
     */
    private byte[] deriveTdesSessionKey(byte[] piccRndA, byte[] piccRndB, byte[] key) {
        byte[] sessionKeyBytes = new byte[16];
        System.arraycopy(piccRndA, 0, sessionKeyBytes, 0, 4);
        System.arraycopy(piccRndB, 0, sessionKeyBytes, 4, 4);

        byte[] key1 = new byte[8];
        // Both halves come from the first 16 key bytes, so a 24-byte key is only compared on its
        // first two thirds.
        System.arraycopy(key, 0, key1, 0, 8);
        byte[] key2 = new byte[8];
        System.arraycopy(key, 8, key2, 0, 8);

        if (Arrays.equals(key1, key2)) {
            // Both key halves are equal (single DES)
            System.arraycopy(piccRndA, 0, sessionKeyBytes, 8, 4);
            System.arraycopy(piccRndB, 0, sessionKeyBytes, 12, 4);
        } else {
            // Standard 2K3DES
            System.arraycopy(piccRndA, 4, sessionKeyBytes, 8, 4);
            System.arraycopy(piccRndB, 4, sessionKeyBytes, 12, 4);
        }

        return sessionKeyBytes;
    }

    /**
     * Builds a 24-byte key from 16-byte random numbers in three four-byte pairs, taken at offsets
     * 0, 6 and 12. The layout is A0..A3 B0..B3 A6..A9 B6..B9 A12..A15 B12..B15.
     */
    private byte[] deriveTwoKeySessionKey(byte[] piccRndA, byte[] piccRndB) {
        byte[] sessionKeyBytes = new byte[24];
        System.arraycopy(piccRndA, 0, sessionKeyBytes, 0, 4);
        System.arraycopy(piccRndB, 0, sessionKeyBytes, 4, 4);

        System.arraycopy(piccRndA, 6, sessionKeyBytes, 8, 4);
        System.arraycopy(piccRndB, 6, sessionKeyBytes, 12, 4);

        System.arraycopy(piccRndA, 12, sessionKeyBytes, 16, 4);
        System.arraycopy(piccRndB, 12, sessionKeyBytes, 20, 4);

        return sessionKeyBytes;
    }

    /**
     * rndA has the length rndBSize chose in authenticateTdes, so 16 means the three-key flow and 8
     * means the two-key flow.
     */
    private byte[] deriveSessionKey(byte[] rndA, byte[] rndB, byte[] key) {
        if (rndA.length == 16) {
            // Standard 3K3DES
            return deriveTwoKeySessionKey(rndA, rndB);
        } else {
            // Standard 2K3DES
            return deriveTdesSessionKey(rndA, rndB, key);
        }
    }

    /**
     * The layout is A0..A3 B0..B3 A12..A15 B12..B15, the first and last four bytes of each 16-byte
     * random number. The key argument is not read.
     */
    private byte[] deriveAesSessionKey(byte[] rndA, byte[] rndB, byte[] key) {
        byte[] sessionKeyBytes = new byte[16];
        System.arraycopy(rndA, 0, sessionKeyBytes, 0, 4);
        System.arraycopy(rndB, 0, sessionKeyBytes, 4, 4);
        System.arraycopy(rndA, 12, sessionKeyBytes, 8, 4);
        System.arraycopy(rndB, 12, sessionKeyBytes, 12, 4);

        return sessionKeyBytes;
    }

    /**
     * A new SecureRandom is made on each call; authentication uses it for rndA.
     */
    private byte[] randomBytes(int size) {
        SecureRandom srand = new SecureRandom();
        byte[] keyBytes = new byte[size];
        srand.nextBytes(keyBytes);
        return keyBytes;
    }

    /**
     * ECB modes ignore initialVector. With NoPadding, data must be a whole number of blocks. Any
     * exception becomes CRYPTO_ERROR and drops the session.
     */
    private byte[] decrypt(String algorithm, String mode, byte[] initialVector, byte[] key, byte[] data) throws DesfireException {
        // The mode string is the full JCE transformation and algorithm names only the key type.
        // The "SC" provider requested here is the one the static block registers.
        try {
            Cipher c = Cipher.getInstance(mode, "SC");

            SecretKeySpec secKey = new SecretKeySpec(key, algorithm);
            // Any transformation containing "ECB" is started without an IV, so initialVector may
            // be null for it.
            if (mode.contains("ECB")) {
                c.init(Cipher.DECRYPT_MODE, secKey);
            } else {
                IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
                c.init(Cipher.DECRYPT_MODE, secKey, ivSpec);
            }

            return c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            // fail always throws, so the null return below only satisfies the compiler.
            fail(DesfireConstants.CRYPTO_ERROR, "decrypt: Decryption failed");
        }
        return null;
    }

    /**
     * Mirrors decrypt for ENCRYPT_MODE. With NoPadding the result has the same length as the
     * input, and callers rely on that when they take the last block as the next IV.
     */
    private byte[] encrypt(String algorithm, String mode, byte[] initialVector, byte[] key, byte[] data) throws DesfireException {
        try {

            Cipher c = Cipher.getInstance(mode, "SC");

            SecretKeySpec secKey = new SecretKeySpec(key, algorithm);
            if (mode.contains("ECB")) {
                c.init(Cipher.ENCRYPT_MODE, secKey);
            } else {
                IvParameterSpec ivSpec = new IvParameterSpec(initialVector);
                c.init(Cipher.ENCRYPT_MODE, secKey, ivSpec);
            }

            byte[] encrypted = c.doFinal(data);

            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
            // As in decrypt, fail throws, so callers never receive the null below.
            fail(DesfireConstants.CRYPTO_ERROR, "encrypt: Encryption failed");
        }
        return null;
    }

    /**
     * Clears the session key and the calculator, then throws. Because it never returns normally,
     * call sites can test a condition and then read recv[0] or other fields right after it.
     */
    private void fail(byte securityTokenException, String failureMessage) throws DesfireException {
        sessionKey = null;
        cipher = null;
        throw new DesfireException(securityTokenException, failureMessage);
    }

    /**
     * Authenticate with the TDES encryption
     *
     * @param keyNumber key number
     * @param key       key
     * @param threeDes  whether the key is a three-key TDES key
     * @throws DesfireException if the authentication fails
     */
    public void authenticateTdes(byte keyNumber, byte[] key, boolean threeDes) throws DesfireException {

        // Checked before the session is dropped, so a disconnected call leaves any existing
        // session in place until fail clears it.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "authenticateTdes: Not connected");
        }

        // The old session ends here, before any frame goes out. A failed authentication therefore
        // never leaves a stale key, and transceive sends these frames without MAC handling.
        sessionKey = null;

        // This length is used for RndB, for RndA and for the size checks on both answers.
        int rndBSize = threeDes ? 16 : 8;
        // Step 1

        byte[] cmd = new byte[]{DesfireConstants.AUTHENTICATE_ISO, keyNumber};
        // Sends the AUTHENTICATE_ISO code and the key number. The card must answer with AF
        // followed by the encrypted RndB, which is 9 bytes in all for the two-key case and 17 for
        // the three-key case.
        byte[] recv1 = transceive(cmd);
        if (recv1[0] != DesfireConstants.ADDITIONAL_FRAME) {
            fail(recv1[0], "Authenticate does not return AF");
        }
        if (recv1.length != rndBSize + 1) {
            fail(DesfireConstants.AUTHENTICATION_ERROR, "Authenticate does not return " + (rndBSize + 1) + " bytes");
        }

        byte[] encRndB = new byte[rndBSize];
        System.arraycopy(recv1, 1, encRndB, 0, rndBSize);

        // Step 2

        byte[] initialVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        // The first decryption uses an all-zero IV. The next line then takes the last ciphertext
        // block of encRndB as the IV, so the following encryption continues the same CBC chain.
        byte[] rndB = decrypt("DESede", "DESede/CBC/NoPadding", initialVector, key, encRndB);
        System.arraycopy(encRndB, encRndB.length - 8, initialVector, 0, 8);

        // Rotates RndB left by one byte: B0 B1 ... B7 becomes B1 ... B7 B0.
        byte[] rotatedRndB = new byte[rndBSize];
        System.arraycopy(rndB, 1, rotatedRndB, 0, rndBSize - 1);
        rotatedRndB[rndBSize - 1] = rndB[0];

        byte[] challengeToDecrypt = new byte[rndBSize * 2];
        // Own random RndA, of the same length as RndB, starts the challenge.
        byte[] rndA = randomBytes(rndBSize);

        System.arraycopy(rndA, 0, challengeToDecrypt, 0, rndBSize);
        System.arraycopy(rotatedRndB, 0, challengeToDecrypt, rndBSize, rndBSize);

        // Encrypts RndA followed by the rotated RndB, which is 16 bytes (two blocks) in the
        // two-key case and 32 bytes in the three-key case.
        byte[] encmsg = encrypt("DESede", "DESede/CBC/NoPadding", initialVector, key, challengeToDecrypt);
        // Keeps the last ciphertext block as the IV for decrypting the card's answer, continuing
        // the chain a third time.
        System.arraycopy(encmsg, encmsg.length - 8, initialVector, 0, 8);

        // The frame is AF followed by the whole ciphertext: 17 bytes in the two-key case, 33 in
        // the three-key case.
        cmd = new byte[1 + rndBSize * 2];
        System.arraycopy(encmsg, 0, cmd, 1, rndBSize * 2);
        cmd[0] = DesfireConstants.ADDITIONAL_FRAME;

        // Step 3
        byte[] recv2 = transceive(cmd);
        // Only status 00 is accepted. Any other first byte is passed to fail as the exception
        // status.
        if (recv2[0] != 0) {
            fail(recv2[0], "Authenticate does not return OPERATION_OK");
        }
        if (recv2.length != rndBSize + 1) {
            fail(DesfireConstants.AUTHENTICATION_ERROR, "Authenticate does not return " + (rndBSize + 1) + " bytes (2)");
        }

        byte[] encRndADash = new byte[rndBSize];
        System.arraycopy(recv2, 1, encRndADash, 0, rndBSize);

        // Step 4
        byte[] rndADash = decrypt("DESede", "DESede/CBC/NoPadding", initialVector, key, encRndADash);
        // Rotates the decrypted answer right by one byte, so that it equals RndA when the card
        // returned RndA rotated left.
        byte[] rotatedRndA = new byte[rndBSize];

        System.arraycopy(rndADash, 0, rotatedRndA, 1, rndBSize - 1);
        rotatedRndA[0] = rndADash[rndBSize - 1];

        byte[] zeroState = new byte[8];

        // A mismatch means the card did not prove knowledge of the key; the fail call also clears
        // the session.
        if (!Arrays.equals(rotatedRndA, rndA)) {
            fail(DesfireConstants.AUTHENTICATION_ERROR, "authenticateTdes: piccRndA doesn't match rndA");
        }

        // The session key is derived only after the card has been verified.
        sessionKey = deriveSessionKey(rndA, rndB, key);

        this.cryptoType = DESFireCryptoType.STANDARD_TDES;
        // For TDES sessions the calculator starts from eight zero bytes in zeroState.
        cipher = new CmacCalculator("DESede", sessionKey, zeroState);

        // Saved last, so keyNumber changes only when the whole exchange has succeeded.
        this.keyNumber = keyNumber;
    }

    @Override
    public byte[] authenticate(CryptoType cryptoType, int keyNo, String key) {
        byte[] cmdData;
        try {
            if (cryptoType == CryptoType.AES) {
                authenticateAes((byte) (keyNo & 0xFF), HexUtils.hexToBytes(key));
            } else {

                authenticateTdes((byte) (keyNo & 0xFF), HexUtils.hexToBytes(key));
            }

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }


    /**
     * Authenticate with AES
     *
     * @param keyNumber key number
     * @param key       key
     * @throws DesfireException if the authentication fails
     */

    public void authenticateAes(byte keyNumber, byte[] key) throws DesfireException {

        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "authenticateAes: Not connected");
        }

        sessionKey = null;

        // Step 1

        byte[] cmd = new byte[]{DesfireConstants.AUTHENTICATE_AES, keyNumber};
        byte[] recv1 = transceive(cmd);
        if (recv1[0] != DesfireConstants.ADDITIONAL_FRAME) {
            fail(recv1[0], "authenticateAes does not return AF");
        }
        if (recv1.length != 17) {
            fail(DesfireConstants.AUTHENTICATION_ERROR, "authenticateAes does not return 17 bytes");
        }

        byte[] encRndB = new byte[16];
        System.arraycopy(recv1, 1, encRndB, 0, 16);

        // Step 2

        byte[] initialVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] rndB = decrypt("AES", "AES/CBC/NoPadding", initialVector, key, encRndB);
        System.arraycopy(encRndB, 0, initialVector, 0, 16);

        byte[] rotatedRndB = new byte[16];
        System.arraycopy(rndB, 1, rotatedRndB, 0, 15);
        rotatedRndB[15] = rndB[0];

        byte[] challengeToDecrypt = new byte[32];
        byte[] rndA = randomBytes(16);

        System.arraycopy(rndA, 0, challengeToDecrypt, 0, 16);
        System.arraycopy(rotatedRndB, 0, challengeToDecrypt, 16, 16);

        byte[] encmsg = encrypt("AES", "AES/CBC/NoPadding", initialVector, key, challengeToDecrypt);
        System.arraycopy(encmsg, 16, initialVector, 0, 16);

        cmd = new byte[33];
        System.arraycopy(encmsg, 0, cmd, 1, 32);
        cmd[0] = DesfireConstants.ADDITIONAL_FRAME;

        // Step 3
        byte[] recv2 = transceive(cmd);
        if (recv2[0] != 0) {
            fail(recv2[0], "Authenticate does not return OPERATION_OK");
        }
        if (recv2.length != 17) {
            fail(DesfireConstants.AUTHENTICATION_ERROR, "Authenticate does not return 17 bytes (2)");
        }

        byte[] encRndADash = new byte[16];
        System.arraycopy(recv2, 1, encRndADash, 0, 16);

        // Step 4
        byte[] rndADash = decrypt("AES", "AES/CBC/NoPadding", initialVector, key, encRndADash);
        byte[] rotatedRndA = new byte[16];

        System.arraycopy(rndADash, 0, rotatedRndA, 1, 15);
        rotatedRndA[0] = rndADash[15];

        initialVector = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        if (!Arrays.equals(rotatedRndA, rndA)) {
            fail(DesfireConstants.AUTHENTICATION_ERROR, "authenticateAes: piccRndA doesn't match rndA");
        }

        sessionKey = deriveAesSessionKey(rndA, rndB, key);

        this.cryptoType = DESFireCryptoType.STANDARD_AES;
        cipher = new CmacCalculator("AES", sessionKey, initialVector);

        this.keyNumber = keyNumber;
    }

    @Override
    public byte[] changeFileSettings(int fileNo, CommsModeType commsMode, int r, int w, int rw, int chg) {
        byte[] cmdData;
        try {
            byte[] access = new byte[2];
            access[1] = (byte) (((r & 0x0F) * 16) + (w & 0x0F));
            access[0] = (byte) (((rw & 0x0F) * 16) + (chg & 0x0F));

            // rawChangeFileSettings passes these bytes through buildWriteData in ENCRYPTED mode.
            // Without a session they therefore go out unencrypted.
            rawChangeFileSettings((byte) (fileNo & 0xFF), commsModeCode(commsMode), access);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] changeKey(int keyNo, String oldCryptoName, String oldKey, String cryptoName, String newKey, int versionInt) {
        byte[] cmdData;
        byte newKeyNo = (byte) (keyNo & 0xFF);
        try {
            CryptoType cryptoType = CryptoType.getType(cryptoName);
            if (cryptoType == null) {
                throw new DesfireException(DesfireConstants.PARAMETER_ERROR, "Unknown Crypto type");
            } else {
                // Outside the master application, the crypto type may change only when the two
                // names are equal. An unknown new type gives PARAMETER_ERROR.
                if (masterApplication || cryptoName.equals(oldCryptoName)) {
                    // Both keys are hex text, and the key version is masked to one byte.
                    rawChangeKey(newKeyNo,
                            (byte) (versionInt & 0xFF),
                            HexUtils.hexToBytes(oldKey),
                            HexUtils.hexToBytes(newKey),
                            cryptoType);
                } else {
                    throw new DesfireException(DesfireConstants.PARAMETER_ERROR, "Crypto type can only be changed for Master application");
                }
            }
            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] changePICCKeySettings(boolean configChangeable, boolean keyChangeable, boolean freeCreateDelete, boolean freeDirectoryList) {
        byte[] cmdData;
        byte keyCode = 0;

        if (configChangeable) {
            keyCode += 0x08;
        }

        if (!keyChangeable) {
            keyCode += 0x04;
        }

        if (!freeCreateDelete) {
            keyCode += 0x02;
        }

        if (freeDirectoryList) {
            keyCode += 0x01;
        }

        try {
            // rawChangeKeySettings fails with status 30 unless a session exists.
            rawChangeKeySettings(keyCode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] changeAppKeySettings(int keyChangeAccess, boolean configChangeable, boolean freeCreateDelete,
                                       boolean freeDirectoryList, boolean changeCryptoKey) {
        byte[] cmdData;
        byte keyCode = (byte) ((keyChangeAccess & 0x0F) * 16);

        if (configChangeable) {
            keyCode += 0x08;
        }

        if (freeCreateDelete) {
            keyCode += 0x04;
        }

        if (freeDirectoryList) {
            keyCode += 0x02;
        }

        if (changeCryptoKey) {
            keyCode += 0x01;
        }

        try {
            rawChangeKeySettings(keyCode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] clearRecordFile(int fileNo) {
        byte[] cmdData;
        byte filenr = (byte) (fileNo & 0xFF);

        try {
            rawClearRecordFile(filenr);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] commitTransaction() {
        byte[] cmdData;

        try {
            rawCommitTransaction();

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] createApplication(int aid, int keyChangeAccess, boolean keyConfigChangeable, boolean keyAllowChange,
                                    boolean keyHasChangeAccess, boolean keyIsCryptoMaster, int keyCount, boolean useISOFileIds,
                                    CryptoType cryptoType, String isoFileId, String isoDfName) {
        byte[] cmdData;

        // The high nibble is keyChangeAccess, then 0x08 for keyConfigChangeable, 0x04 when
        // keyAllowChange is false, 0x02 when keyHasChangeAccess is false and 0x01 for
        // keyIsCryptoMaster.
        byte keySettings1 = (byte) ((keyChangeAccess & 0x0F) * 16);
        if (keyConfigChangeable) {
            keySettings1 += 0x08;
        }
        if (!keyAllowChange) {
            keySettings1 += 0x04;
        }
        if (!keyHasChangeAccess) {
            keySettings1 += 0x02;
        }
        if (keyIsCryptoMaster) {
            keySettings1 += 0x01;
        }

        // keyCount keeps only its low nibble, so 16 becomes 0. ISO file IDs add 0x20.
        byte keySettings2 = (byte) (keyCount & 0x0F);
        if (useISOFileIds) {
            keySettings2 += 0x20;
        }

        try {

            // AES adds 0x80 and THREE_KEY_TDES adds 0x40, while other types add nothing. For
            // example, 3 keys with ISO IDs and AES give 0xA3.
            if (cryptoType == CryptoType.AES) {
                keySettings2 += (byte) 0x80;
            } else if (cryptoType == CryptoType.THREE_KEY_TDES) {
                keySettings2 += 0x40;
            }

            byte[] isoBytes = null;
            if (isoFileId != null) {
                isoBytes = HexUtils.hexToBytes(isoFileId);
            }
            rawCreateApplication(intTo3ByteArray(aid), keySettings1, keySettings2, isoBytes, isoDfName);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    /**
     * Writes the low 24 bits least significant byte first. For example, 0x012345 becomes {0x45,
     * 0x23, 0x01} and 32 becomes {0x20, 0x00, 0x00}. Callers pass sizes, offsets, counts and AIDs
     * in the range 0 to 0xFFFFFF.
     */
    public static byte[] intTo3ByteArray(int i) {
        byte[] ret = new byte[3];
        ret[0] = (byte) (i % 256 & 0xFF);
        i = i / 256;
        ret[1] = (byte) (i % 256 & 0xFF);
        i = i / 256;
        ret[2] = (byte) (i % 256 & 0xFF);
        return ret;
    }

    /**
     * Same ordering over four bytes. For example, 1000 becomes {0xE8, 0x03, 0x00, 0x00}; value
     * files use it for limits, initial values and amounts.
     */
    public static byte[] intTo4ByteArray(int i) {
        byte[] ret = new byte[4];
        ret[0] = (byte) (i % 256 & 0xFF);
        i = i / 256;
        ret[1] = (byte) (i % 256 & 0xFF);
        i = i / 256;
        ret[2] = (byte) (i % 256 & 0xFF);
        i = i / 256;
        ret[3] = (byte) (i % 256 & 0xFF);
        return ret;
    }

    @Override
    public byte[] createBackupDataFile(int fileNo, String isoFileId, CommsModeType commsMode, int r, int w, int rw, int chg, int size) {
        byte[] cmdData;

        try {
            byte[] access = new byte[2];
            access[1] = (byte) (((r & 0x0F) * 16) + (w & 0x0F));
            access[0] = (byte) (((rw & 0x0F) * 16) + (chg & 0x0F));

            byte[] isoBytes = null;
            if (isoFileId != null) {
                isoBytes = HexUtils.hexToBytes(isoFileId);
            }

            rawCreateBackupDataFile((byte) (fileNo & 0xFF), isoBytes, commsModeCode(commsMode), access, size);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] createCyclicRecordFile(int fileNo, String isoFileId, CommsModeType commsMode, int r, int w, int rw, int chg, int recordSize, int maxRecordCount) {
        byte[] cmdData;

        try {
            byte[] access = new byte[2];
            access[1] = (byte) (((r & 0x0F) * 16) + (w & 0x0F));
            access[0] = (byte) (((rw & 0x0F) * 16) + (chg & 0x0F));

            byte[] isoBytes = null;
            if (isoFileId != null) {
                isoBytes = HexUtils.hexToBytes(isoFileId);
            }

            // The access bytes, optional ISO ID and comms code are laid out as in the other create
            // commands.
            rawCreateCyclicRecordFile((byte) (fileNo & 0xFF), isoBytes, commsModeCode(commsMode), access,
                    intTo3ByteArray(recordSize), intTo3ByteArray(maxRecordCount));

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] createLinearRecordFile(int fileNo, String isoFileId, CommsModeType commsMode, int r, int w, int rw, int chg,
                                         int recordSize, int maxRecordCount) {
        byte[] cmdData;

        try {
            byte[] access = new byte[2];
            access[1] = (byte) (((r & 0x0F) * 16) + (w & 0x0F));
            access[0] = (byte) (((rw & 0x0F) * 16) + (chg & 0x0F));

            byte[] isoBytes = null;
            if (isoFileId != null) {
                isoBytes = HexUtils.hexToBytes(isoFileId);
            }

            rawCreateLinearRecordFile((byte) (fileNo & 0xFF),
                    isoBytes,
                    commsModeCode(commsMode),
                    access,
                    intTo3ByteArray(recordSize),
                    intTo3ByteArray(maxRecordCount));

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] createStdDataFile(int fileNo, String isoFileId, CommsModeType commsMode, int r, int w, int rw, int chg, int size) {
        byte[] cmdData;

        try {
            byte[] access = new byte[2];
            access[1] = (byte) (((r & 0x0F) * 16) + (w & 0x0F));
            access[0] = (byte) (((rw & 0x0F) * 16) + (chg & 0x0F));

            byte[] isoBytes = null;
            if (isoFileId != null) {
                isoBytes = HexUtils.hexToBytes(isoFileId);
            }

            rawCreateStdDataFile((byte) (fileNo & 0xFF), isoBytes, commsModeCode(commsMode), access, size);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] createValueFile(int fileNo, CommsModeType commsMode, int r, int w, int rw, int chg, int lower, int upper, int value, boolean limitedCredit) {
        byte[] cmdData;

        try {
            byte[] access = new byte[2];
            access[1] = (byte) (((r & 0x0F) * 16) + (w & 0x0F));
            access[0] = (byte) (((rw & 0x0F) * 16) + (chg & 0x0F));

            rawCreateValueFile((byte) (fileNo & 0xFF),
                    commsModeCode(commsMode),
                    access,
                    intTo4ByteArray(lower),
                    intTo4ByteArray(upper),
                    intTo4ByteArray(value),
                    limitedCredit ? (byte) 0x01 : (byte) 0x00);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] credit(int fileNo, int credit, CommsModeType commsMode) {
        byte[] cmdData;
        byte fileNum = (byte) (fileNo & 0xFF);

        try {
            rawCredit(fileNum, intTo4ByteArray(credit), commsMode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] debit(int fileNo, int debit, CommsModeType commsMode) {
        byte[] cmdData;
        byte fileNum = (byte) (fileNo & 0xFF);

        try {
            rawDebit(fileNum, intTo4ByteArray(debit), commsMode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] deleteApplication(int aid) {
        byte[] cmdData;

        try {
            rawDeleteApplication(intTo3ByteArray(aid));

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] deleteFile(int fileNo) {
        byte[] cmdData;
        byte filenr = (byte) (fileNo & 0xFF);

        try {
            rawDeleteFile(filenr);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] formatPicc() {
        byte[] cmdData;

        try {
            rawFormatPicc();

            masterApplication = true;
            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] freeMem() {
        byte[] cmdData;

        try {
            cmdData = rawFreeMem();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getApplicationIds() {
        byte[] cmdData;

        try {
            cmdData = rawGetApplicationIds();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getCardUid() {
        byte[] cmdData;

        try {
            cmdData = rawGetCardUid();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getDfNames() {
        byte[] cmdData;

        try {
            cmdData = rawGetDfNames();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getFileIds() {
        byte[] cmdData;

        try {
            cmdData = rawGetFileIds();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getFileSettings(int fileNo) {
        byte[] cmdData;
        byte filenr = (byte) (fileNo & 0xFF);

        try {
            cmdData = rawGetFileSettings(filenr);

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getISOFileIds() {
        byte[] cmdData;

        try {
            cmdData = rawGetISOFileIds();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getKeySettings() {
        byte[] cmdData;

        try {
            cmdData = rawGetKeySettings();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getKeyVersion(int keyNo) {
        byte[] cmdData;
        byte keyNum = (byte) (keyNo & 0xFF);

        try {
            cmdData = rawGetKeyVersion(keyNum);

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getValue(int fileNo, CommsModeType commsMode) {
        byte[] cmdData;
        byte filenr = (byte) (fileNo & 0xFF);

        try {
            cmdData = rawGetValue(filenr, commsMode);

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] getVersion() {
        byte[] cmdData;

        try {
            cmdData = rawGetVersion();

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] limitedCredit(int fileNo, int credit, CommsModeType commsMode) {
        byte[] cmdData;
        byte filenr = (byte) (fileNo & 0xFF);

        try {
            rawLimitedCredit(filenr, intTo4ByteArray(credit), commsMode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] readData(int fileNo, int offset, int length, CommsModeType commsMode) {
        byte[] cmdData;
        byte filenr = (byte) (fileNo & 0xFF);

        try {
            cmdData = rawReadData(filenr, offset, length, commsMode);

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] readRecords(int fileNo, int offset, int count, int recordSize, CommsModeType commsMode) {
        byte[] cmdData;
        byte fileNum = (byte) (fileNo & 0xFF);

        try {
            cmdData = rawReadRecords(fileNum, offset, count, recordSize, commsMode);

            cmdData = prependOkStatus(cmdData);
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] selectApplication(int aid) {
        byte[] cmdData;

        try {
            rawSelectApplication(intTo3ByteArray(aid));

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] setConfigByte(boolean allowChangeMasterKey, boolean allowCreateDeleteWithNoMasterKey) {
        byte[] cmdData;

        try {
            byte[] configData = new byte[1];

            if (allowChangeMasterKey) {
                configData[0] = (byte) (configData[0] | (byte) 0x01);
            }

            if (!allowCreateDeleteWithNoMasterKey) {
                configData[0] = (byte) (configData[0] | (byte) 0x02);
            }

            // Option 0 needs exactly one byte of data, which configData always has.
            rawSetConfiguration((byte) 0x00, configData);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] setConfigDefaultKey(String defaultKey, int defaultKeyVersion) {
        byte[] cmdData;

        try {
            byte[] configData = HexUtils.hexToBytes(defaultKey);
            byte[] data = new byte[configData.length + 1];
            System.arraycopy(configData, 0, data, 0, configData.length);
            data[configData.length] = (byte) (defaultKeyVersion & 0xFF);

            // Sent as option 1, which rawSetConfiguration expands to a 25-byte payload before
            // encrypting it.
            rawSetConfiguration((byte) 0x01, data);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] writeData(int fileNo, int offset, String data, CommsModeType commsMode) {
        byte[] cmdData;

        try {
            if ((data.length() / 2) * 2 != data.length()) {
                throw new DesfireException(DesfireConstants.WRITE_SIZE_FAILURE, "String is an odd length");
            }

            rawWriteData((byte) (fileNo & 0xFF), offset, HexUtils.hexToBytes(data), commsMode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    @Override
    public byte[] writeRecord(int fileNo, int offset, String data, CommsModeType commsMode) {
        byte[] cmdData;
        byte fileNum = (byte) (fileNo & 0xFF);

        try {
            rawWriteRecord(fileNum, offset, HexUtils.hexToBytes(data), commsMode);

            cmdData = new byte[]{0};
        } catch (DesfireException e) {
            cmdData = new byte[]{e.getStatus()};
        }

        return cmdData;
    }

    /**
     * Always returns a non-empty array or throws, so callers may read recv[0] directly. An empty
     * answer maps to SERIOUS_ERROR and an IOException to IO_ERROR, and both drop the session.
     */
    private byte[] transceive(byte[] data) throws DesfireException {
        byte[] recv = null;

        try {
            recv = isoDep.transceive(data);
            if (recv == null || recv.length <= 0) {
                Log.e("MifareDesfire", "Problem with command: null or empty");
                fail(DesfireConstants.SERIOUS_ERROR, "performCommand: Command returns null or empty");
            }
        } catch (IOException e) {
            Log.e("MifareDesfire", "Command throws IOException: " + e);
            fail(DesfireConstants.IO_ERROR, "performCommand: " + e);
        }

        // Reached only with a non-null, non-empty array, because both failure branches throw
        // through fail.
        return recv;
    }

    /**
     * checkString is the hex that the MAC must cover, normally the answer data followed by status
     * 00. Without a session only the first byte is removed: 00 AA BB becomes AA BB. With a session
     * the answer goes through checkMac.
     */
    private byte[] verifyResponse(String checkString, byte[] response) throws DesfireException {
        if (sessionKey == null) {
            // There is no authentication, so do barest checking possible
            return HexUtils.hexToBytes(HexUtils.bytesToHex(response).substring(2, response.length * 2));
        } else {
            return checkResponse(HexUtils.hexToBytes(checkString), response);
        }
    }

    /**
     * Expects the answer as status, data, and then an 8-byte MAC. For example, an 11-byte answer
     * holds a status, two data bytes and the MAC, and the two data bytes are returned.
     */
    private byte[] checkMac(byte[] dataToMac, byte[] response, boolean returnFullResponse) throws DesfireException {
        if (response == null || response.length <= 0) {
            fail(DesfireConstants.MAC_MISMATCH_ERROR, "checkMac: response null or empty");
        }
        // Without a session the status byte is dropped and everything after it is returned, with
        // no status test.
        if (sessionKey == null) {
            byte[] dataToReturn = new byte[response.length - 1];
            System.arraycopy(response, 1, dataToReturn, 0, response.length - 1);
            return dataToReturn;
        }

        // With a session a non-zero status fails at once, before the length or the MAC is looked
        // at.
        byte status = response[0];
        if (status != 0) {
            fail(status, "checkMac: status not OK");
        }
        byte[] dataToTest = new byte[8];
        // Nine bytes is the minimum: one status byte and the 8 MAC bytes.
        if (response.length < 9) {
            Log.e("MifareDesfire", "checkMac: response too short: " + HexUtils.bytesToHex(response));
            fail(DesfireConstants.MAC_MISMATCH_ERROR, "checkMac: response too short: " + HexUtils.bytesToHex(response));
        }
        byte[] dataToReturn = new byte[response.length - 9];

        System.arraycopy(response, 1, dataToReturn, 0, response.length - 9);
        System.arraycopy(response, response.length - 8, dataToTest, 0, 8);

        // The generated value must be exactly 8 bytes equal to the tail for Arrays.equals to
        // match. cmac is run over the hex-decoded checkString, not over the raw answer.
        byte[] generatedMac = cipher.cmac(dataToMac);

        if (!Arrays.equals(generatedMac, dataToTest)) {
            if (returnFullResponse) {
                Log.e("MifareDesfire", "MAC doesn't match");
            } else {
                Log.e("MifareDesfire", "Problem with response - MAC doesn't match: " +
                        "dataToMac = " + HexUtils.bytesToHex(dataToMac) +
                        ", generated = " + HexUtils.bytesToHex(generatedMac) +
                        ", returned = " + HexUtils.bytesToHex(dataToTest));
                fail(DesfireConstants.MAC_MISMATCH_ERROR, "checkMac: MAC doesn't match: " + HexUtils.bytesToHex(response));
            }
        }

        return dataToReturn;
    }

    /**
     * Passes false for returnFullResponse, so a MAC mismatch always fails here.
     */
    private byte[] checkResponse(byte[] dataToMac, byte[] result) throws DesfireException {
        return checkMac(dataToMac, result, false);
    }

    /**
     * Runs the calculator over an outgoing command and ignores the result, so the command passes
     * through the same calculator as the answer check that follows. Without a session it does
     * nothing.
     */
    private void updateCmac(byte[] data) throws DesfireException {
        if (sessionKey != null) {
            cipher.cmac(data);
        }
    }

    /**
     * Returns the answer with its status byte removed and, with a session, its 8-byte MAC removed
     * too. The MAC is checked over the data followed by 00, and the verifyResponse result is not
     * used because data already holds the same bytes.
     */
    private byte[] unwrapResponse(byte[] response) throws DesfireException {
        if (sessionKey == null) {
            // There is no authentication, so do barest checking possible
            return HexUtils.hexToBytes(HexUtils.bytesToHex(response).substring(2, response.length * 2));
        } else {
            String hexString = HexUtils.bytesToHex(response).substring(2, (response.length - 8) * 2);
            byte[] data = HexUtils.hexToBytes(hexString);
            verifyResponse(hexString + "00", response);
            return data;
        }
    }

    /**
     * Process the results of a command, returning the data validated and unwrapped
     *
     * @param result      the hex response data from the card, without status bytes
     * @param expectedLen the length of the expected data output
     * @param commsMode   Communication mode (PLAIN, MAC or ENCRYPTED)
     * @return validated, unenciphered data is returned
     * @throws DesfireException if the MAC or CRC doesn't match or decryption fails
     */
    private byte[] processPiccResult(String result, int expectedLen,
                                     CommsModeType commsMode) throws DesfireException {

        // result is the hex answer without status bytes. Without a session it is decoded and
        // returned as it is, whatever commsMode says.
        byte[] data = HexUtils.hexToBytes(result);

        if (sessionKey != null) {
            if (commsMode != CommsModeType.ENCRYPTED) {
                // In PLAIN and MAC modes the last 16 hex characters are the 8-byte MAC, and the
                // MAC covers the data followed by status 00.
                String hexString = result.substring(0, result.length() - 16);
                byte[] dataToMac = HexUtils.hexToBytes(hexString + "00");
                // A length of 0 reads the whole file, which is kept as it is.
                while (expectedLen > 0 && (hexString.length() % (expectedLen * 2)) != 0) {
                    hexString = hexString.substring(0, hexString.length() - 2);
                }
                while (expectedLen > 0 && hexString.endsWith(HexUtils.bytesToHex(new byte[expectedLen]))) {
                    hexString = hexString.substring(0, hexString.length() - (expectedLen * 2));
                }
                data = HexUtils.hexToBytes(hexString);
                // The comparison uses the data before any trimming, because dataToMac was fixed
                // before the loops above.
                String macFromResponse = result.substring(result.length() - 16);
                byte[] macBytes = HexUtils.hexToBytes(macFromResponse);
                byte[] generatedMac = cipher.cmac(dataToMac);
                if (!Arrays.equals(generatedMac, macBytes)) {
                    Log.e("MifareDesfire", "Problem with response - MAC doesn't match: " +
                            "generated = " + HexUtils.bytesToHex(generatedMac) +
                            ", returned = " + HexUtils.bytesToHex(macBytes));
                    fail(DesfireConstants.MAC_MISMATCH_ERROR, "processPiccResult: MAC doesn't match");
                }
                return data;
            }

            // Need to decrypt the data, and there might be padding so we need to remove that too
            String algorithm = (cryptoType == DESFireCryptoType.STANDARD_AES ? "AES" : "DESede");
            // Encrypted answers are decrypted with the calculator's state as IV. Then the last
            // block of ciphertext, 16 bytes for AES or 8 for DESede, becomes the new state, so the
            // next encrypted exchange continues the chain.
            byte[] decryptedData = decrypt(algorithm, algorithm + "/CBC/NoPadding", cipher.getState(),
                    sessionKey, data);
            int numBytes = (cryptoType == DESFireCryptoType.STANDARD_AES ? 16 : 8);

            String ivFromResponse = result.substring(result.length() - (numBytes * 2));
            byte[] ivBytes = HexUtils.hexToBytes(ivFromResponse);
            cipher.setState(ivBytes);
            // The data and its 4-byte CRC come first; the zero padding after them is cut by length,
            // as a CRC may itself end in 00.
            String paddedResponse = HexUtils.bytesToHex(decryptedData).substring(0, (expectedLen + 4) * 2);
            // The last 4 bytes are the CRC. It is checked over the data followed by status 00, the
            // same way the MAC is.
            byte[] crcBytes = HexUtils.hexToBytes(paddedResponse.substring(paddedResponse.length() - 8, paddedResponse.length()));

            // For example, rawGetValue in AES mode gets 16 decrypted bytes: 4 value bytes, 4 CRC
            // bytes and 8 padding bytes. Here dataHex holds the first 4 bytes, and the CRC is
            // checked over them followed by 00.
            String dataHex = paddedResponse.substring(0, paddedResponse.length() - 8);
            byte[] dataWithCrcAndPadding = HexUtils.hexToBytes(dataHex + "00");
            byte[] crc32Bytes = computeCrc(dataWithCrcAndPadding);
            if (!Arrays.equals(crc32Bytes, crcBytes)) {
                Log.e("MifareDesfire", "Problem with response - CRC doesn't match: " +
                        "generated = " + HexUtils.bytesToHex(crc32Bytes) +
                        ", returned = " + HexUtils.bytesToHex(crcBytes));
                fail(DesfireConstants.CRC_MISMATCH_ERROR, "processPiccResult: CRC doesn't match");
            }

            data = HexUtils.hexToBytes(dataHex);
        }
        return data;
    }

    /**
     * Returns the bitwise complement of the standard CRC32, least significant byte first. The
     * standard CRC32 of the ASCII text "123456789" is 0xCBF43926, so this returns D9 C6 0B 34.
     */
    private byte[] computeCrc(byte[] dataWithCrc) {
        byte[] crcValue = new byte[4];
        // Calculate CRC
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(dataWithCrc);

        // Figure out CRC
        long crcValue_l = crc32.getValue();
        // Always eight hex digits, so a value below 0x10000000 keeps its leading zero bytes.
        String crc_hex = String.format("%08x", crcValue_l);
        byte[] crc_bytes = HexUtils.hexToBytes(crc_hex);
        for (int i = 0; i < crc_bytes.length; i++) {
            // Reverses the byte order and complements each byte, so crcValue[0] holds the
            // complement of the lowest byte of the CRC.
            crcValue[crc_bytes.length - i - 1] = (byte) (~crc_bytes[i] & 0xFF);
        }
        return crcValue;
    }

    /**
     * prePayload is the command header, and the CRC or MAC covers the header followed by data.
     * Only the processed data is returned; each caller puts its header in front of it before
     * sending.
     */
    private byte[] buildWriteData(byte[] prePayload, byte[] data, CommsModeType commsMode) throws DesfireException {
        // Build and encrypt data
        byte[] dataToSend;
        byte[] crcData = new byte[prePayload.length + data.length];

        System.arraycopy(prePayload, 0, crcData, 0, prePayload.length);
        System.arraycopy(data, 0, crcData, prePayload.length, data.length);
        // Without a session data goes out as it is in any mode, so nothing here touches the
        // calculator.
        if (sessionKey == null) {
            dataToSend = data;
        } else if (commsMode == CommsModeType.ENCRYPTED) {
            if (sessionKey == null) {
                throw new DesfireException(DesfireConstants.AUTHENTICATION_ERROR, "No authentication");
            }

            byte[] crc32Bytes = computeCrc(crcData);
            int blockSize = cipher.getBlockSize();
            // Rounds data plus the 4-byte CRC up to whole blocks, and the new array supplies zero
            // padding. For example, one data byte gives (1+4+15)/16*16 = 16 with 16-byte blocks,
            // or 8 with 8-byte blocks.
            int newSize = (data.length + crc32Bytes.length + (blockSize - 1)) / blockSize * blockSize;
            byte[] dataWithCrcAndPadding = new byte[newSize];

            System.arraycopy(data, 0, dataWithCrcAndPadding, 0, data.length);
            System.arraycopy(crc32Bytes, 0, dataWithCrcAndPadding, data.length, crc32Bytes.length);

            String algorithm = (cryptoType == DESFireCryptoType.STANDARD_AES ? "AES" : "DESede");
            // Encrypts with the calculator's state as IV and then stores the last ciphertext block
            // as the new state, matching how answers are decrypted.
            byte[] enc = encrypt(algorithm, algorithm + "/CBC/NoPadding", cipher.getState(), sessionKey, dataWithCrcAndPadding);
            byte[] ivBytes = new byte[cipher.getState().length];
            System.arraycopy(enc, enc.length - ivBytes.length, ivBytes, 0, ivBytes.length);
            cipher.setState(ivBytes);
            dataToSend = enc;
        } else {
            // In MAC and PLAIN modes the calculator still runs over header and data, so its state
            // advances even when the MAC is not sent.
            byte[] macBytes = cipher.cmac(crcData);

            if (commsMode == CommsModeType.MAC) {
                byte[] dataWithMac = new byte[data.length + 8];
                System.arraycopy(data, 0, dataWithMac, 0, data.length);
                // The first 8 MAC bytes are appended after the data.
                System.arraycopy(macBytes, 0, dataWithMac, data.length, 8);
                dataToSend = dataWithMac;
            } else {
                dataToSend = data;
            }
        }

        return dataToSend;
    }

    /**
     * GET_VERSION may answer in several frames. The pieces are joined, and then checked like a
     * single-frame answer.
     */
    public byte[] rawGetVersion() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetVersion: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_VERSION};

        // With a session, the command passes through the calculator before the answer's MAC is
        // checked.
        updateCmac(cmdData);

        // transceiveChained drops each frame's status byte, so a 00 is put back in front. With it,
        // trimResponseHex and checkMac find the status at index 0 as they would in a single-frame
        // answer.
        String result = "00" + transceiveChained(cmdData);
        rApdu = HexUtils.hexToBytes(result);

        // hexString is only the MAC input; verifyResponse returns the data part again from rApdu.
        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * Same chained flow as rawGetVersion, with the FREE_MEMORY command.
     */
    public byte[] rawFreeMem() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawFreeMem: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.FREE_MEMORY};
        updateCmac(cmdData);

        String result = "00" + transceiveChained(cmdData);
        rApdu = HexUtils.hexToBytes(result);

        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * The joined answer is processed in ENCRYPTED mode with an expected length of 1, so with a
     * session it is decrypted and CRC-checked. Without one it is returned as received.
     */
    public byte[] rawGetCardUid() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetCardUid: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_CARD_UID};
        updateCmac(cmdData);

        String result = transceiveChained(cmdData);

        rApdu = processPiccResult(result, 1, CommsModeType.ENCRYPTED);

        return rApdu;
    }

    /**
     * Same chained flow and MAC check as rawGetVersion, with GET_APPLICATION_IDS.
     */
    public byte[] rawGetApplicationIds() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetApplicationIds: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_APPLICATION_IDS};
        updateCmac(cmdData);

        String result = "00" + transceiveChained(cmdData);
        rApdu = HexUtils.hexToBytes(result);

        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * Selecting an application ends any session before the frame is sent, so updateCmac does
     * nothing here and verifyResponse takes the unauthenticated path.
     */
    public void rawSelectApplication(byte[] aidBytes) throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawSelectApplication: Not connected");
        }

        sessionKey = null;
        cipher = null;

        byte[] cmdData;

        cmdData = new byte[4];
        cmdData[0] = DesfireConstants.SELECT_APPLICATION;
        // Only the first three bytes of aidBytes are sent, in the order given, so callers pass
        // intTo3ByteArray output.
        System.arraycopy(aidBytes, 0, cmdData, 1, 3);
        updateCmac(cmdData);

        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawSelectApplication: response unexpected");
        }

        verifyResponse("00", rApdu);

        // Runs only after a 00 status. For example, selectApplication(0) sends 00 00 00 and sets
        // masterApplication to true.
        masterApplication = ("000000").equals(HexUtils.bytesToHex(aidBytes));
    }

    /**
     * Sends the single FORMAT_PICC byte and accepts only status 00; the session fields are left as
     * they were.
     */
    public void rawFormatPicc() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawFormatPicc: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.FORMAT_PICC};
        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawFormatPicc: response unexpected");
        }

        verifyResponse("00", rApdu);
    }

    /**
     * Joins the GET_DF_NAMES frames and checks them like rawGetVersion.
     */
    public byte[] rawGetDfNames() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetDfNames: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_DF_NAMES};
        updateCmac(cmdData);

        String result = "00" + transceiveChained(cmdData);
        rApdu = HexUtils.hexToBytes(result);

        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * Unlike most readers, this one sends a single frame and unwraps it with unwrapResponse.
     */
    public byte[] rawGetKeySettings() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetKeySettings: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_APPLICATION_KEY_SETTINGS};
        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawGetKeySettings: wrong status returned");
        }

        rApdu = unwrapResponse(rApdu);

        return rApdu;
    }

    /**
     * Reads a single frame; with a session the answer must hold at least 9 bytes, the status plus
     * the 8-byte MAC.
     */
    public byte[] rawGetFileIds() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetFileIds: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_FILE_IDS};
        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawGetFileIds: wrong status returned: " + HexUtils.bytesToHex(rApdu));
        }

        // The MAC is checked over the IDs followed by 00.
        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * Uses chained exchange, with a 00 put back in front for the shared check.
     */
    public byte[] rawGetISOFileIds() throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetISOFileIds: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_ISO_FILE_IDS};
        updateCmac(cmdData);

        String result = "00" + transceiveChained(cmdData);
        rApdu = HexUtils.hexToBytes(result);
        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * A single frame carries the settings for one file number.
     */
    public byte[] rawGetFileSettings(byte fileNo) throws DesfireException {
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetFileSettings: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_FILE_SETTINGS, fileNo};
        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawGetFileSettings: wrong status returned: " + HexUtils.bytesToHex(rApdu));
        }

        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * Change a key of the current application; authentication is required
     *
     * @param keyNo      the key number
     * @param keyVersion the key version, used for AES keys
     * @param oldKey     the current key
     * @param newKey     the new key
     * @param cryptoType the crypto type of the new key
     * @throws DesfireException if the command fails
     */
    public void rawChangeKey(byte keyNo, byte keyVersion, byte[] oldKey, byte[] newKey, CryptoType cryptoType) throws DesfireException {
        // Needs a session. It builds CHANGE_KEY, key number and key bytes with a CRC, pads them
        // and encrypts everything after the first two bytes. A successful change ends the session,
        // so the caller must authenticate again before any command that needs one.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawChangeKey: Not connected");
        }
        // This check throws directly instead of calling fail, so the existing session fields are
        // left as they were.
        if (sessionKey == null) {
            throw new DesfireException(DesfireConstants.AUTHENTICATION_ERROR, "No authentication");
        }
        // Accepts 16-byte keys in any session and 24-byte keys only in a STANDARD_TDES session.
        if (newKey.length == 24) {
            if (this.cryptoType != DESFireCryptoType.STANDARD_TDES) {
                fail((byte) 30, "rawChangeKey: Key size of 24 requires TDES");
            }
        } else if (newKey.length != 16) {
            fail((byte) 30, "rawChangeKey: Key size needs to be 16 or 24");
        }

        int numBytes = (this.cryptoType == DESFireCryptoType.STANDARD_AES ? 16 : 8);

        byte[] dataToSend;
        int valueSize;
        // The frame holds the command byte, the key number and a 16-byte key, which is 18 bytes.
        // AES adds one version byte (19), and the three-key type has room for 24 key bytes (26).
        if (cryptoType == CryptoType.AES) {
            valueSize = 19;
        } else if (cryptoType == CryptoType.THREE_KEY_TDES) {
            valueSize = 18 + 8; // room for a 24-byte key instead of a 16-byte one
        } else {
            valueSize = 18;
        }
        dataToSend = new byte[valueSize];
        dataToSend[0] = DesfireConstants.CHANGE_KEY;
        dataToSend[1] = keyNo;

        // The crypto type's modifier is ORed into the key number only while the master application
        // is selected.
        if (masterApplication) {
            dataToSend[1] |= cryptoType.getModifier();
        }

        System.arraycopy(newKey, 0, dataToSend, 2, newKey.length);
        if (cryptoType == CryptoType.AES) {
            dataToSend[2 + newKey.length] = keyVersion;
        }
        byte[] dataToEncrypt;

        // Check for changing current key or changing another key
        if ((this.keyNumber & 0x0F) == (keyNo & 0x0F)) {
            // Changing the key used to authenticate: the frame is the header and new key followed
            // by a CRC of all of it. For example, in an AES session changing an AES key, 19 + 4 =
            // 23 grows to 34, so that the 32 bytes after the header fill two blocks.
            byte[] crcBytes = computeCrc(dataToSend);
            int dataSize = dataToSend.length + crcBytes.length;
            // The first two bytes stay unencrypted, so only the bytes after them are padded to
            // whole blocks.
            while (((dataSize - 2) % numBytes) != 0) {
                dataSize++;
            }
            dataToEncrypt = new byte[dataSize];
            System.arraycopy(dataToSend, 0, dataToEncrypt, 0, dataToSend.length);
            System.arraycopy(crcBytes, 0, dataToEncrypt, dataToSend.length, crcBytes.length);
        } else {
            // xor the current and the new key
            byte[] xord = ByteUtils.xor2(oldKey, newKey);
            // Changing another key: the result of xor2 on the old and new key replaces the key
            // bytes. The CRC covers that frame, and a second CRC covers the new key alone.
            System.arraycopy(xord, 0, dataToSend, 2, xord.length);
            byte[] crcBytes = computeCrc(dataToSend);
            byte[] newKeyCrcBytes = computeCrc(newKey);
            // For example, an AES change gives 19 + 4 + 4 = 27, which grows to 34. A two-key
            // DESede change in a DESede session gives 18 + 4 + 4 = 26, already whole 8-byte blocks
            // after the header.
            int dataSize = dataToSend.length + crcBytes.length + newKeyCrcBytes.length;
            while (((dataSize - 2) % numBytes) != 0) {
                dataSize++;
            }
            dataToEncrypt = new byte[dataSize];
            System.arraycopy(dataToSend, 0, dataToEncrypt, 0, dataToSend.length);
            System.arraycopy(crcBytes, 0, dataToEncrypt, dataToSend.length, crcBytes.length);
            System.arraycopy(newKeyCrcBytes, 0, dataToEncrypt, dataToSend.length + crcBytes.length, newKeyCrcBytes.length);
        }
        // Only the bytes after the command and key number are encrypted; padding stays as zeros
        // from the array.
        byte[] toEncrypt = new byte[dataToEncrypt.length - 2];
        System.arraycopy(dataToEncrypt, 2, toEncrypt, 0, dataToEncrypt.length - 2);
        String algorithm = (this.cryptoType == DESFireCryptoType.STANDARD_AES ? "AES" : "DESede");
        // The calculator's state is the IV; unlike buildWriteData, this path does not store a new
        // state afterwards.
        byte[] enc = encrypt(algorithm, algorithm + "/CBC/NoPadding", cipher.getState(), sessionKey, toEncrypt);
        // The ciphertext is written back over the data part, keeping the two plain header bytes in
        // front.
        System.arraycopy(enc, 0, dataToEncrypt, 2, dataToEncrypt.length - 2);
        byte[] rApdu = transceive(dataToEncrypt);
        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawChangeKey: wrong status returned: " + HexUtils.bytesToHex(rApdu));
        }

        // Only the key is cleared; cipher stays set, but the null sessionKey makes later commands
        // take the unauthenticated paths.
        sessionKey = null;
    }

    /**
     * Get the version of a key
     *
     * @param keyNo the key number
     * @return the key version data
     * @throws DesfireException if the command fails
     */
    public byte[] rawGetKeyVersion(byte keyNo) throws DesfireException {
        // A single frame whose MAC, when a session exists, is checked over the version data
        // followed by 00.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetKeyVersion: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.GET_KEY_VERSION, keyNo};
        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawGetFileIds: wrong status returned: " + HexUtils.bytesToHex(rApdu));
        }

        String hexString = trimResponseHex(rApdu);
        rApdu = verifyResponse(hexString + "00", rApdu);

        return rApdu;
    }

    /**
     * Send the command to set configuration; authentication is required
     *
     * @param option the configuration option
     * @param data   the configuration data
     * @throws DesfireException if the command fails
     */
    public void rawSetConfiguration(byte option, byte[] data) throws DesfireException {
        // Needs a session, and always sends its payload ENCRYPTED. Option 0 takes one byte and
        // option 1 takes 17 or 25 bytes; option 2 is refused with NOT_SUPPORTED_ERROR. Other
        // options are sent without a length check.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawChangeKeySettings: Not connected");
        }
        if (sessionKey == null) {
            fail((byte) 30, "rawSetConfiguration needs authentication");
        }
        DesfireInterface.CommsModeType commsMode = CommsModeType.ENCRYPTED;
        // A null data array fails before the option checks, and each failure also drops the
        // session.
        if (data == null) {
            fail((byte) 30, "data needs to be present");
        } else if (option == 0 && (data.length != 1)) {
            fail((byte) 30, "rawSetConfiguration option 0 needs 1 byte data");
        } else if (option == 1 && (data.length != 17 && data.length != 25)) {
            fail((byte) 30, "rawSetConfiguration option 1 needs 17 or 25 byte data");
        } else if (option == 2) {
            fail(DesfireConstants.NOT_SUPPORTED_ERROR, "Option not supported");
        }

        byte[] cmdData = new byte[]{DesfireConstants.SET_CONFIGURATION, option};

        // The command code and option form the header covered by the CRC, and are sent in front of
        // the encrypted payload.
        byte[] preData = new byte[cmdData.length];
        System.arraycopy(cmdData, 0, preData, 0, cmdData.length);
        byte[] dataToWrite = data;
        // Option 1 always sends 25 bytes: all but the last input byte at the start, the last byte
        // (the version) at index 24, and zeros between. For example, a 16-byte key fills 0..15,
        // 16..23 stay zero, and the version goes at 24.
        if (option == 1) {
            dataToWrite = new byte[25];

            // Set the last byte
            dataToWrite[24] = data[data.length-1];

            System.arraycopy(data, 0, dataToWrite, 0, data.length - 1);
        }
        // Encryption pads the data plus its CRC to whole blocks, so the frame is two header bytes
        // plus a multiple of the block size.
        byte[] dataToSend = buildWriteData(preData, dataToWrite, commsMode);
        byte[] frame = new byte[dataToSend.length + 2];
        System.arraycopy(cmdData, 0, frame, 0, 2);
        System.arraycopy(dataToSend, 0, frame, 2, dataToSend.length);

        cmdData = frame;

        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawSetConfiguration: response unexpected");
        }

        verifyResponse("00", rApdu);
    }

    /**
     * Send the command to change the key settings; authentication is required
     *
     * @param keySettings the new key settings
     * @throws DesfireException if the command fails
     */
    public void rawChangeKeySettings(byte keySettings) throws DesfireException {
        // Needs a session. It sends the single key-settings byte encrypted, with a CRC over the
        // command code and that byte.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawChangeKeySettings: Not connected");
        }
        if (sessionKey == null) {
            fail((byte) 30, "rawChangeKeySettings needs authentication");
        }
        DesfireInterface.CommsModeType commsMode = CommsModeType.ENCRYPTED;

        byte[] cmdData = new byte[]{DesfireConstants.CHANGE_KEY_SETTINGS};
        byte[] preData = new byte[cmdData.length];
        System.arraycopy(cmdData, 0, preData, 0, cmdData.length);
        byte[] dataToWrite = new byte[]{keySettings};
        // One byte plus the 4-byte CRC gives one block in either cipher, so the frame is 17 bytes
        // with AES or 9 with DESede.
        byte[] dataToSend = buildWriteData(preData, dataToWrite, commsMode);
        byte[] frame = new byte[dataToSend.length + 1];
        System.arraycopy(cmdData, 0, frame, 0, 1);
        System.arraycopy(dataToSend, 0, frame, 1, dataToSend.length);
        cmdData = frame;

        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawChangeKeySettings does not return OPERATION_OK");
        }

        verifyResponse("00", rApdu);
    }

    /**
     * Create a standard data file within the current application
     *
     * @param fileNo   file number within the application
     * @param isoFid   ISO file ID
     * @param commSett communication settings (0x00 plain, 0x01 MAC'ed, 0x03 encrypted)
     * @param car      access rights
     * @param fileSize size of the file
     * @throws DesfireException if the command fails
     */
    public void rawCreateStdDataFile(byte fileNo, byte[] isoFid, byte commSett, byte[] car, int fileSize) throws DesfireException {
        // The frame is the command code, file number, optional 2-byte ISO ID, comm setting, two
        // access bytes and a 3-byte size. A size of 32 is sent as 20 00 00.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCreateStdDataFile: Not connected");
        }
        byte[] fileSizeBytes = intTo3ByteArray(fileSize);

        int isoSize = 0;
        if (isoFid != null) {
            isoSize = isoFid.length;
            if (isoSize != 2) {
                fail((byte) 30, "rawCreateStdDataFile: invalid fileId");
            }
        }
        // That layout makes the frame 8 bytes without an ISO ID and 10 bytes with one.
        byte[] cmdData = new byte[2 + isoSize + 1 + 2 + 3];
        cmdData[0] = DesfireConstants.CREATE_STD_DATA_FILE;
        cmdData[1] = fileNo;
        if (isoFid != null) {
            System.arraycopy(isoFid, 0, cmdData, 2, 2);
        }
        cmdData[2 + isoSize] = commSett;
        System.arraycopy(car, 0, cmdData, 2 + isoSize + 1, 2);
        System.arraycopy(fileSizeBytes, 0, cmdData, 2 + isoSize + 1 + 2, 3);

        // With a session the plain command passes through the calculator before sending, and the
        // 00 answer's MAC is checked afterwards.
        updateCmac(cmdData);
        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCreateStdDataFile: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Create a backup data file within the current application
     *
     * @param fileNo   file number within the application
     * @param isoFid   ISO file ID
     * @param commSett communication settings (0x00 plain, 0x01 MAC'ed, 0x03 encrypted)
     * @param car      access rights
     * @param fileSize size of the file
     * @throws DesfireException if the command fails
     */
    public void rawCreateBackupDataFile(byte fileNo, byte[] isoFid, byte commSett, byte[] car, int fileSize) throws DesfireException {
        // Same layout and checks as rawCreateStdDataFile, with CREATE_BACKUP_DATA_FILE.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCreateBackupDataFile: Not connected");
        }
        byte[] fileSizeBytes = intTo3ByteArray(fileSize);

        int isoSize = 0;
        if (isoFid != null) {
            isoSize = isoFid.length;
            if (isoSize != 2) {
                fail((byte) 30, "rawCreateBackupDataFile: invalid fileId");
            }
        }
        byte[] cmdData = new byte[2 + isoSize + 1 + 2 + 3];
        cmdData[0] = DesfireConstants.CREATE_BACKUP_DATA_FILE;
        cmdData[1] = fileNo;
        if (isoFid != null) {
            System.arraycopy(isoFid, 0, cmdData, 2, 2);
        }
        cmdData[2 + isoSize] = commSett;
        System.arraycopy(car, 0, cmdData, 2 + isoSize + 1, 2);
        System.arraycopy(fileSizeBytes, 0, cmdData, 2 + isoSize + 1 + 2, 3);

        updateCmac(cmdData);
        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCreateBackupDataFile: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Create a value file within the current application
     *
     * @param fileNo           file number within the application
     * @param commSett         communication settings (0x00 plain, 0x01 MAC'ed, 0x03 encrypted)
     * @param car              access rights
     * @param lowerLimit       lower limit
     * @param upperLimit       upper limit
     * @param value            default value
     * @param limitedCreditOpt limited credit configuration setting
     * @throws DesfireException if the command fails
     */
    public void rawCreateValueFile(byte fileNo, byte commSett, byte[] car, byte[] lowerLimit,
                                   byte[] upperLimit, byte[] value, byte limitedCreditOpt) throws DesfireException {
        // Each limit and the value must already be four bytes, which intTo4ByteArray gives; any
        // other length fails with status 30.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCreateValueFile: Not connected");
        }
        if (lowerLimit.length != 4 || upperLimit.length != 4 || value.length != 4) {
            Log.e("MifareDesfire", "rawCreateValueFile: Invalid parameters");
            fail((byte) 30, "Invalid parameters");
        }

        // The 18 bytes are the command code, file number, comm setting, two access bytes, lower
        // limit, upper limit, value and the limited-credit flag.
        byte[] cmdData = new byte[18];
        cmdData[0] = DesfireConstants.CREATE_VALUE_FILE;
        cmdData[1] = fileNo;
        cmdData[2] = commSett;
        System.arraycopy(car, 0, cmdData, 3, 2);
        System.arraycopy(lowerLimit, 0, cmdData, 5, 4);
        System.arraycopy(upperLimit, 0, cmdData, 9, 4);
        System.arraycopy(value, 0, cmdData, 13, 4);
        cmdData[17] = limitedCreditOpt;

        updateCmac(cmdData);
        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCreateValueFile: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Create a linear record file within the current application
     *
     * @param fileNo        file number within the application
     * @param isoFid        ISO file ID
     * @param commSett      communication settings (0x00 plain, 0x01 MAC'ed, 0x03 encrypted)
     * @param car           access rights
     * @param recordSize    size of the record
     * @param maxRecordSize max records
     * @throws DesfireException if the command fails
     */
    public void rawCreateLinearRecordFile(byte fileNo, byte[] isoFid, byte commSett, byte[] car,
                                          byte[] recordSize, byte[] maxRecordSize) throws DesfireException {
        // The frame is 11 bytes, or 13 with an ISO ID, ending in record size and maximum count as
        // 3 bytes each.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCreateLinearRecordFile: Not connected");
        }

        int isoSize = 0;
        if (isoFid != null) {
            isoSize = isoFid.length;
            if (isoSize != 2) {
                fail((byte) 30, "rawCreateLinearRecordFile: invalid fileId");
            }
        }
        // The two 3-byte arrays are copied without a length check, so they must hold at least
        // three bytes.
        byte[] cmdData = new byte[2 + isoSize + 1 + 2 + 3 + 3];
        cmdData[0] = DesfireConstants.CREATE_LINEAR_RECORD_FILE;
        cmdData[1] = fileNo;
        if (isoFid != null) {
            System.arraycopy(isoFid, 0, cmdData, 2, 2);
        }
        cmdData[2 + isoSize] = commSett;
        System.arraycopy(car, 0, cmdData, 2 + isoSize + 1, 2);
        System.arraycopy(recordSize, 0, cmdData, 2 + isoSize + 1 + 2, 3);
        System.arraycopy(maxRecordSize, 0, cmdData, 2 + isoSize + 1 + 2 + 3, 3);

        updateCmac(cmdData);
        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCreateLinearRecordFile: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Create a cyclic record file within the current application
     *
     * @param fileNo        file number within the application
     * @param isoFid        ISO file ID
     * @param commSett      communication settings (0x00 plain, 0x01 MAC'ed, 0x03 encrypted)
     * @param car           access rights
     * @param recordSize    size of the record
     * @param maxRecordSize max records
     * @throws DesfireException if the command fails
     */
    public void rawCreateCyclicRecordFile(byte fileNo, byte[] isoFid, byte commSett, byte[] car,
                                          byte[] recordSize, byte[] maxRecordSize) throws DesfireException {
        // Same layout as the linear record file, with CREATE_CYCLIC_RECORD_FILE.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCreateCyclicRecordFile: Not connected");
        }
        int isoSize = 0;
        if (isoFid != null) {
            isoSize = isoFid.length;
            if (isoSize != 2) {
                fail((byte) 30, "rawCreateCyclicRecordFile: invalid fileId");
            }
        }
        byte[] cmdData = new byte[2 + isoSize + 1 + 2 + 3 + 3];
        cmdData[0] = DesfireConstants.CREATE_CYCLIC_RECORD_FILE;
        cmdData[1] = fileNo;
        if (isoFid != null) {
            System.arraycopy(isoFid, 0, cmdData, 2, 2);
        }
        cmdData[2 + isoSize] = commSett;
        System.arraycopy(car, 0, cmdData, 2 + isoSize + 1, 2);
        System.arraycopy(recordSize, 0, cmdData, 2 + isoSize + 1 + 2, 3);
        System.arraycopy(maxRecordSize, 0, cmdData, 2 + isoSize + 1 + 2 + 3, 3);

        updateCmac(cmdData);
        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCreateCyclicRecordFile: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Write data content in a file
     *
     * @param fileNo   file number within the application
     * @param offset   offset of the content
     * @param data     data to write
     * @param commMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @throws DesfireException if the command fails
     */
    public void rawWriteData(byte fileNo, int offset, byte[] data, CommsModeType commMode) throws DesfireException {
        // Builds an 8-byte header (command, file, 3-byte offset, 3-byte length) and then the
        // processed payload, and sends them in pieces of at most 59 bytes. Pieces after the first
        // carry a leading AF.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawWriteData: Not connected");
        }
        byte[] rApdu = null;
        final int MAX_LEN = 60 - 1;
        byte[] cmdData = new byte[8];
        cmdData[0] = DesfireConstants.WRITE_DATA;
        cmdData[1] = fileNo;

        // The length field holds the unencrypted data length, even when the payload is padded and
        // encrypted.
        byte[] dataLength = intTo3ByteArray(data.length);

        System.arraycopy(intTo3ByteArray(offset), 0, cmdData, 2, 3);
        System.arraycopy(dataLength, 0, cmdData, 5, 3);

        // The header counts as prePayload, so a CRC or MAC covers the header as well as the data.
        byte[] dataToSend = buildWriteData(cmdData, data, commMode);

        byte[] frame = new byte[cmdData.length + dataToSend.length];
        System.arraycopy(cmdData, 0, frame, 0, cmdData.length);
        System.arraycopy(dataToSend, 0, frame, cmdData.length, dataToSend.length);

        // For example, a 70-byte frame goes out as 59 bytes, then as AF plus the remaining 11
        // bytes.
        for (int cursor = 0; cursor < frame.length; ) {
            int size = frame.length - cursor;
            if (size > MAX_LEN) {
                size = MAX_LEN;
            }
            if (cursor == 0) {
                cmdData = new byte[size];
                System.arraycopy(frame, cursor, cmdData, 0, size);
            } else {
                cmdData = new byte[size + 1];
                cmdData[0] = DesfireConstants.ADDITIONAL_FRAME;
                System.arraycopy(frame, cursor, cmdData, 1, size);
            }
            rApdu = transceive(cmdData);
            // Intermediate answers may be 00 or AF, and any other status stops the write.
            if (rApdu[0] != 0 && rApdu[0] != DesfireConstants.ADDITIONAL_FRAME) {
                fail(rApdu[0], "rawWriteData: response unexpected");
            }
            cursor += size;
        }
        if (rApdu == null) {
            fail(DesfireConstants.SERIOUS_ERROR, "rawWriteData: response is null");
        }
        // An AF answer to the last piece means the card expected more data, so the write fails.
        if (rApdu[0] == DesfireConstants.ADDITIONAL_FRAME) {
            fail(rApdu[0], "rawWriteData: ADDITIONAL_FRAME received on final chunk");
        }
        // returns no data
        verifyResponse("00", rApdu);
    }


    /**
     * Read the data content of a file
     *
     * @param fileNo    File number within the application
     * @param offset    Offset of the content
     * @param length    Length of the content
     * @param commsMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @return The data read from the file
     * @throws DesfireException if the command fails
     */
    public byte[] rawReadData(byte fileNo, int offset, int length, CommsModeType commsMode) throws DesfireException {
        // Sends READ_DATA with 3-byte offset and length, joins the frames, and then checks or
        // decrypts them according to commsMode. A length of 0 asks for the whole file.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawReadData: Not connected");
        }
        byte[] rApdu;
        byte[] cmdData;

        byte[] offsetBytes = intTo3ByteArray(offset);
        byte[] lengthBytes = intTo3ByteArray(length);

        cmdData = new byte[8];
        cmdData[0] = DesfireConstants.READ_DATA;
        cmdData[1] = fileNo;
        System.arraycopy(offsetBytes, 0, cmdData, 2, 3);
        System.arraycopy(lengthBytes, 0, cmdData, 5, 3);

        updateCmac(cmdData);

        // The joined hex has no status bytes, which is the form processPiccResult expects.
        String result = transceiveChained(cmdData);

        // The requested length doubles as the expected length for trimming, or for locating the
        // CRC in encrypted mode.
        rApdu = processPiccResult(result, length, commsMode);

        return rApdu;
    }

    /**
     * Write a record to a record file
     *
     * @param fileNo    File number within the application
     * @param offset    Offset within the record
     * @param data      data to write
     * @param commsMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @throws DesfireException if the command fails
     */
    public void rawWriteRecord(byte fileNo, int offset, byte[] data, CommsModeType commsMode) throws DesfireException {
        // Same chunking and final-status rules as rawWriteData, with WRITE_RECORD.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawWriteRecord: Not connected");
        }
        byte[] rApdu = null;
        final int MAX_LEN = 60 - 1;
        byte[] cmdData = new byte[8];
        cmdData[0] = DesfireConstants.WRITE_RECORD;
        cmdData[1] = fileNo;

        byte[] dataLength = intTo3ByteArray(data.length);

        System.arraycopy(intTo3ByteArray(offset), 0, cmdData, 2, 3);
        System.arraycopy(dataLength, 0, cmdData, 5, 3);

        byte[] dataToSend = buildWriteData(cmdData, data, commsMode);

        byte[] frame = new byte[cmdData.length + dataToSend.length];
        System.arraycopy(cmdData, 0, frame, 0, cmdData.length);
        System.arraycopy(dataToSend, 0, frame, cmdData.length, dataToSend.length);

        for (int cursor = 0; cursor < frame.length; ) {
            int size = frame.length - cursor;
            if (size > MAX_LEN) {
                size = MAX_LEN;
            }
            if (cursor == 0) {
                cmdData = new byte[size];
                System.arraycopy(frame, cursor, cmdData, 0, size);
            } else {
                cmdData = new byte[size + 1];
                cmdData[0] = DesfireConstants.ADDITIONAL_FRAME;
                System.arraycopy(frame, cursor, cmdData, 1, size);
            }
            rApdu = transceive(cmdData);

            if (rApdu[0] != 0 && rApdu[0] != DesfireConstants.ADDITIONAL_FRAME) {
                fail(rApdu[0], "rawWriteRecord: response unexpected");
            }
            cursor += size;
        }
        if (rApdu == null) {
            fail(DesfireConstants.SERIOUS_ERROR, "rawWriteRecord: response is null");
        }
        if (rApdu[0] == DesfireConstants.ADDITIONAL_FRAME) {
            fail(rApdu[0], "rawWriteRecord: ADDITIONAL_FRAME received on final chunk");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Read records from a record file
     *
     * @param fileNo     File number within the application
     * @param offset     Offset of the content
     * @param length     Length of the content
     * @param recordSize the size of the record
     * @param commsMode  Communication mode (PLAIN, MAC or ENCRYPTED)
     * @return The data read from the file
     * @throws DesfireException if the command fails
     */
    public byte[] rawReadRecords(byte fileNo, int offset, int length, int recordSize, CommsModeType commsMode) throws DesfireException {
        // Here length is the record count sent to the card, while recordSize is given to
        // processPiccResult as the expected length.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawReadRecords: Not connected");
        }
        byte[] rApdu;

        byte[] offsetBytes = intTo3ByteArray(offset);
        byte[] lengthBytes = intTo3ByteArray(length);

        byte[] cmdData = new byte[8];
        cmdData[0] = DesfireConstants.READ_RECORDS;
        cmdData[1] = fileNo;
        System.arraycopy(offsetBytes, 0, cmdData, 2, 3);
        System.arraycopy(lengthBytes, 0, cmdData, 5, 3);

        updateCmac(cmdData);
        String result = transceiveChained(cmdData);

        rApdu = processPiccResult(result, recordSize, commsMode);

        return rApdu;
    }

    /**
     * Clear a record file
     *
     * @param fileNo file number
     * @throws DesfireException if the command fails
     */
    public void rawClearRecordFile(byte fileNo) throws DesfireException {
        // Sends the two-byte CLEAR_RECORD_FILE frame and accepts only status 00.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawClearRecordFile: Not connected");
        }
        byte[] rApdu;
        byte[] cmdData;

        cmdData = new byte[]{DesfireConstants.CLEAR_RECORD_FILE, fileNo};
        updateCmac(cmdData);
        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawClearRecordFile: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Commit a transaction on a transaction file
     *
     * @throws DesfireException if the command fails
     */
    public void rawCommitTransaction() throws DesfireException {
        // A single COMMIT_TRANSACTION byte; with a session, the answer's MAC is checked over 00.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCommitTransaction: Not connected");
        }
        byte[] rApdu;
        byte[] cmdData;

        cmdData = new byte[]{DesfireConstants.COMMIT_TRANSACTION};
        updateCmac(cmdData);
        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCommitTransaction: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Abort a transaction on a transaction file
     *
     * @throws DesfireException if the command fails
     */
    public void rawAbortTransaction() throws DesfireException {
        // Mirrors rawCommitTransaction with ABORT_TRANSACTION; no wrapper in this class calls it.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawAbortTransaction: Not connected");
        }
        byte[] rApdu;
        byte[] cmdData;

        cmdData = new byte[]{DesfireConstants.ABORT_TRANSACTION};
        updateCmac(cmdData);
        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawAbortTransaction: response unexpected");
        }

        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Create an application
     *
     * @param aid            Application Identifier
     * @param keySettings1   Key settings byte
     * @param keySettings2   Key settings byte
     * @param isoFileIdBytes ISO File ID
     * @param isoFileName    ISO File name
     * @throws DesfireException if the command fails
     */
    public void rawCreateApplication(byte[] aid, byte keySettings1, byte keySettings2,
                                     byte[] isoFileIdBytes, String isoFileName) throws DesfireException {
        // The frame is the command code, 3-byte AID, two key-setting bytes, an optional 2-byte ISO
        // file ID and then the optional DF name bytes.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCreateApplication: Not connected");
        }
        // Six bytes are always present, and each optional part adds its own length.
        int size = 6;
        int isoFileIdBytesLen = 0;
        if (isoFileIdBytes != null) {
            isoFileIdBytesLen = isoFileIdBytes.length;
            if (isoFileIdBytesLen != 2) {
                fail((byte) 30, "rawCreateApplication: invalid fileId");
            }
            size += isoFileIdBytesLen;
        }
        byte[] isoFileNameBytes = null;
        if (isoFileName != null) {
            // The DF name is encoded with the platform default charset, and no terminator or
            // length byte is added.
            isoFileNameBytes = isoFileName.getBytes();
            size += isoFileNameBytes.length;
        }
        byte[] cmdData = new byte[size];
        cmdData[0] = DesfireConstants.CREATE_APPLICATION;
        System.arraycopy(aid, 0, cmdData, 1, 3);
        cmdData[4] = keySettings1;
        cmdData[5] = keySettings2;
        if (isoFileIdBytes != null) {
            System.arraycopy(isoFileIdBytes, 0, cmdData, 6, isoFileIdBytesLen);
        }
        if (isoFileName != null) {
            System.arraycopy(isoFileNameBytes, 0, cmdData, 6 + isoFileIdBytesLen, isoFileNameBytes.length);
        }
        byte[] rApdu;

        updateCmac(cmdData);
        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCreateApplication: response unexpected");
        }

        verifyResponse("00", rApdu);
    }

    /**
     * Delete an application
     *
     * @param aid Application Identifier
     * @throws DesfireException if the command fails
     */
    public void rawDeleteApplication(byte[] aid) throws DesfireException {
        // The AID is copied as three bytes, and only status 00 counts as success.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawDeleteApplication: Not connected");
        }
        byte[] cmdData = new byte[4];
        cmdData[0] = DesfireConstants.DELETE_APPLICATION;
        System.arraycopy(aid, 0, cmdData, 1, 3);
        byte[] rApdu;

        updateCmac(cmdData);
        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawDeleteApplication: response unexpected");
        }

        verifyResponse("00", rApdu);
    }

    /**
     * Send the command to delete a file
     *
     * @param fileNo File number based on Mifare specification
     * @throws DesfireException if the command fails
     */
    public void rawDeleteFile(byte fileNo) throws DesfireException {
        // A two-byte frame with DELETE_FILE and the file number.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawDeleteFile: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.DELETE_FILE, fileNo};
        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawDeleteFile: response unexpected");
        }

        verifyResponse("00", rApdu);
    }

    /**
     * Send the command to change the settings of a file
     *
     * @param fileNo   file number within the application
     * @param commSett communication settings (0x00 plain, 0x01 MAC'ed, 0x03 encrypted)
     * @param car      access rights
     * @throws DesfireException if the command fails
     */
    public void rawChangeFileSettings(byte fileNo, byte commSett, byte[] car) throws DesfireException {
        // The new comm setting and two access bytes are always sent ENCRYPTED, under the two-byte
        // header.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "ChangeFileSettings: Not connected");
        }

        byte[] cmdData = new byte[]{DesfireConstants.CHANGE_FILE_SETTINGS, fileNo};

        // These three bytes are the payload, and the CRC covers them together with the two header
        // bytes.
        byte[] preData = new byte[3];
        preData[0] = commSett;
        System.arraycopy(car, 0, preData, 1, 2);
        byte[] dataToWrite = preData;
        // Without a session buildWriteData returns the three bytes as they are, so the frame is 5
        // bytes.
        byte[] dataToSend = buildWriteData(cmdData, dataToWrite, CommsModeType.ENCRYPTED);
        byte[] frame = new byte[dataToSend.length + 2];
        System.arraycopy(cmdData, 0, frame, 0, 2);
        System.arraycopy(dataToSend, 0, frame, 2, dataToSend.length);

        cmdData = frame;

        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "ChangeFileSettings: response unexpected");
        }
        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Credit a value file
     *
     * @param fileNo    File number within the application
     * @param data      New value
     * @param commsMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @throws DesfireException if the command fails
     */
    public void rawCredit(byte fileNo, byte[] data, CommsModeType commsMode) throws DesfireException {
        // Sends CREDIT, the file number and the amount. commsMode decides whether the amount goes
        // out plain, with an 8-byte MAC, or encrypted with a CRC.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawCredit: Not connected");
        }
        byte[] cmdData;

        byte[] rApdu;

        cmdData = new byte[]{DesfireConstants.CREDIT, fileNo};

        // preData is a copy of the two header bytes, used only as CRC or MAC input.
        byte[] preData = new byte[cmdData.length];
        System.arraycopy(cmdData, 0, preData, 0, cmdData.length);
        byte[] dataToSend = buildWriteData(preData, data, commsMode);

        byte[] frame = new byte[cmdData.length + dataToSend.length];

        System.arraycopy(cmdData, 0, frame, 0, cmdData.length);
        System.arraycopy(dataToSend, 0, frame, cmdData.length, dataToSend.length);

        cmdData = frame;

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawCredit: response not OPERATION_OK");
        }
        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * Debit a value file
     *
     * @param fileNo    File number within the application
     * @param data      New value
     * @param commsMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @throws DesfireException if the command fails
     */
    public void rawDebit(byte fileNo, byte[] data, CommsModeType commsMode) throws DesfireException {
        // Same framing as rawCredit with the DEBIT code.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawDebit: Not connected");
        }

        byte[] cmdData = new byte[]{DesfireConstants.DEBIT, fileNo};

        byte[] preData = new byte[cmdData.length];
        System.arraycopy(cmdData, 0, preData, 0, cmdData.length);
        byte[] dataToSend = buildWriteData(preData, data, commsMode);

        byte[] frame = new byte[cmdData.length + dataToSend.length];

        System.arraycopy(cmdData, 0, frame, 0, cmdData.length);
        System.arraycopy(dataToSend, 0, frame, cmdData.length, dataToSend.length);

        cmdData = frame;

        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "Debit: response not OPERATION_OK");
        }
        // returns no data
        verifyResponse("00", rApdu);
    }

    /**
     * LimitedCredit a value file
     *
     * @param fileNo    File number within the application
     * @param data      New value
     * @param commsMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @throws DesfireException if the command fails
     */
    public void rawLimitedCredit(byte fileNo, byte[] data, CommsModeType commsMode) throws DesfireException {
        // Same framing as rawCredit with the LIMITED_CREDIT code.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawLimitedCredit: Not connected");
        }
        byte[] cmdData = new byte[]{DesfireConstants.LIMITED_CREDIT, fileNo};

        byte[] preData = new byte[cmdData.length];
        System.arraycopy(cmdData, 0, preData, 0, cmdData.length);
        byte[] dataToSend = buildWriteData(preData, data, commsMode);

        byte[] frame = new byte[cmdData.length + dataToSend.length];

        System.arraycopy(cmdData, 0, frame, 0, cmdData.length);
        System.arraycopy(dataToSend, 0, frame, cmdData.length, dataToSend.length);

        cmdData = frame;

        byte[] rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawLimitedCredit: response not OPERATION_OK");
        }
        // returns no data
        verifyResponse("00", rApdu);

    }

    /**
     * Get the value of a value file
     *
     * @param fileNo    File number within the application
     * @param commsMode Communication mode (PLAIN, MAC or ENCRYPTED)
     * @return The value of the value file
     * @throws DesfireException if the command fails
     */
    public byte[] rawGetValue(byte fileNo, CommsModeType commsMode) throws DesfireException {
        // A single frame, where the status byte is removed before processPiccResult. Four is the
        // expected value length: in encrypted mode 4 value bytes and 4 CRC bytes come first after
        // decryption.
        if (!connected) {
            fail(DesfireConstants.NO_CONNECTION_ERROR, "rawGetValue: Not connected");
        }
        byte[] rApdu;
        byte[] cmdData;

        cmdData = new byte[]{DesfireConstants.GET_VALUE, fileNo};

        updateCmac(cmdData);

        rApdu = transceive(cmdData);

        if (rApdu[0] != 0) {
            fail(rApdu[0], "rawGetValue: wrong status returned");
        }
        rApdu = processPiccResult(HexUtils.bytesToHex(rApdu).substring(2), 4, commsMode);

        return rApdu;
    }

    /**
     * Sends data, then keeps sending a lone AF while the card answers AF, joining each answer
     * without its status byte. For example, AF 01 02 followed by 00 03 gives "010203"; any other
     * status fails.
     */
    private String transceiveChained(byte[] data) throws DesfireException {
        String hexString = "";
        boolean moreFrames = true;
        while (moreFrames) {
            byte[] recv = transceive(data);
            hexString += HexUtils.bytesToHex(recv).substring(2);
            if (recv[0] == 0) {
                moreFrames = false;
            } else if (recv[0] != DesfireConstants.ADDITIONAL_FRAME) {
                fail(recv[0], "Invalid response");
            }
            // Every frame after the first is the single AF byte, whatever the original command
            // was.
            data = new byte[]{DesfireConstants.ADDITIONAL_FRAME};
        }
        return hexString;
    }

    /**
     * Drops the first byte, and with a session also the last 8 bytes, matching the data part that
     * checkMac returns.
     */
    private String trimResponseHex(byte[] response) {
        if (sessionKey == null) {
            // There is no authentication, so do barest checking possible
            return HexUtils.bytesToHex(response).substring(2, response.length * 2);
        } else {
            return HexUtils.bytesToHex(response).substring(2, (response.length - 8) * 2);
        }
    }

    /**
     * For example, AA BB becomes 00 AA BB; an empty array becomes {00}.
     */
    private byte[] prependOkStatus(byte[] data) {
        byte[] cmdData = new byte[data.length + 1];
        System.arraycopy(data, 0, cmdData, 1, data.length);
        cmdData[0] = 0;
        return cmdData;
    }

    /**
     * PLAIN maps to 0 and MAC to 1, and any other mode to 3. commsMode must not be null, since
     * equals is called on it.
     */
    private byte commsModeCode(CommsModeType commsMode) {
        if (commsMode.equals(CommsModeType.PLAIN)) {
            return 0;
        } else if (commsMode.equals(CommsModeType.MAC)) {
            return 1;
        } else {
            return 3;
        }
    }
}
