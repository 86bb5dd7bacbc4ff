/*
 * Runs two kinds of hex scripts against a secure element through an ApduClient, one command per
 * line, and returns the replies as hex lines. executeCipaScript opens the base channel, selects
 * one applet, wraps each line into an APDU and, while the applet answers with the
 * delegated-command status, sends the command it returned and passes that reply back.
 * executeLsScript gets its commands from LsScriptToApdu, follows 6310 replies in a similar way
 * through ApduBuilder, and may wrap a reply in TLVs naming the command type it answers.
 */
package com.selrinia.cm.se.apdu.cipa;

import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.se.ScriptData;
import com.selrinia.cm.se.TLV;
import com.selrinia.cm.se.apdu.Apdu;
import com.selrinia.cm.se.apdu.ApduBuilder;
import com.selrinia.cm.se.apdu.ApduClient;
import com.selrinia.cm.se.apdu.ApduConnection;
import com.selrinia.cm.se.apdu.ApduResponse;
import com.selrinia.cm.se.apdu.ISO7816;
import com.selrinia.cm.utils.ByteSequence;
import com.selrinia.cm.utils.CollectionUtils;
import com.selrinia.cm.utils.HexUtils;

import java.util.ArrayList;
import java.util.List;

public class CipaConnection extends ApduConnection {
    private static final String TAG = "CipaConnection";

    public static String SELECT_CIPA_APDU = "00 A4 04 00 0A A0 00 00 03 17 F1 0F FE 10 01";

    private static final byte CLA = (byte) 0x00;
    private static final byte P1_ENCRYPTED_COMMAND = (byte) 0x00;
    private static final byte P2_ENCRYPTED_COMMAND = (byte) 0x00;
    private static final byte P1_DELEGATED_RESPONSE = (byte) 0x00;
    private static final byte P2_DELEGATED_RESPONSE = (byte) 0x00;
    private static final byte INS_ENCRYPTED_COMMAND = (byte) 0x66;
    private static final byte INS_DELEGATED_RESPONSE = (byte) 0x67;

    /**
     * Status with which the selected applet hands the host a command to send for it.
     */
    private static final short SW_DELEGATED_COMMAND = (short) 0x63F2;

    /**
     * Tags of the TLV reply makeResponse builds: 61 wraps 43 holding the command type and 44
     * holding the card's full reply.
     */
    public static final byte TAG_COMMAND = (byte) 0x43;
    public static final byte TAG_VC_STATUS = (byte) 0x44;
    public static final byte TAG_STATUS_RESPONSE_DATA = (byte) 0x61;

    public CipaConnection(String address, ApduClient client) {
        super(address, client);
    }

    @Override
    public ScriptData executeCipaScript(ScriptData script) throws ElementException {
        // The channel is closed in the finally block, so it is released whether the script
        // succeeds or throws.
        openBaseChannel();
        try {
            short selectStatus = selectCipa(mClient);
            // Any status other than 9000 stops the script before a single script command is sent.
            if (selectStatus != ISO7816.SW_NO_ERROR) {
                throw new ElementException(ISO7816.SW_APPLET_SELECT_FAILED);
            }

            List<Apdu> apdus = cipaScriptToApdu(script.getData());
            List<ApduResponse> responses = new ArrayList<>();
            for (Apdu apdu : apdus) {
                // Only the reply that finally ends the delegation loop is recorded for this line.
                ApduResponse r = mClient.transmit(apdu, 0);
                // The applet asks us to run a command on its behalf and hand the result back
                while (r.getStatus() == SW_DELEGATED_COMMAND) {
                    // The delegated command is the reply's data part, sent as a complete APDU.
                    Apdu delegated = new Apdu(r.getResponseBytes());
                    ApduResponse delegatedResponse = mClient.transmit(delegated);
                    Apdu delegatedResponseApdu = buildDelegatedResponse(delegatedResponse);
                    r = mClient.transmit(delegatedResponseApdu, 0);
                }
                responses.add(r);
            }
            // Replies are joined with newlines in script order, each as data followed by the
            // status.
            return ScriptData.fromData(CollectionUtils.join(CollectionUtils.map(responses, ApduResponse::getHex), "\n"));
        } finally {
            closeBaseChannel();
        }
    }

