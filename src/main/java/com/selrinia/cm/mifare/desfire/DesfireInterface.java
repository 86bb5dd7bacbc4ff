/*
 * Declares the high-level card operations, each returning a byte array, grouped into card-wide,
 * application-level and file-level commands. It also defines the two enums callers pass to them:
 * CryptoType selects the key cipher and CommsModeType selects how a command's data is protected.
 * CryptoType ties each cipher name string to a key-type byte, and getType maps a name string back
 * to its constant.
 */
package com.selrinia.cm.mifare.desfire;

/**
 * Higher level commands.
 */
public interface DesfireInterface {

    /**
     * Key type modifiers for the master key
     */
    byte MASTER_CHANGE_KEY_AES = (byte) 0x80;
    /**
     * Interface fields are implicitly public static final; each key-type byte and name string here
     * is paired with one CryptoType constant.
     */
    byte MASTER_CHANGE_KEY_3KTDES = (byte) 0x40;
    byte MASTER_CHANGE_KEY_2KTDES = (byte) 0x00;

    /**
     * CryptoType.getType matches these strings exactly and case-sensitively, so "aes" finds
     * nothing.
     */
    String CRYPTO_TYPE_AES = "AES";
    String CRYPTO_TYPE_3KTDES = "3KTDES";
    String CRYPTO_TYPE_2KTDES = "2KTDES";

    /**
     * These commands are common between applications - high level
     */
    byte[] getCardUid();

    byte[] getKeyVersion(int keyNum);

    /**
     * The key is passed as a String and the cipher as a CryptoType, which getType can derive from
     * one of the name strings above.
     */
    byte[] authenticate(CryptoType cryptoType, int keyNumber, String key);

    byte[] changeKey(int keyNumber, String allegedOldKeyValue, String keyValue, String diversification, String mac, int version);

    byte[] getKeySettings();

    byte[] freeMem();

    byte[] selectApplication(int appID);

    byte[] getVersion();

    byte[] formatPicc();

    byte[] getFileIds();

    byte[] getISOFileIds();


    byte[] getFileSettings(int fileID);

    byte[] getApplicationIds();

    byte[] getDfNames();

    byte[] deleteFile(int fileNum);

    /**
     * The value, record and data methods take a CommsModeType, so each call chooses plain, MAC or
     * encrypted transfer.
     */
    byte[] debit(int fileNum, int amount, CommsModeType commsMode);

    byte[] credit(int fileNum, int amount, CommsModeType commsMode);

    byte[] limitedCredit(int fileNum, int amount, CommsModeType commsMode);

    byte[] getValue(int fileNum, CommsModeType commsMode);

    byte[] commitTransaction();

    byte[] clearRecordFile(int fileNum);

    /**
     * Apart from createValueFile, each create method takes its ISO file id as a String next to the
     * numeric id.
     */
    byte[] createApplication(
            int appID,
            int standardFilesKeySettings,
            boolean isKeySettingsChangeable,
            boolean isCreateDeleteKeyAllowed,
            boolean isAppKey0FactoryDefault,
            boolean isFreeDirectoryListAccessNeeded,
            int numAppKeys,
            boolean isISOFileIDSelectionEnabled,
            CryptoType cryptoType,
            String isoFileID,
            String dfName
    );

    byte[] writeRecord(int fileNum, int recordNum, String data, CommsModeType commsMode);

    byte[] readRecords(int fileNum, int recordNum, int numRecords, int startRecordSize, CommsModeType commsMode);

    byte[] readData(int fileNum, int offset, int dataLength, CommsModeType commsMode);

    byte[] writeData(int fileNum, int offset, String data, CommsModeType commsMode);

    byte[] changePICCKeySettings(boolean isConfigCreateDeleteKeyAllowed, boolean isCreateDeleteKeyAllowed, boolean isAppKey0FactoryDefault, boolean isFreeDirectoryListAccessNeeded);

    byte[] setConfigDefaultKey(String defaultAppKey, int defaultAppKeyVersion);

    byte[] setConfigByte(boolean isFormatCardEnabled, boolean is7ByteUIDEnabled);

    byte[] deleteApplication(int appID);

    byte[] changeAppKeySettings(int standardFilesKeySettings, boolean isKeySettingsChangable, boolean isConfigChangeable, boolean isCreateDeleteKeyAllowed, boolean isChangeMasterKeyAllowed);

    byte[] changeFileSettings(int fileNum, CommsModeType commsMode, int readAccess, int writeAccess, int readAndWriteAccess, int changeAccess);

    byte[] createStdDataFile(
            int fileNum, String isoFileID,
            CommsModeType commsMode,
            int readAccess,
            int writeAccess,
            int readAndWriteAccess,
            int changeAccess,
            int fileSize
    );

    byte[] createBackupDataFile(
            int fileNum, String isoFileID,
            CommsModeType commsMode,
            int readAccess,
            int writeAccess,
            int readAndWriteAccess,
            int changeAccess,
            int fileSize);

    byte[] createValueFile(
            int fileNum,
            CommsModeType commsMode,
            int readAccess,
            int writeAccess,
            int readAndWriteAccess,
            int changeAccess,
            int lowerLimit,
            int upperLimit,
            int value,
            boolean isCreateValueFileLimitedCreditEnabled);

    byte[] createLinearRecordFile(
            int fileNum, String strIsoFileID,
            CommsModeType commsMode,
            int readAccess,
            int writeAccess,
            int readAndWriteAccess,
            int changeAccess,
            int recordSize,
            int maxNumRecords
    );

    byte[] createCyclicRecordFile(
            int fileNum, String strIsoFileID,
            CommsModeType commsMode,
            int readAccess,
            int writeAccess,
            int readAndWriteAccess,
            int changeAccess,
            int recordSize,
            int maxNumRecords
    );

    /**
     * Each constant stores the name string and key-type byte defined above. getName differs from
     * Enum.name(): TWO_KEY_TDES.getName() is "2KTDES" while name() is "TWO_KEY_TDES", and getType
     * expects the former.
     */
    enum CryptoType {
        TWO_KEY_TDES(CRYPTO_TYPE_2KTDES, MASTER_CHANGE_KEY_2KTDES),
        THREE_KEY_TDES(CRYPTO_TYPE_3KTDES, MASTER_CHANGE_KEY_3KTDES),
        AES(CRYPTO_TYPE_AES, MASTER_CHANGE_KEY_AES);
        private String name;
        private byte modifier;

        CryptoType(String name, byte modifier) {
            this.name = name;
            this.modifier = modifier;
        }

        public final String getName() {
            return (name);
        }

        public final byte getModifier() {
            return (modifier);
        }

        /**
         * Linear search over values(). No match returns null, and so does a null argument because
         * equals(null) is false, so callers need to check the result.
         */
        public static CryptoType getType(String name) {
            CryptoType crt[] = CryptoType.values();
            for (int i = 0; i < crt.length; i++) {
                if (crt[i].name.equals(name)) {
                    return crt[i];
                }
            }
            return null;
        }
    }

    /**
     * Type of communications protection requested for a command
     * (PLAIN, MAC, ENCRYPTED)
     */
    enum CommsModeType {
        /**
         * Declaration order fixes the ordinal() values: PLAIN is 0, MAC is 1 and ENCRYPTED is 2.
         */
        PLAIN, MAC, ENCRYPTED
    }
}
