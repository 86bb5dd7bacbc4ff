/*
 * Runs APDU scripts on a secure element through an ApduClient, to which every channel and transmit
 * method delegates. executeApduScript turns each script line into an Apdu and sends them in order
 * on channel 0, between openBaseChannel and closeBaseChannel. It returns the response hex texts,
 * one per line.
 */
package com.selrinia.cm.se.apdu;

import android.util.Log;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.se.ScriptData;
import com.selrinia.cm.se.SeConnection;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ApduConnection extends SeConnection {
    private static final String TAG = "ApduConnection";


    protected final ApduClient mClient;


    @Override
    @Blocking
    public ScriptData executeApduScript(ScriptData data) throws ElementException {
        List<Apdu> apdus = CollectionUtils.map(data.getLines(), x -> new Apdu(x.getBytes()));
        List<ApduResponse> responses = new ArrayList<>();


        // Opened outside the try block, so a failure here throws without calling closeBaseChannel.
        openBaseChannel();

        try {
            for (Apdu apdu : apdus) {
                // Channel 0 clears the low two CLA bits of each script command before it is sent.
                ApduResponse response = transmit(apdu, (byte) 0);
                responses.add(response);
            }
        } catch (ElementException seEx) {
            Log.e(TAG, "executeApduScript SeException " + seEx);
            throw seEx;
        } finally {
            closeBaseChannel();
        }

        StringBuffer stringBuffer = new StringBuffer();
        for (ApduResponse response : responses) {
            stringBuffer.append(response.getHex() + '\n');
        }

        return ScriptData.fromData(stringBuffer.toString());
    }

    @Blocking
    public ApduResponse transmit(Apdu apdu, byte channel) throws ElementException {
        return mClient.transmit(apdu, channel);
    }

    @Blocking
    public byte openLogicalChannel() throws ElementException {
        return mClient.openLogicalChannel();
    }

    @Blocking
    public void closeLogicalChannel(byte channel) throws ElementException {
        mClient.closeLogicalChannel(channel);
    }

    @Blocking
    public void openBaseChannel() throws ElementException {
        mClient.openBaseChannel();
    }

    @Blocking
    public void closeBaseChannel() throws ElementException {
        mClient.closeBaseChannel();
    }



    @Override
    public void disconnect() {
        mClient.disconnect();
    }


    protected ApduConnection(String address, ApduClient client) {
        super(address);
        mClient = client;
    }

}