    @Override
    public ScriptData executeLsScript(ScriptData script) throws ElementException {
        // The select and store-data commands that LsScriptToApdu puts first are sent too, but
        // being marked not to return they add no output line.
        List<CommandApduPair> apduCommands = new LsScriptToApdu(script.getData()).getApduCommands();
        List<ApduResponse> responses = new ArrayList<>();
        for (CommandApduPair pair : apduCommands) {
            Apdu apdu = pair.getApdu();
            ApduResponse response = mClient.transmit(apdu, 0);
            // While the card answers 6310, its response data is sent as a command, then
            // makeLsSeResponseApdu hands the answer to that command back to the loader.
            while (response.getStatus() == ISO7816.SW_MORE_DATA_AVAILABLE) {
                Apdu getExtraDataApdu = new Apdu(response.getResponseBytes());
                ApduResponse extraData = mClient.transmit(getExtraDataApdu);

                Apdu lsResponseApdu = ApduBuilder.makeLsSeResponseApdu(extraData.getBytes(),
                        true);
                response = mClient.transmit(lsResponseApdu, 0);
            }
            // Type NONE keeps the raw reply; any other type is wrapped by makeResponse.
            if(pair.getReturnResponse()) {
                if (pair.getCommandType() == CommandApduPair.COMMAND_TYPE_NONE) {
                    responses.add(response);
                } else {
                    responses.add(makeResponse(pair.getCommandType(), response));
                }
            }
        }

        StringBuffer buf = new StringBuffer();
        for (ApduResponse response : responses) {
            // Unlike executeCipaScript, every line here, the last included, ends with a newline.
            buf.append(response.getHex()+"\n");
        }
        return ScriptData.fromData(buf.toString());
    }

    private static ApduResponse makeResponse(short commandType, ApduResponse response) throws ElementException {
        List<TLV> vcStatusTlvs = new ArrayList<>();
        // Masking with 0xffff keeps a negative short from sign-extending when widened to int.
        ByteSequence commandTypeByteSequence = new ByteSequence(commandType & 0xffff);
        vcStatusTlvs.add(TLV.build(TAG_COMMAND, commandTypeByteSequence.getBytes()));
        // The whole reply, data plus status word, becomes the value of tag 44.
        vcStatusTlvs.add(TLV.build(TAG_VC_STATUS, response.getBytes()));
        TLV all = TLV.concat(TAG_STATUS_RESPONSE_DATA, vcStatusTlvs);

        // Parsed by the byte-array constructor, so the TLV's last two bytes are read as the status
        // and the rest as data; getHex still returns the TLV bytes unchanged.
        return new ApduResponse(all.encode());
    }

    private static short selectCipa(ApduClient client) throws ElementException {
        Apdu a = new Apdu(SELECT_CIPA_APDU);
        ApduResponse r = client.transmit(a);
        return r.getStatus();
    }

    /**
     * Wraps the whole delegated reply, data plus status, as the data of an INS 67 command; e.g. a
     * reply 01 02 90 00 becomes 00 67 00 00 04 01 02 90 00.
     */
    private static Apdu buildDelegatedResponse(ApduResponse response) {
        byte[] bodyBytes = response.getBytes();
        byte[] apdu = new byte[bodyBytes.length + 5];
        apdu[0] = CLA;
        apdu[1] = INS_DELEGATED_RESPONSE;
        apdu[2] = P1_DELEGATED_RESPONSE;
        apdu[3] = P2_DELEGATED_RESPONSE;
        // Only the low byte of the length is kept, so the body must fit in 255 bytes.
        apdu[4] = (byte) (bodyBytes.length & 0xff);
        System.arraycopy(bodyBytes, 0, apdu, 5, bodyBytes.length);

        return new Apdu(apdu);
    }

    /**
     * Each line's first byte picks the form: 00 means the second byte is an instruction sent alone
     * with zero parameters and no data, and any other value means the rest of the line becomes the
     * data of an INS 66 command. For example 00 CA gives 00 CA 00 00 00, while 01 AA BB gives 00
     * 66 00 00 02 AA BB.
     */
    private static List<Apdu> cipaScriptToApdu(String script) throws ElementException {
        List<byte[]> commands = new ArrayList<>();
        String[] lines = script.split("\\r?\\n");
        for (String line : lines) {
            byte[] bytes = HexUtils.hexToBytes(line);
            commands.add(bytes);
        }

        List<Apdu> apdus = new ArrayList<>();

        for (byte[] command : commands) {
            // A line needs the leading byte plus at least one more byte.
            if (command.length < 2) {
                throw new ElementException(ISO7816.SW_DATA_INVALID, "Script not long enough");
            }
            if (command[0] == 0x0) {
                byte[] apdu = new byte[5];
                apdu[0] = CLA;
                apdu[1] = command[1];
                apdu[2] = 0x00;
                apdu[3] = 0x00;
                apdu[4] = 0x00;
                apdus.add(new Apdu(apdu));
            } else {
                // The leading byte is dropped, so the APDU is the line length minus one plus the
                // five header bytes.
                byte[] apdu = new byte[command.length + 5 - 1];
                apdu[0] = CLA;
                apdu[1] = INS_ENCRYPTED_COMMAND;
                apdu[2] = P1_ENCRYPTED_COMMAND;
                apdu[3] = P2_ENCRYPTED_COMMAND;
                apdu[4] = (byte) ((command.length - 1) & 0xff);
                System.arraycopy(command, 1, apdu, 5, command.length - 1);

                apdus.add(new Apdu(apdu));
            }
        }

        return apdus;
    }
}
