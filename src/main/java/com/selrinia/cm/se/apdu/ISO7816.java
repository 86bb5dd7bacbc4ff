/*
 * Shared constants for building and reading APDUs: class and instruction bytes, the byte offsets
 * of the command header fields, and the status words compared against replies and carried by
 * ElementException. As interface fields they are implicitly public, static and final, so any class
 * can read them as ISO7816.NAME without implementing the interface.
 */
package com.selrinia.cm.se.apdu;

public interface ISO7816 {
    static final byte INS_EXTERNAL_AUTHENTICATE = (byte)0x82;
    static final byte INS_INIT_UPDATE = (byte)0x50;
    static final byte INS_SELECT = (byte)0xA4;
    static final byte INS_INSTALL_FOR_PERSO = (byte)0xE6;
    static final byte INS_STORE_DATA = (byte)0xE2;
    static final byte CLA = (byte)0x00;
    static final byte CLA_PROPRIETARY = (byte)0x80;
    /**
     * Adds 4 to the proprietary class, giving 0x84, which still fits in one byte.
     */
    static final byte CLA_PROPRIETARY_SECURE = (byte)(CLA_PROPRIETARY + 4);

    /**
     * Header layout of a command: class at 0, instruction at 1, parameters at 2 and 3, data length
     * at 4, and data from 5 on.
     */
    static final int OFFSET_CLA = 0;
    static final int OFFSET_INS = 1;
    static final int OFFSET_P1 = 2;
    static final int OFFSET_P2 = 3;
    static final int OFFSET_LC = 4;
    static final int OFFSET_CDATA = 5;
    /**
     * Status words are kept as shorts, so values of 8000 and up, such as 9000, are negative
     * numbers; comparisons must use short values like those getStatus returns.
     */
    static final short SW_NO_ERROR = (short)0x9000;
    static final short SW_BYTES_REMAINING_00 = (short) 0x6100;
    static final short SW_WARNING_STATE_UNCHANGED = (short) 0x6200;
    static final short SW_MORE_DATA_AVAILABLE = (short) 0x6310;
    static final short SW_WRONG_LENGTH = (short) 0x6700;
    static final short SW_SECURITY_STATUS_NOT_SATISFIED = (short)0x6982;
    static final short SW_FILE_INVALID = (short)0x6983;
    static final short SW_DATA_INVALID = (short)0x6984;
    static final short SW_CONDITIONS_NOT_SATISFIED = (short)0x6985;
    static final short SW_COMMAND_NOT_ALLOWED = (short)0x6986;
    static final short SW_APPLET_SELECT_FAILED = (short)0x6999;
    static final short SW_WRONG_DATA = (short)0x6A80;
    static final short SW_FUNC_NOT_SUPPORTED = (short)0x6A81;
    static final short SW_FILE_NOT_FOUND = (short)0x6A82;
    static final short SW_RECORD_NOT_FOUND = (short)0x6A83;
    static final short SW_FILE_FULL = (short)0x6A84;
    static final short SW_INCORRECT_P1P2 = (short)0x6A86;
    static final short SW_REFERENCED_DATA_NOT_FOUND = (short)0x6A88;
    static final short SW_WRONG_P1P2 = (short)0x6B00;
    static final short SW_CORRECT_LENGTH_00 = (short)0x6C00;
    static final short SW_INS_NOT_SUPPORTED = (short)0x6D00;
    static final short SW_CLA_NOT_SUPPORTED = (short)0x6E00;
    static final short SW_LOGICAL_CHANNEL_NOT_SUPPORTED = (short)0x6881;
    static final short SW_SECURE_MESSAGING_NOT_SUPPORTED = (short)0x6882;
    static final short SW_LAST_COMMAND_EXPECTED = (short)0x6883;
    static final short SW_COMMAND_CHAINING_NOT_SUPPORTED = (short)0x6884;
    /**
     * Used as the status when an error has none of its own, e.g. a reply shorter than two bytes.
     */
    static final short SW_UNKNOWN = (short)0x6F00;
}
