/*
 * Encodes and decodes length-value items: a length header of one to three bytes, then that many
 * value bytes. parse reads one item at an offset, and parseLVs reads items back to back until the
 * array ends. encode picks the shortest header for the value size through getLengthOfLength, which
 * also feeds getEncodedLength. getValue and concat join the encodings of a list into one value.
 */
package com.selrinia.cm.se;

import com.selrinia.cm.utils.ByteSequence;
import com.selrinia.cm.utils.ByteUtils;
import com.selrinia.cm.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LV {
    /**
     * Header sizes for one value. mLengthOfLength counts every header byte, including a 0x81/0x82
     * prefix. mLengthOfValue counts only the bytes that hold the length number.
     */
    class Lengths {
        int mLengthOfLength;
        int mLengthOfValue;

        public Lengths(int lengthOfLength, int lengthOfValue) {
            mLengthOfLength = lengthOfLength;
            mLengthOfValue = lengthOfValue;
        }
    }

    private ByteSequence mValue;

    private LV(ByteSequence value) {
        mValue = value;
    }

    private LV(int length, byte[] bytes) {
        this(new ByteSequence(bytes, length));
    }


    // parse one LV from the start of a byte array
    public static LV parse(byte[] bytes) {
        return parse(bytes, 0);
    }
    public static List<LV> parseLVs(byte[] data, int offset) {
        List<LV> lvList = new ArrayList<>();
        int totalLength = data.length;
        LV lv;

        // Each step moves past the item by the size of its re-encoding. That equals the bytes read
        // when the input header uses the form encode would write, such as 05 followed by five
        // bytes.
        while (offset < totalLength) {
            lv = parse(data, offset);
            lvList.add(lv);
            offset += lv.encode().length;
        }

        return lvList;
    }

    public static LV parse(byte[] bytes, int offset) {
        // An empty array gives an item with an empty value, without reading a header.
        if (bytes.length == 0) {
            return new LV(0, bytes);
        }
        int length = ByteUtils.parseInt(bytes, offset, 1);
        offset += 1;
        // 0x81 to 0x83 mark a long form, and the low two bits give the number of following length
        // bytes. For example, 81 C8 reads one byte (length 200), and 82 01 2C reads two (length
        // 300). Any other first byte is taken as the length itself.
        if (length >= 0x81 && length <= 0x83) {
            int nbOfLengthBytes = length & 3;
            length = ByteUtils.parseInt(bytes, offset, nbOfLengthBytes);
            offset += nbOfLengthBytes;
        }
        // Here, length = Length of LV value and offset = p on the beginning of Value

        byte[] value = new byte[length];
        System.arraycopy(bytes, offset, value, 0, length);

        return new LV(length, value);
    }


    public static LV build(ByteSequence value) {
        return new LV(value);
    }

    public static LV build(byte[] value) {
        return build(new ByteSequence(value));
    }

    public static LV build(String value) {
        byte[] valueBytes = HexUtils.hexToBytes(value);
        return build(valueBytes);
    }

    public static LV concat(int tag, List<LV> lvList) {
        return concat(lvList);
    }

    // Builds a LV containing all the LVs of a list
    public static LV concat(List<LV> lvList) {
        return build(getValue(lvList));
    }

    public static ByteSequence getValue(List<LV> lvList) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] lvBytes;

        for (LV lv : lvList) {
            lvBytes = lv.encode();
            baos.write(lvBytes, 0, lvBytes.length);
        }
        return new ByteSequence(baos.toByteArray());
    }


    public int getLength() {
        return mValue.getLength();
    }

    public ByteSequence getValue() {
        return mValue;
    }

    public String getHexStringValue() { return HexUtils.bytesToHex(mValue.getBytes()); }

    public String getUtf8StringValue() throws UnsupportedEncodingException {
        return new String(mValue.getBytes(), "UTF-8");
    }

    /**
     * The header depends on the value size. Under 128 it is one length byte; under 256 a prefix
     * plus one byte; under 65536 a prefix plus two bytes. Anything larger throws.
     */
    private Lengths getLengthOfLength() {
        int encodedValueLength = getLength();

        if ( encodedValueLength < 128) {
            return new Lengths(1, 1);
        } else if (encodedValueLength < 256) {
            return new Lengths(2, 1);
        } else if (encodedValueLength < 65536) {
            return new Lengths(3, 2);
        }
        throw new IllegalArgumentException("getEncodedLength: length " + encodedValueLength + " is too large");
    }


    public int getEncodedLength() {
        return getLength() + getLengthOfLength().mLengthOfLength;
    }

    public String encodeToString() {
        return HexUtils.bytesToHex(encode());
    }

    public byte[] encode() {
        Lengths len = getLengthOfLength();
        byte[] result = new byte[getEncodedLength()];
        int offset = 0;

        // Only the long forms get the prefix, 0x80 plus the count of length bytes. A 200-byte
        // value encodes as 81 C8 then the value, 202 bytes in all.
        if (getLength() >= 128) {
            result[offset] = (byte)(0x80 + len.mLengthOfValue);
            offset++;
        }
        offset = ByteUtils.putInt(getLength(), result, offset, len.mLengthOfValue);
        System.arraycopy(getValue().getBytes(), 0, result, offset, getValue().getBytes().length);

        return result;
    }
}
