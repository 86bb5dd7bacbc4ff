/*
 * Converts between byte arrays and integers. It reads and writes short unsigned fields big-endian,
 * and it XORs two byte arrays through BigInteger, forcing the result back to the first array's
 * length.
 */
package com.selrinia.cm.utils;

import android.util.Log;

import java.math.BigInteger;

public class ByteUtils {
        protected static final String TAG = "ByteUtils";
        
        public static int parseInt(byte[] buf, int offset, int len) {
                int iRes = 0;
                // Checked before clamping, so the bounds test uses the requested length.
                if(buf==null||((len+offset)>buf.length)) throw new IllegalArgumentException("parseInt: buf null or too small");
                // At most three bytes are read, so the result is never negative. For example,
                // {0x01, 0x02} with len 2 gives 1*256+2 = 258.
                if(len>3) { Log.e(TAG, "parseInt length too long: "+len); len = 3; }
                for(int i=0; i<len; i++) iRes = (iRes*256)+(buf[offset+i]&0xff);
                return iRes;
        }
        
        public static int putInt(int value, byte[] buf, int offset, int len) {
                if(buf==null||((len+offset)>buf.length)) throw new IllegalArgumentException("putInt: buf null or too small");
                // Fills from the last byte backwards, so the low byte goes last, and bits above
                // len bytes are dropped. 258 with len 2 writes 0x01 0x02, while with len 1 it
                // writes only 0x02.
                for(int i=len; i>0; i--) {
                        buf[offset+i-1] = (byte)(value & 0xFF);
                        value = value >> 8;
                }
                // Returns the index just past the written field, so fields can be written one
                // after another.
                return offset + len;
        }

        public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        /**
         * When too long, keeps the last length bytes, e.g. a sign byte: 0x0080 becomes 0x80. When too
         * short, left-pads with the sign: zeros, or 0xFF for a negative value.
         */
        public static byte[] toFixedLength(BigInteger x, int length) {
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

        public static byte[] xor2(byte[] x, byte[] y) {
                // Both arrays are read as signed two's-complement numbers. For example, {0x0F} and
                // {0xF0} give 15 xor -16 = -1, which comes back as {0xFF}.
                BigInteger X = new BigInteger(x);
                BigInteger Y = new BigInteger(y);
                X = X.xor(Y);

                // The result takes x's length, so a y longer than x loses its leading bytes.
                return (toFixedLength(X, x.length));
        }
        }
