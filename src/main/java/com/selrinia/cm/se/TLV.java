/*
 * Builds, parses and encodes tag-length-value items as a tag byte sequence followed by an LV,
 * which supplies the length header and value. parse reads a multi-byte tag and hands the remaining
 * bytes to LV.parse. encode writes the tag, then the LV encoding. concat nests the encodings of a
 * list as the value of one outer tag.
 */
package com.selrinia.cm.se;

import com.selrinia.cm.utils.ByteSequence;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class TLV {
    private ByteSequence mTag;
    private LV mLv;

    private TLV(ByteSequence tag, ByteSequence value) {
        mTag = tag;
        mLv = LV.build(value);
    }

    private TLV(byte[] tag, int length, byte[] value) {
        this(new ByteSequence(tag), new ByteSequence(value, length));
    }

    private TLV(byte[] tag, LV lv) {
        mTag = new ByteSequence(tag);
        mLv = lv;
    }


    public static TLV parse(byte[] bytes) {
        return parse(bytes, 0);
    }

    public static TLV parse(byte[] bytes, int offset) {
        // An empty array yields tag 00 with an empty value.
        if (bytes.length == 0)
            return new TLV(new byte[] {0}, 0, bytes);

        int tagByteCount = 1;
        // low 5 bits all set in the first byte: the tag continues on the following bytes
        if ( (bytes[offset] & 0x1f) == 0x1f) {
            tagByteCount++;
            // After a first byte with its low five bits set, a second tag byte is always taken.
            // Then one more byte is added for each included byte whose high bit is set: 9F 70
            // gives a two-byte tag, and BF 81 01 gives a three-byte tag.
            while ( (bytes[offset+tagByteCount-1] & 0x80) == 0x80) // while byte has next bit = 1
                tagByteCount++;
        }


        // we have tag. Now the L
        LV lv;

        byte[] tag = new byte[tagByteCount];
        System.arraycopy(bytes, offset, tag, 0, tagByteCount);
        lv = LV.parse(bytes, offset + tagByteCount);

        return new TLV(tag, lv);
    }

    public static TLV build(ByteSequence tag, ByteSequence value) {
        return new TLV(tag, value);
    }

    public static TLV build(int tag, byte[] value) {
        return build(new ByteSequence(tag), new ByteSequence(value));
    }

    public static TLV concat(int tag, List<TLV> tlvList) {
        return concat(new ByteSequence(tag), tlvList);
    }

    public static TLV concat(ByteSequence tag, List<TLV> tlvList) {
        return TLV.build(tag, getValue(tlvList));
    }

    /**
     * Joins the full encodings of the items in order; an empty list gives an empty value.
     */
    public static ByteSequence getValue(List<TLV> tlvList) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tlvBytes;

        for (TLV tlv : tlvList) {
            tlvBytes = tlv.encode();
            baos.write(tlvBytes, 0, tlvBytes.length);
        }
        return new ByteSequence(baos.toByteArray());
    }


    public ByteSequence getTag() {
        return mTag;
    }

    public int getLength() {
        return mLv.getLength();
    }

    public ByteSequence getValue() {
        return mLv.getValue();
    }

    /**
     * Counts tag bytes plus the LV header and value. For example, a one-byte tag with a 200-byte
     * value takes 1 + 2 + 200 = 203 bytes.
     */
    public int getEncodedLength() {
        return getTag().getBytes().length + mLv.getEncodedLength();
    }


    public byte[] encode() {
        byte[] result = new byte[getEncodedLength()];

        System.arraycopy(getTag().getBytes(), 0, result, 0, getTag().getBytes().length);
        System.arraycopy(mLv.encode(), 0, result, getTag().getBytes().length, mLv.encode().length);

        return result;
    }
}
