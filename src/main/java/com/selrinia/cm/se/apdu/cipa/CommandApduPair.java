/*
 * Pairs a command to send with the command type its reply answers and a flag saying whether that
 * reply goes into the script output; executeLsScript reads all three.
 */
package com.selrinia.cm.se.apdu.cipa;

import com.selrinia.cm.se.apdu.Apdu;

class CommandApduPair {
    public static final short COMMAND_TYPE_NONE = 0x0000;

    private short mCommandType;
    private Apdu mApdu;
    private boolean mReturnResponse;

    public short getCommandType() {
        return mCommandType;
    }

    public Apdu getApdu() {
        return mApdu;
    }
    public boolean getReturnResponse() { return mReturnResponse; }

    /**
     * Pairs made this way always have their reply returned.
     */
    CommandApduPair(short commandType, Apdu apdu) {
        this(commandType, apdu, true);
    }
    CommandApduPair(short commandType, Apdu apdu, boolean returnResponse) {
        mCommandType = commandType;
        mApdu = apdu;
        mReturnResponse = returnResponse;
    }
}
