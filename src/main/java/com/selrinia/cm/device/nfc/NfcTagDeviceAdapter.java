/*
 * Adapts passive MIFARE Classic and DESFire NFC tags to the device layer. It reports a Tag's
 * variant and model, accepts devices that have an NFC bearer and a MIFARE config, and opens a
 * PassiveMifareConnection over the Tag passed in the connect bundle. That connection takes MIFARE
 * commands as a JSON batch and parses it with Gson into MifareData. It then opens the tag, runs in
 * order each command matching the tag's family, and closes the tag again. Every outcome comes back
 * as one hex string of UID, optional data and status TLVs built by makeResponse. A failure travels
 * as a MifareException status, so a batch stops at the first failing command and reports that
 * status with no data.
 */
package com.selrinia.cm.device.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.selrinia.cm.annotation.Blocking;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.device.DeviceAdapter;
import com.selrinia.cm.device.DeviceIOException;
import com.selrinia.cm.device.DeviceManager;
import com.selrinia.cm.device.ElementConnection;
import com.selrinia.cm.device.ElementException;
import com.selrinia.cm.gson.GsonHelper;
import com.selrinia.cm.mifare.desfire.DesfireConstants;
import com.selrinia.cm.mifare.desfire.DesfireInterface;
import com.selrinia.cm.mifare.desfire.MifareDesfire;
import com.selrinia.cm.se.TLV;
import com.selrinia.cm.utils.CollectionUtils;
import com.selrinia.cm.utils.DebugHelper;
import com.selrinia.cm.utils.HexUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the Context that each new connection receives for debug logging; the static helpers
 * classify a Tag without needing an instance.
 */
public class NfcTagDeviceAdapter implements DeviceAdapter {

    protected static final String TAG = "PassiveCardAdapter";

    /**
     * Every response from makeResponse starts with a UID TLV under UID_TAG and, when there is
     * data, a DATA_TAG TLV; each is written as the tag, a two-hex-digit byte count and the hex
     * value.
     */
    public static final String UID_TAG = "41";
    public static final String DATA_TAG = "40";
    /**
     * Tag numbers of the nested TLV that authentication returns: 2 and 3 carry a Classic key type
     * and key, 4 and 5 a DESFire crypto type and key data, always wrapped in tag 1.
     */
    private static final int TAG_AUTH_RESP = 1;
    private static final int TAG_AUTH_RESP_KEY_TYPE = 2;
    private static final int TAG_AUTH_RESP_KEY = 3;
    private static final int TAG_AUTH_RESP_CRYPTO_TYPE = 4;
    private static final int TAG_AUTH_RESP_CRYPTO_DATA = 5;
    /**
     * Single key-type byte written under tag 2 through ClassicAuthKeyType: 0 for key A, 1 for key
     * B.
     */
    private static final byte TAG_AUTH_RESP_KEY_TYPE_A = 0;
    private static final byte TAG_AUTH_RESP_KEY_TYPE_B = 1;

    /**
     * Each status code below is four hex digits, two bytes, which is why makeResponse writes a
     * fixed length of 02 after STATUS_TAG; DesfireException statuses keep the same width by
     * prefixing 6F to one status byte.
     */
    public static final String STATUS_TAG = "4E";
    // Status codes:
    public static final String NO_ERROR = "9000";
    public static final String GENERAL_FAILURE = "6F00";
    public static final String AUTHENTICATION_FAILURE = "6F01";
    public static final String AUTHENTICATION_FAILURE_KEY_NOT_RECOGNISED = "6F10";
    public static final String IO_FAILURE = "6F02";
    public static final String IO_FAILURE_CONNECT = "6F13";
    public static final String IO_FAILURE_READ_BLOCK = "6F12";
    public static final String IO_FAILURE_WRITE_BLOCK = "6F11";
    public static final String READ_SECTOR_FAILURE = "6F0A";
    public static final String TAG_LEFT_FIELD_FAILURE = "6F0B";
    public static final String WRITE_CHECK_FAILURE = "6F03";
    public static final String CLASSIC_SECTOR_UNUSABLE = "6F04";
    public static final String UNSUPPORTED_CARD_TECHNOLOGY = "6F80";

    /**
     * Keys tried in this order by classicAuthenticateV1Default when a V1 authenticate request
     * fails with its own key; each is twelve hex digits, six bytes.
     */
    @Deprecated
    private static final String[] DEFAULT_CLASSIC_AUTHENTICATION_KEYS = {
            "FFFFFFFFFFFF",
            "A0A1A2A3A4A5",
            "B0B1B2B3B4B5"
    };

    public NfcTagDeviceAdapter(Context context) {
        mContext = context;
    }

    public static final String NFC_TAG_EXTRA = "tag";

    private final Context mContext;

