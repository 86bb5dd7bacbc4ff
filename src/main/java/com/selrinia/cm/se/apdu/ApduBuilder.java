/*
 * Static factories for the command APDUs the client sends: select, logical channel open and close,
 * PIN verify, MIFARE and loader service payloads, and GET STATUS / SET STATUS requests. Every
 * factory goes through makeAPDU, which lays out header, body and a trailing Le byte, then parses
 * the buffer back into an Apdu. The constants hold the class, instruction and parameter bytes
 * those factories use.
 */
package com.selrinia.cm.se.apdu;

import com.selrinia.cm.se.TLV;
import com.selrinia.cm.utils.ByteSequence;
import com.selrinia.cm.utils.HexUtils;

import java.util.List;

public abstract class ApduBuilder {

    private static final String TAG = "ApduBuilder";

    public static final String CRS_AID = "A00000015143525300";

    public static final byte CLA = (byte) 0x00;
    public static final byte CLA_PROPRIETARY = (byte) 0x80;
    public static final byte AID_TAG = (byte) 0x4f;

    public static final byte SELECT_INS = (byte) 0xa4;
    public static final byte SELECT_P1 = (byte) 0x04;
    public static final byte SELECT_P2 = (byte) 0x00;

    public static final byte VERIFY_INS = (byte) 0x20;
    public static final byte VERIFY_P1 = (byte) 0x00;
    public static final byte VERIFY_P2 = (byte) 0x01;

    public static final byte MANAGE_CHANNEL_OPEN_INS = (byte) 0x70;
    public static final byte MANAGE_CHANNEL_OPEN_P1 = (byte) 0x00;
    public static final byte MANAGE_CHANNEL_OPEN_P2 = (byte) 0x00;

    public static final byte MANAGE_CHANNEL_CLOSE_INS = (byte) 0x70;
    public static final byte MANAGE_CHANNEL_CLOSE_P1 = (byte) 0x80;

    public static final byte MIFARE_INS = (byte) 0xa0;

    public static final byte M4M_LTSM_PROCESS_COMMAND_INS = (byte) 0xa0;
    public static final byte M4M_LTSM_PROCESS_SE_RESPONSE_INS = (byte) 0xa2;


    public static final byte SET_STATUS_INS = (byte) 0xf0;
    public static final byte SET_STATUS_P1_AVAILABILITY_STATE_OVER_CONTACTLESS_IF = (byte) 0x01;
    public static final byte SET_STATUS_P2_AVAILABILITY_STATE_ACTIVATED = (byte) 0x01;
    public static final byte SET_STATUS_P2_AVAILABILITY_STATE_DEACTIVATED = (byte) 0x00;


    public static final byte GET_STATUS_INS = (byte) 0xf2;


    /**
     * Private, so the class serves only its static factories.
     */
    private ApduBuilder() {}

    public static Apdu makeAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
        int dataLength = 0;
        if (data != null)
            dataLength += data.length;

        // The buffer holds five header bytes, the body, and one extra byte left at 0x00 as Le. The
        // open channel command thus becomes 00 70 00 00 00 00, and Apdu moves that last byte into
        // its body.
        byte[] buffer = new byte[5 + dataLength + 1];
        int offset = 0;

        buffer[offset++] = cla;
        buffer[offset++] = ins;
        buffer[offset++] = p1;
        buffer[offset++] = p2;
        // Lc keeps only the low byte of the body length, so a 256-byte body is sent with Lc 0x00.
        // A null body gives Lc 0x00 and no body bytes.
        buffer[offset++] = (byte) (dataLength & 0xff);
        // the extra last byte of the buffer stays 0x00 (Le)

        for( int i = 0; i < dataLength; i++ )
            buffer[offset+i] = data[i];

