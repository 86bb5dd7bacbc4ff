/*
 * Turns a loader-service script of hex lines into the list of commands executeLsScript sends. The
 * list always starts with a select and a store-data command whose replies are not returned. Each
 * later line is handled by its leading bytes: 7F21 certificate lines are split into chunks under
 * 160 bytes, 60 signature lines yield their inner 41 value, and 40 script lines yield their value
 * as a ready APDU. The list is built once in the constructor and handed out by getApduCommands.
 */
package com.selrinia.cm.se.apdu.cipa;

import com.selrinia.cm.se.TLV;
import com.selrinia.cm.se.apdu.Apdu;
import com.selrinia.cm.se.apdu.ISO7816;
import com.selrinia.cm.utils.HexUtils;

import java.util.ArrayList;
import java.util.List;

class LsScriptToApdu {
    private static final String TAG = "LsScriptToApdu";

    private static final byte INS_EXECUTE_LOADER_SERVICE_SCRIPT
            = (byte) 0xA0;
    private static String SELECT_LOADER_APPLET_APDU = "00A404000FA000000396544300000001000B0001";
    private static String STORE_DATA_APDU = "80E20000164F14000102030405060708090A0B0C0D0E0F10111213";
    private static final byte P1_EXECUTE_LOADER_SERVICE_SCRIPT = 0;
    private static final byte P1_EXECUTE_LOADER_SERVICE_SCRIPT_FIRST = 1;
    private static final byte P2_EXECUTE_LOADER_SERVICE_SCRIPT = 0;

    /**
     * Filled in the constructor in script order; getApduCommands returns this same list.
     */
    private List<CommandApduPair> mApduCommands = new ArrayList<>();

    public List<CommandApduPair> getApduCommands() {
        return mApduCommands;
    }

    public LsScriptToApdu(String script) {
        List<byte[]> commands = new ArrayList<>();
        String[] lines = script.split("\\r?\\n");
        for (String line : lines) {
            byte[] bytes = HexUtils.hexToBytes(line);
            commands.add(bytes);
        }

        mApduCommands.add(new CommandApduPair(CommandApduPair.COMMAND_TYPE_NONE,
                new Apdu(SELECT_LOADER_APPLET_APDU), false));
        mApduCommands.add(new CommandApduPair(CommandApduPair.COMMAND_TYPE_NONE,
                new Apdu(STORE_DATA_APDU), false));

        for (byte[] command : commands) {
            // A line shorter than five bytes ends parsing at once, so no later line is converted;
            // lines with an unknown leading byte are skipped instead.
            if (command.length < 5) {
                return;
            }
            if (command[0] == (byte) 0x7F && command[1] == (byte) 0x21) {
                processLSCertificate(command);
            } else if (command[0] == (byte) 0x60) {
                processSignature(command);
            } else if (command[0] == (byte) 0x40) {
                processLSScript(command);
            }
        }
    }

