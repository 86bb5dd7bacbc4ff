/*
 * Exception that carries a card or transport status byte alongside its message, with the status
 * name resolved through DesfireConstants.statusToString.
 */
package com.selrinia.cm.mifare.desfire;

import com.selrinia.cm.utils.HexUtils;

public class DesfireException extends Exception {
  private byte status;

  byte getStatus() {
    return (status);
  }

  String getStatusName() {
    return (DesfireConstants.statusToString(getStatus()));
  }

  DesfireException(byte status, String detailMessage) {
    super(detailMessage);
    this.status = status;
  }

  /**
   * Prints only the status name and its hex byte; the detail message is left out.
   */
  @Override
  public String toString() {
    return (getStatusName() + "(" + HexUtils.bytesToHex(new byte[]{status}) + ")");
  }
}
