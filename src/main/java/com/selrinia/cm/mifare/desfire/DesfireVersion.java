/*
 * Reads the card's version data over IsoDep and parses it into hardware and software details
 * (vendor, type, version, storage size, protocol) plus serial number, production batch, week and
 * year. read sends GET_VERSION and then ADDITIONAL_FRAME twice, and checks each reply length (8,
 * 8, 15). It returns null when a length or a frame's leading status byte is wrong, and once
 * connected the tag is closed in a finally block.
 */
package com.selrinia.cm.mifare.desfire;

import android.nfc.tech.IsoDep;

import com.selrinia.cm.utils.HexUtils;

import java.io.IOException;

// --------------------------------------------------------------------------------------------------------------------
// ------ DesfireVersion
//
class DesfireVersion {
  private VersionInfo hardwareVersion;
  private VersionInfo softwareVersion;
  private byte serialNumber[];
  private byte productionBatch[];

  private int productionWeek;
  private int productionYear;

  /**
   * Gives 0 when the hardware size byte was odd; see VersionInfo.
   */
  public int getHardwareSize() {
    return ( hardwareVersion.size);
  }
  static DesfireVersion read(IsoDep tech) throws IOException {
    DesfireVersion desfireVersion = null;

    // connect is outside the try, so a failed connect throws IOException without reaching close.
    tech.connect();
    try {
      byte commandBytes[] = {DesfireConstants.GET_VERSION};
      byte hardwareResult[] = tech.transceive(commandBytes);
      if ( hardwareResult.length != 8) {
        return (null);
      }
      commandBytes[0] = DesfireConstants.ADDITIONAL_FRAME;
      byte softwareResult[] = tech.transceive(commandBytes);
      if ( softwareResult.length != 8) {
        return (null);
      }
      commandBytes[0] = DesfireConstants.ADDITIONAL_FRAME;
      byte productionResult[] = tech.transceive(commandBytes);
      if ( productionResult.length != 15) {
        return (null);
      }

      // A wrong leading status byte becomes a null result, not an exception.
      try {
        desfireVersion = new DesfireVersion( hardwareResult, softwareResult, productionResult);
      } catch (DesfireException desfireException) {
        desfireVersion = null;
      }

    } finally {
      tech.close();
    }

    return ( desfireVersion);
  }

  // --------------------------------------------------------------------------------------------------------------------
  // ------ DesfireVersion.VersionInfo
  //
  class VersionInfo {
    byte vendor;
    byte type;
    byte subtype;

    String mVersion;
    int size = 0;
    byte commsProtocolType;

    /**
     * Expects a frame that starts with ADDITIONAL_FRAME, and otherwise throws with that byte as
     * the status.
     */
    VersionInfo(byte[] status) throws DesfireException {
      int i;
      if (status[0] != DesfireConstants.ADDITIONAL_FRAME) {
        throw new DesfireException( status[0], "ADDITIONAL_FRAME not first byte");
      }
      vendor = status[1];
      type = status[2];
      subtype = status[3];
      mVersion = (status[4] & 0xFF) + "." + (status[5] & 0xFF);
      // An even size byte n gives 2^(n/2): size starts at 2 and doubles n/2-1 times, e.g. 0x18 =
      // 24 gives 4096. An odd byte leaves size at 0, and bytes of 0x80 and up are negative, so the
      // loop is skipped and size stays 2.
      if ((status[6] & 0x01) == 0) {
        size = 2;
        for (i = 1; i < status[6] / 2; i++) {
          size *= 2;
        }
      }
      commsProtocolType = status[7];
    }

    public String toString() {
      return ("Vendor = " + vendor + ", type = " + type + ", subtype = " + subtype +
          ", mVersion = " + mVersion +
          ", size = " + size +
          ", mCommsProtocolType = " + commsProtocolType);
    }
  }

  private DesfireVersion(byte[] hwStatus, byte[] swStatus, byte[] productionInfo) throws DesfireException {
    this.serialNumber = new byte[7];
    this.productionBatch = new byte[4];

    this.hardwareVersion = new VersionInfo(hwStatus);
    this.softwareVersion = new VersionInfo(swStatus);

    int i;
    // The last frame must start with OPERATION_OK; bytes 1-7 are the serial number, bytes 8-11 the
    // batch, and byte 12 is not read.
    if (productionInfo[0] != DesfireConstants.OPERATION_OK) {
      throw new DesfireException( productionInfo[0], "OPERATION_OK not first byte");
    }
    for (i = 1; i <= 7; i++) {
      this.serialNumber[i - 1] = productionInfo[i];
    }
    for (i = 0; i < 4; i++) {
      this.productionBatch[i] = productionInfo[i + 8];
    }
    // Each byte holds two decimal digits with the high nibble as tens, e.g. 0x25 gives 25.
    productionWeek = ((productionInfo[13] >> 4) * 10) + (productionInfo[13] & 0xF);
    productionYear = ((productionInfo[14] >> 4) * 10) + (productionInfo[14] & 0xF);
  }

  public String toString() {
    return ("\n" +
        "Hardware version: " + hardwareVersion + "\n" +
        "Software version: " + softwareVersion + "\n" +
        "serial number = " + HexUtils.bytesToHex(serialNumber) + "\n" +
        "production batch = " + HexUtils.bytesToHex(productionBatch) + "\n" +
        "production week = " + productionWeek + "\n" +
        "production year = " + (productionYear & 0xFF));
  }
}