    /**
     * Returns the size that MifareDesfire reports, or 0 when the tag is not DESFire, so 0 also
     * means not applicable.
     */
    public static int getDesfireSize(Tag tag) {
        MifareDesfire mifareDesfire = MifareDesfire.get(tag);
        if (mifareDesfire != null) {
            return mifareDesfire.getSize();
        }
        return 0;
    }

    /**
     * The Tag must be in the bundle under NFC_TAG_EXTRA; a missing one fails with
     * DeviceIOException, and any other Parcelable type would fail the cast. The radio session on
     * the returned connection is opened only while a MIFARE command batch runs.
     */
    @Override
    public ElementConnection connectElement(Device device, Bundle data) throws InterruptedException, DeviceIOException {
        final String elementId = device.getElementId();
        final Parcelable parcelable = data.getParcelable(NFC_TAG_EXTRA);
        if (parcelable == null) {
            throw new DeviceIOException("Passive Card tag not found");
        }
        PassiveMifareConnection connection = new PassiveMifareConnection(mContext, elementId, (Tag) parcelable);
        connection.connect();
        return connection;
    }

    /**
     * Requires both an NFC bearer and an element config with MIFARE tech, tested through
     * CollectionUtils.some over the spec's element configs.
     */
    @Override
    public @Blocking boolean supportsDevice(Device device) {
        return device.getBearer(Device.Bearer.Type.NFC) != null &&
                CollectionUtils.some(device.getSpec().elementInfo.getConfigs(), config -> config.tech.equals(CardSpec.Config.Tech.MIFARE));
    }

    /**
     * DESFire is checked before Classic, so a tag answering to both is reported as DESFIRE_EV1; a
     * tag matching neither gives null.
     */
    public static CardSpec.Config.Mifare.Variant getTagVariant(Tag tag) {
        if (MifareDesfire.get(tag) != null) {
            return CardSpec.Config.Mifare.Variant.DESFIRE_EV1;
        } else if (MifareClassic.get(tag) != null) {
            return CardSpec.Config.Mifare.Variant.CLASSIC;
        }
        return null;
    }

    /**
     * Only exact sizes map to a model: Classic 1K or 4K, DESFire 2K, 4K or 8K, and any other size
     * gives null. A tag that MifareClassic accepts is never tested for DESFire, even when its size
     * matches no Classic model.
     */
    public static String getDeviceModelFromTag(Tag tag) {
        MifareClassic mifareClassic = MifareClassic.get(tag);
        if (mifareClassic != null) {
            int size = mifareClassic.getSize();
            if (size == MifareClassic.SIZE_1K) {
                return DeviceManager.MODEL_PASSIVE_CLASSIC_1K;
            }
            else if (size == MifareClassic.SIZE_4K) {
                return DeviceManager.MODEL_PASSIVE_CLASSIC_4K;
            }
        }
        else {
            MifareDesfire mifareDesfire = MifareDesfire.get(tag);
            if (mifareDesfire != null) {
                int size = mifareDesfire.getSize();
                if (size == MifareDesfire.SIZE_2K) {
                    return DeviceManager.MODEL_PASSIVE_DESFIRE_EV1_2K;
                }
                else if (size == MifareDesfire.SIZE_4K) {
                    return DeviceManager.MODEL_PASSIVE_DESFIRE_EV1_4K;
                }
                else if (size == MifareDesfire.SIZE_8K) {
                    return DeviceManager.MODEL_PASSIVE_DESFIRE_EV1_8K;
                }
            }
        }
        return null;
    }

    /**
     * One connection per Tag; it fixes at construction whether the tag is Classic or DESFire and
     * routes each command batch to that family's helpers.
     */
    static class PassiveMifareConnection extends ElementConnection {

        private static final String TAG = "PassiveMifareConnection";

        private Context mContext;
        /**
         * Exactly one of mClassicTag and mDesfireTag is non-null after construction. Classic
         * helpers use mClassicTag and DESFire helpers use mDesfireTag directly, and the family
         * skip rule in executeMifareCommand keeps each helper on its own tag.
         */
        private MifareClassic mClassicTag;
        private MifareDesfire mDesfireTag;
        /**
         * Hex of the tag ID, fixed at construction and echoed as the UID TLV in every response,
         * failures included.
         */
        private String mUid;

        /**
         * Carries the status string that executeMifareCommand puts into the response in place of
         * NO_ERROR; throwing it aborts the rest of the batch.
         */
        static class MifareException extends Exception {
            private String mStatus;

            public String getStatus() {
                return mStatus;
            }

            public MifareException(String status) {
                mStatus = status;
            }
        }

        /**
         * Turns a raw DESFire status byte into a four-digit status by prefixing 6F, so a byte 0x40
         * becomes 6F40 and fits the fixed two-byte status field.
         */
        static class DesfireException extends MifareException {
            public DesfireException(byte status) {
                super("6F" + HexUtils.bytesToHex(new byte[] {status}, 1));
            }
        }

