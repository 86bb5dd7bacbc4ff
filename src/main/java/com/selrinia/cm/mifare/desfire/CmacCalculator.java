/*
 * Computes an 8-byte CMAC with AES (16-byte blocks) or triple-DES (8-byte blocks), and chains
 * successive messages through a saved state block. The constructor picks the cipher, keys the
 * engines and derives the subkeys K1 and K2 once. generateCmac then runs CBC by hand, one block at
 * a time. It stores the last cipher block as the state that seeds the next call, and callers can
 * read or swap that state through getState and setState.
 */
package com.selrinia.cm.mifare.desfire;

import android.util.Log;

import com.selrinia.cm.utils.ByteUtils;
import com.selrinia.cm.utils.HexUtils;

import java.math.BigInteger;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.macs.CBCBlockCipherMac;
import org.spongycastle.crypto.params.KeyParameter;

// --------------------------------------------------------------------------------------------------------------------
// ------ CmacCalculator
//
class CmacCalculator {
  /**
   * XORed into a doubled subkey when the bit shifted out was set; the 16-byte form is used for AES
   * and the 8-byte form for triple-DES.
   */
  private static byte AES_RB[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x87};
  private static byte DES_RB[] = {0, 0, 0, 0, 0, 0, 0, 0x1B};

  private BigInteger rb;
  private String cipherName;
  private int blockSize;
  private CBCBlockCipherMac cmacEngine;
  private byte subkey1[];
  private byte subkey2[];
  private byte key[];
  private byte state[];
  private CBCBlockCipherMac subkeyMac;

  int getBlockSize() {
    return blockSize;
  }

  byte[] getState() {
    return state;
  }

  void setState(byte[] state) {
    this.state = state;
  }

  CmacCalculator(String cipherName, byte key[], byte state[]) {
    this.cipherName = cipherName;
    this.key = key;
    this.state = state;
    this.initialize();
  }

  private void initialize() {
    BlockCipher cipher;

    // Any name containing "AES" selects AES; every other name falls back to DESede.
    if (cipherName.contains("AES")) {
      blockSize = 16;
      cipher = new AESEngine();
      rb = new BigInteger(AES_RB);
    } else {
      blockSize = 8;
      cipher = new DESedeEngine();
      rb = new BigInteger(DES_RB);
    }

    // Keying failures are only logged, so the constructor does not throw exceptions.
    try {
      KeyParameter keyParm = new KeyParameter(this.key);
      cmacEngine = new CBCBlockCipherMac(cipher, blockSize * 8);
      cmacEngine.init(keyParm);

      subkeyMac = new CBCBlockCipherMac(cipher, blockSize * 8);
      subkeyMac.init(keyParm);

      this.generateSubkeys();

    } catch (Exception ex) {
      Log.e("CMac", "Init: Exception: " + ex);
    }
  }

  byte[] cmac(byte[] data) throws DesfireException {
    return (generateCmac(HexUtils.bytesToHex(data, data.length)));
  }

  /**
   * Example for AES with 20 bytes (40 hex chars): the array gets (20+15)/16 = 2 slots, the loop
   * peels off one 32-char block, and the last 8 chars (4 bytes) remain. Empty input gets a single
   * empty block.
   */
  byte[] generateCmac(String requestData) throws DesfireException {
    try {
      String[] dataBlocks = new String[((requestData.length() == 0) ? 1 :
          (((requestData.length() / 2) + (blockSize - 1)) / blockSize))];

      int i = 0;
      while (requestData.length() > (blockSize * 2)) {
        String dataBlock = requestData.substring(0, (blockSize * 2));
        requestData = requestData.substring(blockSize * 2);
        dataBlocks[i++] = dataBlock;
      }
      dataBlocks[i] = requestData;

      byte[] intermediateValue = new byte[blockSize];

      for (i = 0; i < dataBlocks.length; i++) {
        byte[] block = HexUtils.hexToBytes(dataBlocks[i]);

        // Decide if it is the last block (has to be xored with K1 or K2)
        if (i == (dataBlocks.length - 1)) {
          // If the last block is a complete block; an empty one is padded
          if (block.length > 0 && (block.length % blockSize) == 0) {
            block = ByteUtils.xor2(subkey1, block);
          } else {
            // An incomplete or empty last block gets 0x80 and then zeros up to a full block and is
            // XORed with K2, e.g. 4 data bytes + 0x80 + 11 zero bytes.
            String newBlock = dataBlocks[i] + "80";
            while ((newBlock.length() % (blockSize * 2)) != 0) {
              newBlock = newBlock + "00";
            }
            block = HexUtils.hexToBytes(newBlock);
            block = ByteUtils.xor2(subkey2, block);
          }
        }

        // The saved state acts as the IV carried over from the previous call; intermediateValue is
        // still zero at this point.
        if ((i == 0) && (block.length != 0)) {
          // Only xor with the intermediate value if there was some input data
          block = ByteUtils.xor2(block, this.state);
        }
        block = ByteUtils.xor2(intermediateValue, block);

        // Feeding a single block per doFinal yields its plain encryption, which becomes the next
        // chaining value.
        cmacEngine.update(block, 0, block.length);
        cmacEngine.doFinal(intermediateValue, 0);
      }

      state = intermediateValue;

      // Only 8 bytes are returned, even for AES, while state keeps the full block.
      byte[] mac = new byte[8];
      System.arraycopy(state, 0, mac, 0, 8);

      return (mac);
    } catch (Exception ex) {
      Log.e("CMac", "generateCmac: Exception: " + ex);
      throw new DesfireException( DesfireConstants.MAC_MISMATCH_ERROR,"Exception: " + ex);
    }
  }

  // Derives the subkeys K1 and K2 from the encrypted zero block.
  private void generateSubkeys() throws DesfireException {
    try {
      byte L[] = new byte[blockSize];
      byte buffer[] = new byte[blockSize];

      subkeyMac.update(buffer, 0, blockSize);
      subkeyMac.doFinal(L, 0);

      BigInteger Lint = new BigInteger(L);

      // The top bit of L decides whether rb is XORed in after the shift; K2 repeats the same step
      // on K1.
      boolean msbLZero = ((L[0] & 0x80) == 0);

      BigInteger K1int = Lint.shiftLeft(1);
      if (!msbLZero) {
        K1int = K1int.xor(rb);
      }
      subkey1 = ByteUtils.toFixedLength(K1int, blockSize);

      boolean msbK1Zero = ((subkey1[0] & 0x80) == 0);

      BigInteger K2int = new BigInteger(subkey1);
      K2int = K2int.shiftLeft(1);

      if (!msbK1Zero) {
        K2int = K2int.xor(rb);
      }
      subkey2 = ByteUtils.toFixedLength(K2int, blockSize);
    } catch (Exception ex) {
      Log.e("CMac", "cmacSubkeyGeneration: Exception: " + ex);
      throw new DesfireException( DesfireConstants.MAC_MISMATCH_ERROR, "Exception: " + ex.getMessage());
    }
  }
}
