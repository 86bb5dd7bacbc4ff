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
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00000000000000000000000000000000")[0]);
        assertEquals(0, desfire.createApplication(0xF12345, 0, true, true, false, true, 1, false,
                DesfireInterface.CryptoType.AES, null, null)[0]);
        assertEquals(0, desfire.selectApplication(0xF12345)[0]);
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.AES, 0, "00000000000000000000000000000000")[0]);
        assertEquals(0, desfire.createStdDataFile(1, null, DesfireInterface.CommsModeType.MAC, 0, 0, 0, 0, 32)[0]);
        // many exchanges, so that a slip in the MAC chain shows
        for (int i = 1; i <= 40; i++) {
            String data = String.format("%064X", java.math.BigInteger.valueOf(i).shiftLeft(200).add(java.math.BigInteger.valueOf(0x7FL * i)));
            assertEquals("write " + i, 0, desfire.writeData(1, 0, data, DesfireInterface.CommsModeType.MAC)[0]);
            byte[] read = desfire.readData(1, 0, 32, DesfireInterface.CommsModeType.MAC);
            assertEquals("read " + i, 0, read[0]);
            assertEquals(data, NfcCard.hex(java.util.Arrays.copyOfRange(read, 1, read.length)));
            assertEquals(data, card.fileData(0xF12345, 1));
        }
        desfire.close();
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        DesfireCard card = new DesfireCard("04112233445567", 2048);
        card.setMasterKey(false, "00112233445566778899AABBCCDDEEFF");
        MifareDesfire desfire = MifareDesfire.get(card.tag());
        desfire.connect();
        desfire.selectApplication(0);
        assertNotEquals(0, desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00000000000000000000000000000000")[0]);
        assertEquals(0, desfire.authenticate(DesfireInterface.CryptoType.TWO_KEY_TDES, 0, "00112233445566778899AABBCCDDEEFF")[0]);
        assertArrayEquals(new byte[]{0}, new byte[]{desfire.formatPicc()[0]});
    }
}
