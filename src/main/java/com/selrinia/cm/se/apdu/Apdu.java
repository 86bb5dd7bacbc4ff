/*
 * Represents a command APDU as a five-byte header (CLA, INS, P1, P2, Lc) plus an optional body
 * kept as a byte sequence. The body is everything after the header, so the trailing Le byte
 * written by ApduBuilder.makeAPDU sits in the body. getHex and getBytes join header and body back
 * together.
 */
package com.selrinia.cm.se.apdu;

import android.util.Log;

import com.selrinia.cm.utils.ByteSequence;
import com.selrinia.cm.utils.CollectionUtils;
import com.selrinia.cm.utils.HexUtils;

import java.util.List;

public final class Apdu {

    private static final String TAG = "Apdu";

    private byte[] mHeader = new byte[5];
    private ByteSequence mData;

    public Apdu(byte[] data) {
        // Input shorter than five bytes is only logged: the header stays all zero and the body
        // stays null.
        if (data.length >= 5) {
            mHeader[0] = data[0];
            mHeader[1] = data[1];
            mHeader[2] = data[2];
            mHeader[3] = data[3];
            mHeader[4] = data[4];

            if (data.length > 5) {
                String trailingData = HexUtils.bytesToHex(data).substring(2 * 5);
                mData = new ByteSequence(trailingData);
            }
        }
        else {
            Log.e(TAG, "Length must be >= 5");
        }
    }

    public Apdu(String data) {
        this(HexUtils.hexToBytes(data.replaceAll(" ", "")));
    }

    /**
     * The header array is stored, not copied, and its Lc byte is overwritten with the body length
     * modulo 256, so the caller's array changes too. A 300-byte body sets Lc to 0x2C.
     */
    public Apdu(byte[] header, String data) {
        mHeader = header;
        mData = new ByteSequence(data);
        mHeader[4] = (byte) (mData.getLength() & 0xff);
    }

    public Apdu(byte[] header, byte[] data) {
        mHeader = header;
        mData = new ByteSequence(data);
        mHeader[4] = (byte) (mData.getLength() & 0xff);
    }

    public static Apdu fromHex(String hex) {
        return new Apdu(hex);
    }

    public static Apdu fromBytes(byte[] bytes) {
        return new Apdu(bytes);
    }

    /**
     * Replaces the low two CLA bits with the channel. CLA 0x80 with channel 2 gives 0x82; channel
     * 5 keeps only its low bits and gives 0x81.
     */
    public final void setLogicalChannel(int channel) {
        mHeader[0] &= 0xfc;
        mHeader[0] = (byte) (mHeader[0] | (channel & 0x03));
    }

    public final int getCla() {
        return mHeader[0] & 0xff;
    }

    public final int getIns() {
        return mHeader[1] & 0xff;
    }

    public final int getP1() {
        return mHeader[2] & 0xff;
    }

    public final int getP2() {
        return mHeader[3] & 0xff;
    }

    public final int getLc() {
        return mHeader[4] & 0xff;
    }

    public final void setLc(int lc) {
        mHeader[4] = (byte) (lc & 0xff);
    }

    public final byte[] getHeader() {
        return mHeader;
    }

    public final String getDataHex() {
        // A header alone has an empty body, as in getHex.
        return mData == null ? "" : mData.getHex();
    }
    public final byte[] getDataBytes() {
        return HexUtils.hexToBytes(getDataHex());
    }

    public final String getHex() {
        return HexUtils.bytesToHex(mHeader)
                + (mData == null ? "" : mData.getHex());
    }

    /**
     * Round-trips through hex text; with a null body the result is just the five header bytes.
     */
    public final byte[] getBytes() {
        return HexUtils.hexToBytes(getHex());
    }

    public static List<byte[]> toBytesSequence(List<Apdu> apdus) {
        return CollectionUtils.map(apdus, Apdu::getBytes);
    }


    public static List<Apdu> fromBytesSequence(List<byte[]> bytesSequence, List<Apdu> apdus) {
        return CollectionUtils.map(bytesSequence, apdus, Apdu::fromBytes);
    }
}