        /**
         * Classic is preferred: DESFire is looked up only when MifareClassic.get returns null, and
         * a tag that is neither fails here before the connection is returned to anyone.
         */
        PassiveMifareConnection(Context context, String elementId, Tag tag) throws DeviceIOException {
            super(elementId);
            this.mContext = context;
            mUid = HexUtils.bytesToHex(tag.getId());
            Log.d(TAG, "tag uid is " + mUid);

            mClassicTag = MifareClassic.get(tag);
            if (mClassicTag == null) {
                mDesfireTag = MifareDesfire.get(tag);
            }
            if ((mClassicTag == null) && (mDesfireTag == null)) {
                throw new DeviceIOException("Card should be MIFARE Classic or DESFIRE", new Throwable());
            }
        }

        public void connect() throws DeviceIOException {

        }

        /**
         * Opens whichever technology the constructor found; an IOException is logged and rethrown
         * as DeviceIOException, which executeMifareCommand reports as IO_FAILURE_CONNECT.
         */
        private void mifareConnect() throws DeviceIOException {
            try {
                if (mClassicTag != null) {
                    mClassicTag.connect();
                } else if (mDesfireTag != null) {
                    mDesfireTag.connect();
                }
            }
            catch (IOException e) {
                Log.e(TAG, "connect fails with " + e);
                throw new DeviceIOException("Problem connecting to card", e);
            }
        }

        @Override
        public void disconnect() {

        }

        /**
         * Close failures are only logged, so they cannot replace the response already built when
         * this runs from a finally block.
         */
        public void mifareDisconnect() {
            try {
                if (mClassicTag != null) {
                    mClassicTag.close();
                } else if (mDesfireTag != null) {
                    mDesfireTag.close();
                }
            }
            catch (IOException e) {
                Log.d(TAG, "Problem disconnecting from card: " + e);
            }
        }

        /**
         * Closes and reopens the tag in the middle of a batch. DeviceIOException from
         * mifareConnect is an IOException, as this catch clause requires, so a failed reopen is
         * reported as IO_FAILURE rather than IO_FAILURE_CONNECT.
         */
        private void mifareReconnect() throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            try {
                mifareDisconnect();
                mifareConnect();
            }
            catch (IOException e) {
                Log.e(TAG, "IOException in mifareReconnect: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(IO_FAILURE);
            }
        }

        /**
         * Builds the UID TLV, the optional data TLV and the status TLV as one hex string, each
         * length being the hex length halved. For a UID of 04A224B2, no data and NO_ERROR, the
         * result is 410404A224B24E029000. The two-digit length holds counts up to 255 bytes.
         */
        private String makeResponse(String status, String responseData) {
            String response = UID_TAG + String.format("%02X", mUid.length() / 2) + mUid;
            if (responseData != null) {
                response += DATA_TAG + String.format("%02X", responseData.length() / 2) + responseData;
            }
            response += STATUS_TAG + "02" + status;
            return response;
        }

        /**
         * Only the MIFARE command type is handled here; every other type goes to
         * ElementConnection.runCommand.
         */
        @Override
        public @Blocking String runCommand(CommandSet.Command.Type type, String input) throws InterruptedException, DeviceIOException, ElementException {
            switch (type) {
                case MIFARE:
                    return executeMifareCommand(input);
                default:
                    return super.runCommand(type, input);
            }
        }

        //------------------------
        // Generic
        //------------------------

