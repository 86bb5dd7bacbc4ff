/*
 * Sends APDUs to a secure element and manages logical channels on top of a transport that
 * subclasses supply through transmit and the base channel methods. openLogicalChannel sends MANAGE
 * CHANNEL open and returns the single response byte as the new channel number.
 */
package com.selrinia.cm.se.apdu;

import android.content.Context;
import android.util.Log;

import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.se.SeClient;

public abstract class ApduClient extends SeClient {
    private static final String TAG = "ApduClient";

    protected ApduClient(Context context) {
        super(context);
    }

    /**
     * Rewrites the low CLA bits of the given Apdu in place before sending, so the caller's object
     * keeps the new channel.
     */
    public ApduResponse transmit(Apdu apdu, int lc) throws ElementException {
        apdu.setLogicalChannel(lc);
        return transmit(apdu);
    }
    public abstract ApduResponse transmit(Apdu apdu) throws ElementException;

    public byte openLogicalChannel() throws ElementException {
        byte lc;
        ApduResponse response;

        response = transmit(ApduBuilder.makeOpenChannelAPDU());
        // Only a response with exactly one data byte is accepted. Any other size, or isValid
        // returning false, throws APDU_CANT_OPEN_LC.
        if (response.isValid() == true) {
            if (response.getResponseBytes().length == 1) {
                lc = response.getResponseBytes()[0];
            } else {
                Log.e(TAG, "openLogicalChannel: Invalid channel: " + response.getHex());
                throw new ElementException(ApduException.APDU_CANT_OPEN_LC);
            }
        }
        else {
            Log.e(TAG, "openLogicalChannel: Can't open channel: " + response.getHex());
            throw new ElementException(ApduException.APDU_CANT_OPEN_LC);
        }
        return lc;
    }
    public void closeLogicalChannel(byte lc) throws ElementException{
        // The close response is not checked.
        transmit(ApduBuilder.makeCloseChannelAPDU(lc));
    }

    public abstract void openBaseChannel() throws ElementException;
    public abstract void closeBaseChannel();
}