    private void processLSCertificate(byte[] command) {
        List<TLV> tlvs = new ArrayList<>();
        try {
            // Parsing starts after the two-byte 7F21 tag; if a parse fails, the TLVs read so far
            // are kept.
            int offset = 2;
            while (offset < command.length) {
                TLV tlv = TLV.parse(command, offset);
                offset += tlv.getEncodedLength();
                tlvs.add(tlv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<TLV> selectedTlvs = new ArrayList<>();
        // The first chunk starts at 2 to count the 7F21 tag that processSelectedTLVs puts in front
        // of it.
        int tlvsLength = 2;
        boolean first = true;
        for (final TLV tlv : tlvs) {
            // Before adding a TLV that would bring the chunk to 160 bytes or more, the chunk so
            // far is sent; e.g. TLVs of 100, 50 and 30 bytes give a first chunk of 2 + 100 + 50 =
            // 152 bytes and a second of 30.
            if (tlvsLength + tlv.getEncodedLength() >= 160) {
                processSelectedTLVs((short) command[0], selectedTlvs, first, false);
                selectedTlvs = new ArrayList<>();
                tlvsLength = 0;
                first = false;
            }
            selectedTlvs.add(tlv);
            tlvsLength += tlv.getEncodedLength();
        }
        if (!selectedTlvs.isEmpty()) {
            // What remains after the loop goes out as the last chunk; when everything fit in one
            // chunk, it is also the first and carries the tag.
            processSelectedTLVs((short) 0x7F21, selectedTlvs, first, true);
        }
    }

    /**
     * Builds one INS A0 command from a chunk: P1 is 1 on the first chunk and 0 otherwise, and the
     * data is the 7F21 tag on the first chunk followed by each TLV's encoding.
     */
    private void processSelectedTLVs(short commandType, List<TLV> tlvs, boolean first, boolean last) {
        int length = first ? 2 : 0;
        for (TLV tlv : tlvs) {
            length += tlv.getEncodedLength();
        }
        byte[] body = new byte[length + 5];
        body[0] = ISO7816.CLA_PROPRIETARY;
        body[1] = INS_EXECUTE_LOADER_SERVICE_SCRIPT;
        if (first) {
            body[2] = P1_EXECUTE_LOADER_SERVICE_SCRIPT_FIRST;
        } else {
            body[2] = 0;
        }

        body[3] = P2_EXECUTE_LOADER_SERVICE_SCRIPT;
        // Only the low byte of the length is stored, which the chunk limit of under 160 bytes
        // keeps within range.
        body[4] = (byte) (length & 0xff);

        int offset = 5;
        // The first chunk carries the 7F21 certificate tag in front of its TLVs
        if (first) {
            body[5] = (byte) 0x7F;
            body[6] = (byte) 0x21;
            offset = 7;
        }

        for (TLV tlv : tlvs) {
            byte[] encoded = tlv.encode();
            for (int i = 0; i < encoded.length; i++) {
                body[i + offset] = encoded[i];
            }
            offset += encoded.length;
        }
        mApduCommands.add(new CommandApduPair(commandType, new Apdu(body)));
    }

    private void processSignature(byte[] command) {
        try {
            // The line is an outer TLV whose value must start with a one-byte 41 tag; otherwise
            // nothing is added.
            TLV signatureTlv = TLV.parse(command);
            TLV tlv = TLV.parse(signatureTlv.getValue().getBytes());
            if (tlv.getTag().getBytes().length != 1 ||
                    tlv.getTag().getBytes()[0] != (byte) 0x41) {
                return;
            }
            // The 41 value goes out as the data of one command, so it must fit the one-byte length
            // field; longer values are skipped.
            if (tlv.getLength() > 255) {
                return;
            }

            byte[] body = new byte[tlv.getLength() + 5];
            body[0] = ISO7816.CLA_PROPRIETARY;
            body[1] = INS_EXECUTE_LOADER_SERVICE_SCRIPT;
            body[2] = P1_EXECUTE_LOADER_SERVICE_SCRIPT;
            body[3] = P2_EXECUTE_LOADER_SERVICE_SCRIPT;
            body[4] = (byte) (tlv.getLength() & 0xff);
            for (int i = 0; i < tlv.getLength(); i++) {
                body[i + 5] = tlv.getValue().getBytes()[i];
            }
            // The leading byte, 0x60 here, is stored as the command type, so the reply is wrapped
            // with it.
            mApduCommands.add(new CommandApduPair((short) (command[0] & 0xff), new Apdu(body)));
        } catch (Exception e) {
            // A line that cannot be parsed is skipped.
        }
    }

    private void processLSScript(byte[] command) {
        try {
            TLV tlv = TLV.parse(command);
            // The value of the 40 TLV is used as a complete APDU, header included, and sent as
            // given.
            mApduCommands.add(new CommandApduPair((short) (command[0] & 0xff), new Apdu(tlv.getValue().getBytes())));
        } catch (Exception e) {
            // A line that cannot be parsed is skipped.
        }
    }
}