        public String executeMifareCommand(String command) throws InterruptedException, DeviceIOException, ElementException {
            // The whole batch runs under one tag session. mifareConnect comes first, then the JSON
            // is parsed and the commands run in list order. The finally block closes the tag
            // before the response is returned or an error is mapped to a status.
            DebugHelper.getLogger().log(this.mContext, "NFC", "executeMifareCommand");
            String classicResponseData = null;
            String desfireResponseData = null;
            try {
                // A connect failure happens outside the inner try, so no disconnect is attempted
                // and the batch ends as IO_FAILURE_CONNECT.
                mifareConnect();
                try {
                    // The Command TypeAdapter lets Gson build the concrete Classic or DESFire
                    // command subclasses that the instanceof chain below dispatches on.
                    final Gson gson = GsonHelper.getGsonBuilder()
                            .registerTypeAdapter(MifareData.Command.class, new MifareData.Command.TypeAdapter())
                            .create();
                    MifareData mifareData = gson.fromJson(command, MifareData.class);
                    // A missing cardTechnology fails the batch before any command runs. A null
                    // parse result or a null commands list instead throws a runtime exception,
                    // which is caught below as GENERAL_FAILURE.
                    if (mifareData.cardTechnology == null) {
                        Log.e(TAG, "cardTechnology not recognised");
                        throw new MifareException(UNSUPPORTED_CARD_TECHNOLOGY);
                    }
                    Log.d(TAG, "cardTechnology = " + mifareData.cardTechnology);
                    for (MifareData.Command mifareCommand : mifareData.commands) {
                        // A null entry ends the loop early instead of failing: later commands are
                        // ignored and the response still reports NO_ERROR.
                        if (mifareCommand == null) {
                            break;
                        }
                        Log.d(TAG, "Command set name = " + mifareCommand.getName());
                        // Commands that are neither Classic nor DESFire abort the batch with
                        // UNSUPPORTED_CARD_TECHNOLOGY.
                        if (   !(mifareCommand instanceof MifareData.Command.Classic)
                                && !(mifareCommand instanceof MifareData.Command.Desfire)) {
                            throw new MifareException(UNSUPPORTED_CARD_TECHNOLOGY);
                        }
                        // Commands for the other family are skipped silently, so one batch can
                        // carry both Classic and DESFire steps and only those matching the
                        // connected tag run.
                        if (   (   (mifareCommand instanceof MifareData.Command.Desfire)
                                && mClassicTag != null)
                                || (   (mifareCommand instanceof MifareData.Command.Classic)
                                && mDesfireTag != null)) {
                            continue;
                        }
                        // A Classic or DESFire command whose subtype is not listed in this chain
                        // falls through and does nothing.
                        if (mifareCommand instanceof MifareData.Command.Classic.WriteSector) {
                            executeWriteSectorCommand((MifareData.Command.Classic.WriteSector) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Classic.ReadBlock) {
                            // Only the last data-returning command counts: each read or
                            // authenticate overwrites the held result, and a V1 Classic
                            // authenticate sets it back to null.
                            classicResponseData = executeReadBlockCommand((MifareData.Command.Classic.ReadBlock) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Classic.Authenticate) {
                            classicResponseData = executeClassicAuthenticateCommand((MifareData.Command.Classic.Authenticate) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.CreateApplication) {
                            executeCreateApplicationCommand((MifareData.Command.Desfire.CreateApplication) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.DeleteApplication) {
                            executeDeleteApplicationCommand((MifareData.Command.Desfire.DeleteApplication) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.CreateStdFile) {
                            executeCreateStdFileCommand((MifareData.Command.Desfire.CreateStdFile) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.WriteData) {
                            executeWriteDataCommand((MifareData.Command.Desfire.WriteData) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.ReadData) {
                            desfireResponseData = executeReadDataCommand((MifareData.Command.Desfire.ReadData) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.Authenticate) {
                            desfireResponseData = executeAuthenticateCommand((MifareData.Command.Desfire.Authenticate) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.FormatPicc) {
                            executeFormatPiccCommand((MifareData.Command.Desfire.FormatPicc) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.ChangeKey) {
                            executeChangeKeyCommand((MifareData.Command.Desfire.ChangeKey) mifareCommand);
                        } else if (mifareCommand instanceof MifareData.Command.Desfire.SelectApplication) {
                            executeSelectApplicationCommand((MifareData.Command.Desfire.SelectApplication) mifareCommand);
                        }
                    }
                    // The response data follows the tag family, so only the variable filled by
                    // that family's commands is ever sent.
                    if (mClassicTag != null) {
                        return makeResponse(NO_ERROR, classicResponseData);
                    }
                    else {
                        return makeResponse(NO_ERROR, desfireResponseData);
                    }
                }
                finally {
                    // Runs on success and on every exception, so the tag is closed before the
                    // catches below build their responses.
                    mifareDisconnect();
                }
            }
            catch (DeviceIOException e) {
                // DeviceIOException reaches this point only from the initial connect; a failed
                // reconnect after FormatPicc is already reported as IO_FAILURE.
                DebugHelper.getLogger().logException(this.mContext, "NFC", "executeMifareCommand", e);
                return makeResponse(IO_FAILURE_CONNECT, null);
            }
            catch (MifareException me) {
                // Any status raised by a helper, DESFire 6F statuses included, is returned with
                // the UID but no data.
                DebugHelper.getLogger().logException(this.mContext, "NFC", "executeMifareCommand", me);
                return makeResponse(me.getStatus(), null);
            }
            catch (Exception e) {
                // Everything else becomes GENERAL_FAILURE, including malformed JSON, a null field
                // and an InterruptedException.
                DebugHelper.getLogger().logException(this.mContext, "NFC", "executeMifareCommand", e);
                Log.e(TAG, "Exception caught: " + e);
                return makeResponse(GENERAL_FAILURE, null);
            }
        }

        /**
         * When both key lists are present, the list-based flow runs and returns the TLV of the
         * working key. Otherwise the V1 flow tries the single key and falls back to the default
         * keys only on AUTHENTICATION_FAILURE. Any other status, such as an unrecognised key
         * letter or a lost tag, is rethrown.
         */
        public String executeClassicAuthenticateCommand(MifareData.Command.Classic.Authenticate command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException, InterruptedException {
            if (   (command.keysA != null)
                    && (command.keysB != null)) {
                return classicAuthenticateCommand(command);
            }
            else {
                try {
                    classicAuthenticateV1Command(command);
                } catch (NfcTagDeviceAdapter.PassiveMifareConnection.MifareException e) {
                    // The comparison is by reference, which matches because
                    // classicAuthenticateV1Command throws with this same constant.
                    if (e.getStatus() == NfcTagDeviceAdapter.AUTHENTICATION_FAILURE) {
                        classicAuthenticateV1Default(command);
                    }
                    else
                        throw e;
                }
                return null;    // V1 command doesn't return any data
            }
        }

        /**
         * Reads the sector trailer, which needs the sector authenticated first, and decides from
         * its access bits whether keyType may rewrite it. Bits 0,0,1 accept only key A, and 0,1,1
         * only key B. Any other combination throws CLASSIC_SECTOR_UNUSABLE, which ends
         * authentication for the sector without trying key B.
         */
        private boolean canClassicTrailerBeChanged(int sector, ClassicAuthKeyType keyType) throws IOException, NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            int numBlocks = mClassicTag.getBlockCountInSector(sector);
            int firstBlock = mClassicTag.sectorToBlock(sector);
            // The trailer is the last block of the sector. Sector 5 of a 1K card starts at block
            // 20 with 4 blocks, so its trailer is 23. Sector 32 of a 4K card starts at 128 with 16
            // blocks, so its trailer is 143.
            int trailerBlock = firstBlock + numBlocks - 1;
            byte[] response = mClassicTag.readBlock(trailerBlock);
            if (response == null) {
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(READ_SECTOR_FAILURE);
            }
            // Bytes 7 and 8 are read below, so a block shorter than 16 bytes is rejected as a read
            // failure.
            if (response.length < 16) {
                Log.d(TAG, "canClassicTrailerBeChanged response.length = " + response.length);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(READ_SECTOR_FAILURE);
            }
            // Access condition bits C1, C2, C3 of the sector trailer
            int C1 = ((response[7] & 0x80) != 0) ? 1 : 0;
            int C2 = ((response[8] & 0x08) != 0) ? 1 : 0;
            int C3 = ((response[8] & 0x80) != 0) ? 1 : 0;

            // Example: trailer bytes 7 and 8 of 07 and 80 give C1 = 0, C2 = 0 (bit 3 of 0x80 is
            // clear) and C3 = 1, so only key A is accepted.
            if (   (C1 == 0)
                    && (C2 == 0)
                    && (C3 != 0)) {
                if (keyType == ClassicAuthKeyType.A_KEY) {
                    return true;
                }
            } else if (   (C1 == 0)
                    && (C2 != 0)
                    && (C3 != 0)) {
                if (keyType == ClassicAuthKeyType.B_KEY) {
                    return true;
                }
            } else {
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(CLASSIC_SECTOR_UNUSABLE);
            }
            return false;
        }

        /**
         * The result is the hex of TLV tag 1 wrapping tag 2, holding the key-type byte, and tag 3,
         * holding the key bytes.
         */
        private String buildAuthenticateResponse(ClassicAuthKeyType keyType, String key) {
            List<TLV> values = new ArrayList<>();
            values.add(TLV.build(TAG_AUTH_RESP_KEY_TYPE, keyType.getArrayValue()));
            values.add(TLV.build(TAG_AUTH_RESP_KEY, HexUtils.hexToBytes(key)));
            TLV tlv = TLV.concat(TAG_AUTH_RESP, values);
            return HexUtils.bytesToHex(tlv.encode());
        }

        /**
         * The hex key is converted to bytes on each attempt; the returned boolean is the
         * MifareClassic authentication result.
         */
        private boolean authenticateSector(int sector, String key, ClassicAuthKeyType keyType) throws IOException {
            if (keyType == ClassicAuthKeyType.A_KEY) {
                return mClassicTag.authenticateSectorWithKeyA(sector, HexUtils.hexToBytes(key));
            }
            else {
                return mClassicTag.authenticateSectorWithKeyB(sector, HexUtils.hexToBytes(key));
            }
        }

        /**
         * Tries the chosen list in order, and the first key that authenticates decides. If the
         * trailer is writable with that key, its TLV is returned; otherwise the loop stops and the
         * rest of the list is never tried. Null means no key of this type is usable.
         */
        private String classicAuthenticateWithType(MifareData.Command.Classic.Authenticate command, ClassicAuthKeyType keyType) throws IOException, NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            for (String key : (keyType == ClassicAuthKeyType.A_KEY) ? command.keysA : command.keysB) {
                if (authenticateSector(command.sector, key, keyType)) {
                    if (canClassicTrailerBeChanged(command.sector, keyType)) {
                        return buildAuthenticateResponse(keyType, key);
                    }
                    else {
                        break;
                    }
                }
            }
            return null;
        }

        /**
         * Key A is tried first, and key B only when A yields nothing; both failing gives
         * AUTHENTICATION_FAILURE. TagLostException is caught before IOException because it is a
         * subclass, so a tag leaving the field gets its own status.
         */
        private String classicAuthenticateCommand(MifareData.Command.Classic.Authenticate command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            try {
                Log.d(TAG, "Sector: " + command.sector);
                String result = classicAuthenticateWithType(command, ClassicAuthKeyType.A_KEY);
                if (result == null) {
                    result = classicAuthenticateWithType(command, ClassicAuthKeyType.B_KEY);
                }
                if (result == null) {
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(AUTHENTICATION_FAILURE);
                }
                return result;
            }
            catch (TagLostException e) {
                Log.e(TAG, "TagLostException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(TAG_LEFT_FIELD_FAILURE);
            }
            catch (IOException e) {
                Log.e(TAG, "IOException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(IO_FAILURE);
            }
        }

        /**
         * Retries the V1 command with each default key, keeping the requested sector and key
         * letter. The first success returns, a status other than AUTHENTICATION_FAILURE stops at
         * once, and running out of keys gives AUTHENTICATION_FAILURE.
         */
        @Deprecated
        private void classicAuthenticateV1Default(MifareData.Command.Classic.Authenticate command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            for (String keyData : NfcTagDeviceAdapter.DEFAULT_CLASSIC_AUTHENTICATION_KEYS) {
                try {
                    MifareData.Command.Classic.Authenticate newCommand = new MifareData.Command.Classic.Authenticate(command.sector, command.key, keyData);
                    classicAuthenticateV1Command(newCommand);
                    return;
                } catch (NfcTagDeviceAdapter.PassiveMifareConnection.MifareException e) {
                    // Reference comparison, as in executeClassicAuthenticateCommand: only failures
                    // built from the constant move on to the next key.
                    if (e.getStatus() != NfcTagDeviceAdapter.AUTHENTICATION_FAILURE) {
                        throw e;
                    }
                }
            }
            throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(NfcTagDeviceAdapter.AUTHENTICATION_FAILURE);
        }

        /**
         * The key letter is matched case-insensitively. Any other letter, or null, gives
         * AUTHENTICATION_FAILURE_KEY_NOT_RECOGNISED before the tag is touched, while a rejected
         * key gives AUTHENTICATION_FAILURE.
         */
        @Deprecated
        private void classicAuthenticateV1Command(MifareData.Command.Classic.Authenticate command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            try {
                Log.d(TAG, "Sector: " + command.sector);
                boolean success;
                if ("A".equalsIgnoreCase(command.key)) {
                    success = mClassicTag.authenticateSectorWithKeyA(command.sector, HexUtils.hexToBytes(command.keyData));
                } else if ("B".equalsIgnoreCase(command.key)) {
                    success = mClassicTag.authenticateSectorWithKeyB(command.sector, HexUtils.hexToBytes(command.keyData));
                } else {
                    Log.e(TAG, "Key not recognised: " + command.key);
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(AUTHENTICATION_FAILURE_KEY_NOT_RECOGNISED);
                }
                if (!success) {
                    Log.e(TAG, "Sector: " + command.sector + " does not have the correct key for Key " + command.key);
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(AUTHENTICATION_FAILURE);
                }
            }
            catch (TagLostException e) {
                Log.e(TAG, "TagLostException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(TAG_LEFT_FIELD_FAILURE);
            }
            catch (IOException e) {
                Log.e(TAG, "IOException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(IO_FAILURE);
            }
        }

        /**
         * Writes the listed data blocks first, then the trailer. Block numbers are offsets inside
         * the sector, added to its first block, so block 1 of sector 5 on a 1K card is block 21. A
         * null blocks list skips the data writes.
         */
        public void executeWriteSectorCommand(MifareData.Command.Classic.WriteSector command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            try {
                Log.d(TAG, "Sector: " + command.sector);
                if (command.blocks != null) {
                    for (MifareData.Command.Classic.WriteSector.Block block : command.blocks) {
                        int actualBlock = mClassicTag.sectorToBlock(command.sector) + block.block;
                        Log.d(TAG, "Writing actual block: " + actualBlock + ", data = " + block.data);
                        mClassicTag.writeBlock(actualBlock, HexUtils.hexToBytes(block.data));
                    }
                }
                // The trailer is written only when key A, access rights and key B together make 32
                // hex digits, the 16 bytes of a block (for example 12 + 8 + 12). Any other length
                // is logged and skipped without failing the command.
                String trailerData = command.blockTrailer.keyA + command.blockTrailer.accessRights + command.blockTrailer.keyB;
                if (trailerData.length() != 32) {
                    Log.e(TAG, "Trailer string ignored (length " + trailerData.length() + ")");
                } else {
                    // numBlocks is the trailer's offset, one less than the block count, so a
                    // 4-block sector writes its trailer at first block + 3.
                    int numBlocks = mClassicTag.getBlockCountInSector(command.sector) - 1;
                    Log.d(TAG, "numBlocks = " + (numBlocks + 1));
                    int trailerBlock = mClassicTag.sectorToBlock(command.sector) + numBlocks;
                    mClassicTag.writeBlock(trailerBlock, HexUtils.hexToBytes(trailerData));
                }
            }
            catch (TagLostException e) {
                Log.e(TAG, "TagLostException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(TAG_LEFT_FIELD_FAILURE);
            }
            catch (IOException e) {
                Log.e(TAG, "IOException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(IO_FAILURE_WRITE_BLOCK);
            }
        }

        /**
         * Reads one block, addressed as an offset within the sector as in the write, and returns
         * it as hex. Null data gives READ_SECTOR_FAILURE, and other I/O errors give
         * IO_FAILURE_READ_BLOCK.
         */
        public String executeReadBlockCommand(MifareData.Command.Classic.ReadBlock command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            try {
                Log.d(TAG, "Sector: " + command.sector + ", block: " + command.block);
                int actualBlock = mClassicTag.sectorToBlock(command.sector) + command.block;
                byte[] response = mClassicTag.readBlock(actualBlock);
                if (response == null) {
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(READ_SECTOR_FAILURE);
                }
                else {
                    return HexUtils.bytesToHex(response);
                }
            }
            catch (TagLostException e) {
                Log.e(TAG, "TagLostException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(TAG_LEFT_FIELD_FAILURE);
            }
            catch (IOException e) {
                Log.e(TAG, "IOException: " + e);
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.MifareException(IO_FAILURE_READ_BLOCK);
            }
        }

        //------------------------
        // Desfire
        //------------------------

        public void executeSelectApplicationCommand(MifareData.Command.Desfire.SelectApplication command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            // The first response byte is the DESFire status and 0 means success, the rule every
            // DESFire helper below follows; a non-zero byte becomes a DesfireException status.
            byte[] response = mDesfireTag.selectApplication(command.getAid());
            if (response[0] != 0) {
                Log.e(TAG, "Select AID should return OPERATION_OK, not " + DesfireConstants.statusToString(response[0]));
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
            }
        }

        /**
         * The key's cryptoType goes through CryptoType.getType before the attempt. On success the
         * TLV carries that enum's ordinal, so reordering CryptoType changes the reported byte.
         */
        private String executeAuthenticateCommand(MifareData.Command.Desfire.Authenticate command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            for (MifareData.Command.Desfire.Key key : command.keys) {
                DesfireInterface.CryptoType cryptoType = DesfireInterface.CryptoType.getType(key.cryptoType);
                byte[] response = mDesfireTag.authenticate(cryptoType, command.keyNum, key.data);
                // The first key in the list that authenticates wins; an empty list or no match
                // ends in the status built from AUTHENTICATION_ERROR, reported as "6FAE".
                if (response[0] == 0) {
                    Log.e(TAG, "Authentication succeeded");
                    List<TLV> values = new ArrayList<>();
                    values.add(TLV.build(TAG_AUTH_RESP_CRYPTO_TYPE, new byte[] {(byte) (cryptoType.ordinal() & 0xff)}));
                    values.add(TLV.build(TAG_AUTH_RESP_CRYPTO_DATA, HexUtils.hexToBytes(key.data)));
                    TLV tlv = TLV.concat(TAG_AUTH_RESP, values);
                    return HexUtils.bytesToHex(tlv.encode());
                }
            }
            throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(DesfireConstants.AUTHENTICATION_ERROR);
        }

        /**
         * After a successful format, the tag session is closed and reopened before the next
         * command in the batch runs.
         */
        public void executeFormatPiccCommand(MifareData.Command.Desfire.FormatPicc command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response = mDesfireTag.formatPicc();
            if (response[0] != 0) {
                Log.e(TAG, "Format failed");
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
            }
            mifareReconnect();
        }

        /**
         * The old and new key crypto types are passed as given, without the CryptoType.getType
         * mapping used by authentication.
         */
        public void executeChangeKeyCommand(MifareData.Command.Desfire.ChangeKey command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response;
            response = mDesfireTag.changeKey(command.getKeyNum(),
                    command.getOldKey().cryptoType,
                    command.getOldKey().data,
                    command.getNewKey().cryptoType,
                    command.getNewKey().data,
                    command.getNewVersion());
            if (response[0] != 0) {
                Log.e(TAG, "ChangeKey failed");
                throw new DesfireException(response[0]);
            }
        }

        /**
         * Removes the application named by the command's AID; a tolerated missing application
         * still logs its status before the method returns normally.
         */
        public void executeDeleteApplicationCommand(MifareData.Command.Desfire.DeleteApplication command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response = mDesfireTag.deleteApplication(command.getAid());
            if (response[0] != 0) {
                Log.e(TAG, "deleteApplication should return OPERATION_OK, not " + DesfireConstants.statusToString(response[0]));
                // APPLICATION_NOT_FOUND is tolerated only when noErrorIfNotExists is set; every
                // other non-zero status fails the command.
                if (   (response[0] != DesfireConstants.APPLICATION_NOT_FOUND)
                        || !command.getNoErrorIfNotExists()) {
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
                }
            }
        }

        /**
         * Forwards every application setting from the command and maps its crypto type through
         * CryptoType.getType; the rule for an application that already exists is in the check
         * below.
         */
        public void executeCreateApplicationCommand(MifareData.Command.Desfire.CreateApplication command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response = mDesfireTag.createApplication(
                    command.getAid(),
                    command.getChangeKeyAccess(),
                    command.getConfigChangeable(),
                    command.getCreateNeedsAuth(),
                    command.getDirNeedsAuth(),
                    command.getMasterKeyChangeable(),
                    command.getNumKeys(),
                    command.getIsoFileSupported(),
                    DesfireInterface.CryptoType.getType(command.getCryptoType()),
                    command.getFileId(),
                    command.getDfName());
            if (response[0] != 0) {
                Log.e(TAG, "createApplication should return OPERATION_OK, not " + DesfireConstants.statusToString(response[0]));
                // DUPLICATE_ERROR is tolerated only when noErrorIfExists is set.
                if (   (response[0] != DesfireConstants.DUPLICATE_ERROR)
                        || !command.getNoErrorIfExists()) {
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
                }
            }
        }

        /**
         * Matching is exact and case-sensitive: PLAIN and MAC select those modes, and any other
         * string, lowercase plain included, selects ENCRYPTED. A null mode throws and ends as
         * GENERAL_FAILURE.
         */
        private DesfireInterface.CommsModeType getCommsModeType(String commsMode) {
            DesfireInterface.CommsModeType type;
            if (commsMode.equals("PLAIN")) {
                type = DesfireInterface.CommsModeType.PLAIN;
            }
            else if (commsMode.equals("MAC")) {
                type = DesfireInterface.CommsModeType.MAC;
            }
            else {
                type = DesfireInterface.CommsModeType.ENCRYPTED;
            }
            return type;
        }

        /**
         * Creates a standard data file from the command's file number, ID, access rights, length
         * and comms mode.
         */
        public void executeCreateStdFileCommand(MifareData.Command.Desfire.CreateStdFile command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response = mDesfireTag.createStdDataFile(
                    command.getFileNumber(),
                    command.getFileId(),
                    getCommsModeType(command.getCommsMode()),
                    command.getReadAccess(),
                    command.getWriteAccess(),
                    command.getReadWriteAccess(),
                    command.getChangeAccess(),
                    command.getFileLength());
            if (response[0] != 0) {
                Log.e(TAG, "createStdDataFile should return OPERATION_OK, not " + DesfireConstants.statusToString(response[0]));
                // Same rule as application creation: DUPLICATE_ERROR passes only when
                // noErrorIfExists is set.
                if (   (response[0] != DesfireConstants.DUPLICATE_ERROR)
                        || !command.getNoErrorIfExists()) {
                    throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
                }
            }
        }

        /**
         * Writes at the given offset in the file's comms mode; any non-zero status fails, with no
         * tolerated cases.
         */
        public void executeWriteDataCommand(MifareData.Command.Desfire.WriteData command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response = mDesfireTag.writeData(
                    command.getFileNumber(),
                    command.getOffset(),
                    command.getData(),
                    getCommsModeType(command.getCommsMode()));
            if (response[0] != 0) {
                Log.e(TAG, "executeWriteDataCommand should return OPERATION_OK, not " + DesfireConstants.statusToString(response[0]));
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
            }
        }

        /**
         * Reads the requested length from the offset, using the file's comms mode.
         */
        public String executeReadDataCommand(MifareData.Command.Desfire.ReadData command) throws NfcTagDeviceAdapter.PassiveMifareConnection.MifareException {
            byte[] response = mDesfireTag.readData(
                    command.getFileNumber(),
                    command.getOffset(),
                    command.getLength(),
                    getCommsModeType(command.getCommsMode()));
            if (response[0] != 0) {
                Log.e(TAG, "executeReadDataCommand should return OPERATION_OK, not " + DesfireConstants.statusToString(response[0]));
                throw new NfcTagDeviceAdapter.PassiveMifareConnection.DesfireException(response[0]);
            }
            // The whole response, status byte included, is hex-encoded, so the returned data
            // begins with the two-digit success status 00.
            return HexUtils.bytesToHex(response);
        }
    }

    /**
     * Links each Classic key slot to the byte reported under TAG_AUTH_RESP_KEY_TYPE.
     */
    enum ClassicAuthKeyType {
        A_KEY (TAG_AUTH_RESP_KEY_TYPE_A),
        B_KEY(TAG_AUTH_RESP_KEY_TYPE_B);

        private byte mValue;

        ClassicAuthKeyType(byte value) {
            mValue = value;
        }

        /**
         * Returns a new one-byte array on each call, ready for TLV.build.
         */
        public final byte[] getArrayValue() {
            return new byte[] {mValue};
        }
    }
}
