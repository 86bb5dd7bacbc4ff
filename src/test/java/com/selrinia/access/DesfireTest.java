/*
 * Drives the app's MifareDesfire driver against a DesfireCard built from a UID and a size,
 * checking the status byte each call returns first and reading the card's stored file contents
 * directly to compare. One test writes and reads a MAC-protected file many times, one checks that
 * a wrong master key is refused, and one changes keys before writing and reading an enciphered
 * file whose CRCs have chosen byte patterns. The two helpers search seeded random values for those
 * patterns.
 */
package com.selrinia.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selrinia.cm.mifare.desfire.DesfireInterface;
import com.selrinia.cm.mifare.desfire.MifareDesfire;

import org.junit.Test;

import standin.nfc.DesfireCard;
import standin.nfc.NfcCard;

/** The DESFire EV1 driver against the card: authentication, the MAC chain, wrong keys. */
public class DesfireTest extends AppTest {

    @Test
    public void authenticatedSessionWritesAndReadsWithMacs() throws Exception {
        DesfireCard card = new DesfireCard("04112233445566", 4096);
        MifareDesfire desfire = MifareDesfire.get(card.tag());
        assertEquals(4096, desfire.getSize());
        desfire.connect();
        assertEquals(0, desfire.selectApplication(0)[0]);
        // Each call returns bytes whose first is the card's status, and 0 means success throughout
        // these tests.
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00000000000000000000000000000000")[0]);
        assertEquals(0, desfire.createApplication(0xF12345, 0, true, true, false, true, 1, false,
                DesfireInterface.CryptoType.AES, null, null)[0]);
        assertEquals(0, desfire.selectApplication(0xF12345)[0]);
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.AES, 0, "00000000000000000000000000000000")[0]);
        assertEquals(0, desfire.createStdDataFile(1, null, DesfireInterface.CommsModeType.MAC, 0, 0, 0, 0, 32)[0]);
        // many exchanges, so that a slip in the MAC chain shows
        for (int i = 1; i <= 40; i++) {
            // 64 hex digits make 32 bytes, the file's size; for i = 1 the value is 2^200 + 0x7F,
            // and each i gives different data, so every write changes the file.
            String data = String.format("%064X", java.math.BigInteger.valueOf(i).shiftLeft(200).add(java.math.BigInteger.valueOf(0x7FL * i)));
            assertEquals("write " + i, 0, desfire.writeData(1, 0, data, DesfireInterface.CommsModeType.MAC)[0]);
            byte[] read = desfire.readData(1, 0, 32, DesfireInterface.CommsModeType.MAC);
            assertEquals("read " + i, 0, read[0]);
            // Byte 0 of read is the status, so the data starts at index 1; card.fileData gives
            // what the card itself stored.
            assertEquals(data, NfcCard.hex(java.util.Arrays.copyOfRange(read, 1, read.length)));
            assertEquals(data, card.fileData(0xF12345, 1));
        }
        // a length of 0 reads the whole file
        byte[] whole = desfire.readData(1, 0, 0, DesfireInterface.CommsModeType.MAC);
        assertEquals(0, whole[0]);
        assertEquals(card.fileData(0xF12345, 1), NfcCard.hex(java.util.Arrays.copyOfRange(whole, 1, whole.length)));
        desfire.close();
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        DesfireCard card = new DesfireCard("04112233445567", 2048);
        card.setMasterKey(false, "00112233445566778899AABBCCDDEEFF");
        MifareDesfire desfire = MifareDesfire.get(card.tag());
        desfire.connect();
        desfire.selectApplication(0);
        // The master key was set to another value, so this key must give a nonzero status before
        // the right key succeeds.
        assertNotEquals(0, desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00000000000000000000000000000000")[0]);
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00112233445566778899AABBCCDDEEFF")[0]);
        assertArrayEquals(new byte[]{0}, new byte[]{desfire.formatPicc()[0]});
    }

    /** A key whose ChangeKey frame has a CRC32 with a leading zero byte. */
    static String keyWithSmallCrc(byte keyNo, byte version) {
        // The fixed seed makes the search, and so the key, the same on every run; each try passes
        // with a chance of 1 in 256, and the loop runs until one does.
        java.util.Random random = new java.util.Random(7);
        while (true) {
            byte[] key = new byte[16];
            random.nextBytes(key);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            // keyNo and version must match the changeKey call that uses the key, as both go into
            // the CRC.
            crc.update(new byte[]{(byte) 0xC4, keyNo});
            crc.update(key);
            crc.update(version);
            // A value below 0x01000000 has a top byte of zero: 0x00ABCDEF passes and 0x01000000
            // does not.
            if (crc.getValue() < 0x01000000L) {
                return NfcCard.hex(key);
            }
        }
    }

    /** File data whose CRC32 (with the status byte) ends, as the card sends it, in a zero byte. */
    static String dataWithCrcEndingInZero() {
        java.util.Random random = new java.util.Random(11);
        while (true) {
            byte[] data = new byte[16];
            random.nextBytes(data);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            // update(int) adds one byte, here the zero status byte after the data.
            crc.update(0);
            // java.util.zip.CRC32 reports the complemented register, so a top byte of 0xFF is a
            // register byte of zero; sent least significant byte first, it comes last.
            if ((crc.getValue() >>> 24) == 0xFF) {
                return NfcCard.hex(data);
            }
        }
    }

    @Test
    public void changeKeyThenEncipheredFileWithItsCrcs() throws Exception {
        DesfireCard card = new DesfireCard("04112233445568", 4096);
        MifareDesfire desfire = MifareDesfire.get(card.tag());
        desfire.connect();
        desfire.selectApplication(0);
        desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00000000000000000000000000000000");
        desfire.createApplication(0xF1A2B3, 0, true, true, false, true, 2, false, DesfireInterface.CryptoType.AES, null, null);
        desfire.selectApplication(0xF1A2B3);
        String zero = "00000000000000000000000000000000";
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.AES, 0, zero)[0]);
        // Key number 0 and version 1 match the first and last arguments of the changeKey call
        // below.
        String newKey = keyWithSmallCrc((byte) 0, (byte) 1);
        assertEquals("change the authenticated key", 0, desfire.changeKey(0, "AES", zero, "AES", newKey, 1)[0]);
        // Once key 0 is changed, zero is refused and only newKey authenticates.
        assertNotEquals(0, desfire.authenticate(DesfireInterface.CryptoType.AES, 0, zero)[0]);
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.AES, 0, newKey)[0]);
        assertEquals("change another key", 0, desfire.changeKey(1, "AES", zero, "AES", newKey, 1)[0]);

        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.AES, 0, newKey)[0]);
        assertEquals(0, desfire.createStdDataFile(2, null, DesfireInterface.CommsModeType.ENCRYPTED, 0, 0, 0, 0, 16)[0]);
        String data = dataWithCrcEndingInZero();
        assertEquals(0, desfire.writeData(2, 0, data, DesfireInterface.CommsModeType.ENCRYPTED)[0]);
        // The card holds the plain data, so the enciphered write was decrypted and its CRC
        // accepted; the read then checks the way back.
        assertEquals(data, card.fileData(0xF1A2B3, 2));
        byte[] read = desfire.readData(2, 0, 16, DesfireInterface.CommsModeType.ENCRYPTED);
        assertEquals("read", 0, read[0]);
        assertEquals(data, NfcCard.hex(java.util.Arrays.copyOfRange(read, 1, read.length)));
        desfire.close();
    }
}
