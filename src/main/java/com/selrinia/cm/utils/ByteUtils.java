package com.selrinia.cm.utils;

import android.util.Log;

public class ByteUtils {
        protected static final String TAG = "ByteUtils";
        
        /**
         * Reads an unsigned big-endian value. Example: {0x01, 0x02} gives 258. The bounds check
         * uses the requested len, and a len above 3 is then logged and cut to the first 3 bytes.
         */
        public static int parseInt(byte[] buf, int offset, int len) {
                int iRes = 0;
                if(buf==null||((len+offset)>buf.length)) throw new IllegalArgumentException("parseInt: buf null or too small");
                if(len>3) { Log.e(TAG, "parseInt length too long: "+len); len = 3; }
                for(int i=0; i<len; i++) iRes = (iRes*256)+(buf[offset+i]&0xff);
                return iRes;
        }
        
        /**
         * Writes the low len bytes of value big-endian, dropping higher bytes. Example: 258 with
         * len 2 gives 01 02, and with len 1 gives 02. Returns the offset just after the field.
         */
        public static int putInt(int value, byte[] buf, int offset, int len) {
                if(buf==null||((len+offset)>buf.length)) throw new IllegalArgumentException("putInt: buf null or too small");
                for(int i=len; i>0; i--) {
                        buf[offset+i-1] = (byte)(value & 0xFF);
                        value = value >> 8;
                }
                return offset + len;
        }
        }
