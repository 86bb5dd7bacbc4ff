/*
 * Holds a card's reply to an APDU as a data part plus a two-byte status word, built from a hex
 * string, raw bytes, or a status and a data array. Callers read the status as a short or as hex,
 * read the data, or get the whole reply back with the status after the data, and isValid compares
 * the status with 9000.
 */
package com.selrinia.cm.se.apdu;

import android.util.Log;

import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.utils.ByteSequence;
import com.selrinia.cm.utils.ByteUtils;
import com.selrinia.cm.utils.HexUtils;

import java.util.Arrays;

public final class ApduResponse {
    private final static String TAG = "ApduResponse";
    /**
     * Data before the status word; stays null when the reply is only the two status bytes.
     */
    private ByteSequence mResponse;
    /**
     * Always two bytes, since each constructor that sets it copies or creates exactly two.
     */
    private byte[] mStatus;

    public ApduResponse(String hex) throws ElementException {
        // Spaces are removed first, so "90 00" and "9000" parse the same.
        this(HexUtils.hexToBytes(hex.replaceAll(" ", "")));
    }

    public ApduResponse(byte[] value) throws ElementException {
        if (value.length < 2) {
            Log.e(TAG, "Length must be >= 2");
            throw new ElementException(ISO7816.SW_UNKNOWN, "Length must be >= 2");
        }
        // The last two bytes are the status word; e.g. 6F 01 90 00 gives status 90 00 and data 6F
        // 01.
        mStatus = Arrays.copyOfRange(value, value.length - 2, value.length);
        if (value.length > 2) {
            // Each byte is two hex characters, so cutting the last four characters of the hex
            // drops the two status bytes.
            mResponse = new ByteSequence(HexUtils.bytesToHex(value).substring(0, value.length * 2 - 4));
        }
    }

    public ApduResponse(short status, byte[] responseValue) throws ElementException {
        mStatus = new byte[2];
        // Splits the short high byte first: 0x6A82 becomes 6A then 82.
        mStatus[0] = (byte) ((status >> 8) & 0xff);
        mStatus[1] = (byte) (status & 0xff);
        mResponse = new ByteSequence(responseValue);
    }

    public static ApduResponse fromHex(String hex) throws ElementException {
        return new ApduResponse(hex);
    }

    public static ApduResponse fromBytes(byte[] bytes) throws ElementException {
        return new ApduResponse(bytes);
    }

    public final short getStatus() {
        // Narrowed to short so it compares directly with the ISO7816 status constants, which are
        // shorts too.
        return (short) ByteUtils.parseInt(mStatus, 0, 2);
    }

    public final String getHexStatus() {
        return HexUtils.bytesToHex(mStatus);
    }

    public final String getResponseHex() {
        return mResponse.getHex();
    }

    public final byte[] getResponseBytes() {
        return HexUtils.hexToBytes(getResponseHex());
    }

    public final String getHex() {
        // A reply with no data gives just the four hex characters of the status.
        return (mResponse == null ? "" : mResponse.getHex()) + HexUtils.bytesToHex(mStatus);
    }

    public final byte[] getBytes() {
        return HexUtils.hexToBytes(getHex());
    }

    public final boolean isValid() {
        return getStatus() == ISO7816.SW_NO_ERROR;
    }
}
