/*
 * Checked exception that carries a 16-bit status code next to its message.
 */
package com.selrinia.cm.device;

public class ElementException extends Exception {

    private short mStatus;

    public ElementException(short status, String message) {
        super(message);
        mStatus = status;
    }
    public ElementException(short status) {
        super("");
        mStatus = status;
    }

    public short getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        // A negative status sign-extends when widened to int, so (short)0x9000 prints as ffff9000,
        // while 0x6F90 prints as 6f90.
        return super.toString() + " + mStatus = " + Integer.toHexString(mStatus);
    }
}