        return Apdu.fromBytes(buffer);
    }

    public static Apdu makeSelectAPDU(String aid) {
        return makeAPDU(CLA, SELECT_INS, SELECT_P1, SELECT_P2, HexUtils.hexToBytes(aid));
    }

    public static Apdu makeOpenChannelAPDU() {
        return makeAPDU(CLA, MANAGE_CHANNEL_OPEN_INS, MANAGE_CHANNEL_OPEN_P1, MANAGE_CHANNEL_OPEN_P2, null);
    }

    public static Apdu makeCloseChannelAPDU(byte channel) {
        // The channel goes both into the low CLA bits and into P2: channel 2 gives 02 70 80 02.
        return makeAPDU((byte) (CLA | channel), MANAGE_CHANNEL_CLOSE_INS, MANAGE_CHANNEL_CLOSE_P1, channel, null);
    }

    public static Apdu makeMiFareAPDU(byte[] mifarePayload) {
        return makeAPDU(CLA_PROPRIETARY, MIFARE_INS, (byte) 0x00, (byte) 0x00, mifarePayload);
    }

    public static Apdu makeLsSeResponseApdu(byte[] value, boolean isLastLsScriptCommand) {
        // P1 0x80 marks the last response of a loader service script; earlier ones use 0x00.
        return ApduBuilder.makeAPDU(ApduBuilder.CLA_PROPRIETARY, ApduBuilder.M4M_LTSM_PROCESS_SE_RESPONSE_INS, isLastLsScriptCommand ? (byte) 0x80 : (byte) 0x00, (byte) 0x00, value);
    }

    public static Apdu makeGetStatusAPDU(List<TLV> tlvList) {
        return makeGetStatusAPDU(tlvList, true /*dataRequired*/);
    }

    private static Apdu makeGetStatusAPDU(List<TLV> tlvList, boolean dataRequired) {
        byte tagByte = (byte) 0x40;
        byte getStatusOccurrenceControl = dataRequired ? (byte) 0x00 : (byte) 0x01; // 0x01 for data not required
        // P1 is 0x40, and the body is the encodings of all TLVs joined in order. The public
        // overload always asks for data, with P2 0x00.
        return makeAPDU(CLA_PROPRIETARY, GET_STATUS_INS, tagByte, getStatusOccurrenceControl, TLV.getValue(tlvList).getBytes());
    }

    public static Apdu makeSetStatusApdu(TLV targetLifeCycleTlv, boolean dataRequired) {
        byte p1AvailabilityState = SET_STATUS_P1_AVAILABILITY_STATE_OVER_CONTACTLESS_IF;
        byte p2AvailabilityState = dataRequired ? SET_STATUS_P2_AVAILABILITY_STATE_ACTIVATED : SET_STATUS_P2_AVAILABILITY_STATE_DEACTIVATED;
        return makeAPDU(CLA_PROPRIETARY, SET_STATUS_INS, p1AvailabilityState, p2AvailabilityState, targetLifeCycleTlv.encode());
    }

    public static Apdu makeEnableOverContactlessIfAPDU(String appId, boolean activate) {
        // The body is one TLV with tag 0x4F wrapping the application id. P1 is 0x01, and P2 is
        // 0x01 to activate or 0x00 to deactivate.
        return makeAPDU(CLA_PROPRIETARY, SET_STATUS_INS, SET_STATUS_P1_AVAILABILITY_STATE_OVER_CONTACTLESS_IF, activate ? SET_STATUS_P2_AVAILABILITY_STATE_ACTIVATED : SET_STATUS_P2_AVAILABILITY_STATE_DEACTIVATED,
                TLV.build(AID_TAG, new ByteSequence(appId).getBytes()).encode());
    }

    public static Apdu makeVerifyAPDU(String pin) {
        // String.getBytes uses the platform default charset. The result is cut, or padded with
        // 0xFF, to exactly eight bytes, so "1234" in an ASCII-compatible charset becomes 31 32 33
        // 34 FF FF FF FF.
        byte[] pinBuffer = pin.getBytes();
        byte[] fullPinBuffer = new byte[8];
        for (int i = 0; i < fullPinBuffer.length; i++) {
            if (i < pinBuffer.length) {
                fullPinBuffer[i] = pinBuffer[i];
            } else {
                fullPinBuffer[i] = (byte) 0xff;
            }
        }
        return makeAPDU(CLA, VERIFY_INS, VERIFY_P1, VERIFY_P2, fullPinBuffer);
    }
}
