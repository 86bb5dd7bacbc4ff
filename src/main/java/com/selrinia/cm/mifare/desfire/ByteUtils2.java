package com.selrinia.cm.mifare.desfire;

import java.math.BigInteger;

// --------------------------------------------------------------------------------------------------------------------
// ------ ByteUtils2
class ByteUtils2 {
  public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * When too long, keeps the last length bytes, e.g. a sign byte: 0x0080 becomes 0x80. When too
   * short, left-pads with the sign: zeros, or 0xFF for a negative value.
   */
  static byte[] toFixedLength(BigInteger x, int length) {
    byte[] bytes = x.toByteArray();
    if (bytes.length > length) {
      byte[] bytesFixed = new byte[length];
      System.arraycopy(bytes, bytes.length - length, bytesFixed, 0, length);
      return (bytesFixed);
    } else if (bytes.length < length) {
      byte[] bytesFixed = new byte[length];
      java.util.Arrays.fill(bytesFixed, (byte) (x.signum() < 0 ? 0xFF : 0));
      System.arraycopy(bytes, 0, bytesFixed, length - bytes.length, bytes.length);
      return (bytesFixed);
    }
    return (bytes);
  }

  /**
   * The result always has the length of x, whatever the length of y.
   */
  static byte[] xor2(byte[] x, byte[] y) {
    BigInteger X = new BigInteger(x);
    BigInteger Y = new BigInteger(y);
    X = X.xor(Y);

    return (toFixedLength(X, x.length));
  }
}
