/*
 * Holds, as data, a card technology and a list of commands to run against Classic or DESFire
 * cards, shaped for JSON through Command.TypeAdapter. The Name enum is the single registry that
 * ties each concrete command class to a string tag. The adapter writes that tag when serializing
 * and reads it back to pick the class when deserializing, passing the strings "name" and "data" to
 * its base. Most command classes have private constructors, so instances come from code inside
 * MifareData or from reflection. Getters convert stored strings on each read, turning hex
 * application IDs into ints and empty strings into null.
 */
package com.selrinia.cm.device.nfc;

import com.selrinia.cm.gson.SubtypeAdapter;

import java.util.List;

public class MifareData {
    public enum CardTechnology {
        CLASSIC,
        DESFIRE_EV1,
    }

    public final CardTechnology cardTechnology;
    /**
     * The list is held as passed in, not copied.
     */
    public final List<Command> commands;

    public MifareData(CardTechnology cardTechnology, List<Command> commands) {
        this.cardTechnology = cardTechnology;
        this.commands = commands;
    }

    public static abstract class Command {
        /**
         * Connects the Command hierarchy to JSON through the base SubtypeAdapter, which receives
         * "name" and "data". The two overrides below supply the whole type mapping, and both go
         * through Name.
         */
        public static class TypeAdapter extends SubtypeAdapter<Command> {
            public TypeAdapter() {
                super("name", "data");
            }

            @Override
            public String serializeType(Class<? extends Command> clazz) {
                // Looks up the tag by exact class, and valueOf returns null for a class with no
                // Name entry, so every concrete Command subclass that gets serialized needs its
                // own constant.
                return Name.valueOf(clazz).toString();
            }

            @Override
            public Class<? extends Command> deserializeType(final String flatType) throws ClassNotFoundException {
                // Uses the enum's built-in valueOf(String), which matches a constant name exactly
                // and case-sensitively. "DESFIRE_READ_DATA" yields Desfire.ReadData, while an
                // unknown or lower-case tag throws IllegalArgumentException rather than
                // ClassNotFoundException.
                return Name.valueOf(flatType).getCommandClass();
            }
        }

        public Name getName() {
            // Uses the runtime class, so the result is null for any class not listed in Name,
            // including a bare Desfire instance.
            return Name.valueOf(this.getClass());
        }

        /**
         * Each constant's name is the JSON tag and its class is the concrete type. Adding a
         * command type means adding a constant here, and renaming a constant changes the tag that
         * JSON must carry, because toString is not overridden.
         */
        public enum Name {
            CLASSIC_AUTHENTICATE(Classic.Authenticate.class),
            CLASSIC_WRITE_SECTOR(Classic.WriteSector.class),
            CLASSIC_READ_BLOCK(Classic.ReadBlock.class),

            DESFIRE_SELECT_APPLICATION(Desfire.SelectApplication.class),
            DESFIRE_AUTHENTICATE(Desfire.Authenticate.class),
            DESFIRE_CHANGE_KEY(Desfire.ChangeKey.class),
            DESFIRE_CREATE_APPLICATION(Desfire.CreateApplication.class),
            DESFIRE_DELETE_APPLICATION(Desfire.DeleteApplication.class),
            DESFIRE_CREATE_STD_FILE(Desfire.CreateStdFile.class),
            DESFIRE_FORMAT_PICC(Desfire.FormatPicc.class),
            DESFIRE_WRITE_DATA(Desfire.WriteData.class),
            DESFIRE_READ_DATA(Desfire.ReadData.class);

            final private Class<? extends Command> mCommandClass;

            Name(Class<? extends Command> commandClass) {
                mCommandClass = commandClass;
            }

            final public Class<? extends Command> getCommandClass() {
                return mCommandClass;
            }

            /**
             * Scans every constant and compares with Class.equals, so only an exact class matches;
             * a subclass of a listed class is not found and the method returns null. It overloads
             * the generated valueOf(String) and does not replace it.
             */
            static public Name valueOf(Class<? extends Command> clazz) {
                for (Name tag : Name.values()) {
                    if (tag.getCommandClass().equals(clazz)) {
                        return tag;
                    }
                }

                return null;
            }
        }

        public static abstract class Classic extends Command {
            /**
             * Carries a sector and keys in one of two shapes. Each constructor fills one shape and
             * sets the other shape's fields to null, so a consumer has to check which pair is
             * non-null.
             */
            public static class Authenticate extends Classic {
                public final int sector;
                public final List<String> keysA;
                public final List<String> keysB;
                @Deprecated public final String key;
                @Deprecated public final String keyData;

                /**
                 * @deprecated use public Authenticate(int sector, List<String> keysA, List<String> keysB)
                 */
                @Deprecated
                public Authenticate(int sector, String key, String keyData) {
                    this.sector = sector;
                    this.key = key;
                    this.keyData = keyData;
                    this.keysA = null;
                    this.keysB = null;
                }

                public Authenticate(int sector, List<String> keysA, List<String> keysB) {
                    this.sector = sector;
                    this.key = null;
                    this.keyData = null;
                    this.keysA = keysA;
                    this.keysB = keysB;
                }
            }

            public static class WriteSector extends Classic {
                public final int sector;
                public final BlockTrailer blockTrailer;
                public final List<Block> blocks;

                /**
                 * Private, like the nested Block and BlockTrailer constructors, so these objects
                 * are built only inside MifareData or reflectively.
                 */
                private WriteSector(int sector, BlockTrailer blockTrailer, List<Block> blocks) {
                    this.sector = sector;
                    this.blockTrailer = blockTrailer;
                    this.blocks = blocks;
                }

                public static class Block {
                    public final int block;
                    public final String data;

                    private Block(int block, String data) {
                        this.block = block;
                        this.data = data;
                    }
                }

                public static class BlockTrailer {
                    public final String keyA;
                    public final String keyB;
                    public final String accessRights;

                    private BlockTrailer(String keyA, String keyB, String accessRights) {
                        this.keyA = keyA;
                        this.keyB = keyB;
                        this.accessRights = accessRights;
                    }
                }
            }

            public static class ReadBlock extends Classic {
                public final int sector;
                public final int block;

                private ReadBlock(int sector, int block) {
                    this.sector = sector;
                    this.block = block;
                }
            }
        }

        /**
         * Unlike Classic, this base is not abstract, but it has no Name entry, so a bare instance
         * cannot be given a tag.
         */
        public static class Desfire extends Command {
            public static class SelectApplication extends Desfire {
                private final String aid;

                private SelectApplication(String aid) {
                    this.aid = aid;
                }

                /**
                 * Parses the stored hex string on every call, so "1A2B" gives 6699. A null or
                 * non-hex value throws NumberFormatException, and so does a value above 7FFFFFFF,
                 * which does not fit in an int.
                 */
                public int getAid() {
                    return Integer.parseInt(aid, 16);
                }
            }

            public static class Authenticate extends Desfire {
                public final int keyNum;
                public final List<Key> keys;

                private Authenticate(int keyNum, List<Key> keys) {
                    this.keyNum = keyNum;
                    this.keys = keys;
                }
            }

            /**
             * Used by both Authenticate and ChangeKey; cryptoType and data are kept as plain
             * strings and are not parsed here.
             */
            public static class Key {
                public final String cryptoType;
                public final String data;

                private Key(String cryptoType, String data) {
                    this.cryptoType = cryptoType;
                    this.data = data;
                }
            }

            public static class ChangeKey extends Desfire {
                private final int keyNum;
                private final Key newKey;
                private final Key oldKey;
                private final int newVersion;

                /**
                 * Takes oldKey before newKey, the reverse of the field order, so callers must pass
                 * arguments in parameter order.
                 */
                private ChangeKey(int keyNum, Key oldKey, Key newKey, int newVersion) {
                    this.keyNum = keyNum;
                    this.newKey = newKey;
                    this.oldKey = oldKey;
                    this.newVersion = newVersion;
                }

                public int getKeyNum() {
                    return keyNum;
                }

                public Key getOldKey() {
                    return oldKey;
                }

                public Key getNewKey() {
                    return newKey;
                }

                public int getNewVersion() {
                    return newVersion;
                }
            }

            public static class CreateApplication extends Desfire {
                private final String aid;
                private final int changeKeyAccess;
                private final boolean configChangeable;
                private final boolean createNeedsAuth;
                private final boolean dirNeedsAuth;
                private final boolean masterKeyChangeable;
                private final int numKeys;
                private final boolean isoFileSupported;
                private final String cryptoType;
                private final String fileId;
                private final String dfName;
                private final boolean noErrorIfExists;

                private CreateApplication(String aid, int changeKeyAccess, boolean configChangeable, boolean createNeedsAuth, boolean dirNeedsAuth, boolean masterKeyChangeable, int numKeys, boolean isoFileSupported, String cryptoType, String fileId, String dfName, boolean noErrorIfExists) {
                    this.aid = aid;
                    this.changeKeyAccess = changeKeyAccess;
                    this.configChangeable = configChangeable;
                    this.createNeedsAuth = createNeedsAuth;
                    this.dirNeedsAuth = dirNeedsAuth;
                    this.masterKeyChangeable = masterKeyChangeable;
                    this.numKeys = numKeys;
                    this.isoFileSupported = isoFileSupported;
                    this.cryptoType = cryptoType;
                    this.fileId = fileId;
                    this.dfName = dfName;
                    this.noErrorIfExists = noErrorIfExists;
                }

                /**
                 * Uses the same hex parsing and failure cases as SelectApplication.getAid.
                 */
                public int getAid() {
                    return Integer.parseInt(aid, 16);
                }

                public int getChangeKeyAccess() {
                    return changeKeyAccess;
                }

                public boolean getConfigChangeable() {
                    return configChangeable;
                }

                public boolean getCreateNeedsAuth() {
                    return createNeedsAuth;
                }

                public boolean getDirNeedsAuth() {
                    return dirNeedsAuth;
                }

                public boolean getMasterKeyChangeable() {
                    return masterKeyChangeable;
                }

                public int getNumKeys() {
                    return numKeys;
                }

                public boolean getIsoFileSupported() {
                    return isoFileSupported;
                }

                /**
                 * Treats an empty string as a missing value, so getCryptoType, getFileId and
                 * getDfName each return either null or a non-empty string.
                 */
                public String getCryptoType() {
                    return cryptoType == null || cryptoType.length() == 0 ? null : cryptoType;
                }

                public String getFileId() {
                    return fileId == null || fileId.length() == 0 ? null : fileId;
                }

                public String getDfName() {
                    return dfName == null || dfName.length() == 0 ? null : dfName;
                }

                public boolean getNoErrorIfExists() {
                    return noErrorIfExists;
                }
            }

            public static class CreateStdFile extends Desfire {
                private final int fileNumber;
                private final String fileId;
                private final String commsMode;
                private final int readAccess;
                private final int writeAccess;
                private final int readWriteAccess;
                private final int changeAccess;
                private final int fileLength;
                private final boolean noErrorIfExists;

                private CreateStdFile(int fileNumber, String fileId, String commsMode, int readAccess, int writeAccess, int readWriteAccess, int changeAccess, int fileLength, boolean noErrorIfExists) {
                    this.fileNumber = fileNumber;
                    this.fileId = fileId;
                    this.commsMode = commsMode;
                    this.readAccess = readAccess;
                    this.writeAccess = writeAccess;
                    this.readWriteAccess = readWriteAccess;
                    this.changeAccess = changeAccess;
                    this.fileLength = fileLength;
                    this.noErrorIfExists = noErrorIfExists;
                }

                public int getFileNumber() {
                    return fileNumber;
                }

                /**
                 * Applies the same empty-to-null rule as CreateApplication, here to fileId and
                 * commsMode.
                 */
                public String getFileId() {
                    return this.fileId == null || this.fileId.length() == 0 ? null : this.fileId;
                }

                public String getCommsMode() {
                    return this.commsMode == null || this.commsMode.length() == 0 ? null : this.commsMode;
                }

                public int getReadAccess() {
                    return this.readAccess;
                }

                public int getWriteAccess() {
                    return writeAccess;
                }

                public int getReadWriteAccess() {
                    return readWriteAccess;
                }

                public int getChangeAccess() {
                    return this.changeAccess;
                }

                public int getFileLength() {
                    return this.fileLength;
                }

                public boolean getNoErrorIfExists() {
                    return this.noErrorIfExists;
                }
            }

            /**
             * Has no fields; the Name tag alone carries the whole command.
             */
            public static class FormatPicc extends Desfire {
            }

            public static class WriteData extends Desfire {
                private final int fileNumber;
                private final String commsMode;
                private final int offset;
                private final String data;

                /**
                 * The parameter order puts offset before commsMode, unlike the field order.
                 */
                private WriteData(int fileNumber, int offset, String commsMode, String data) {
                    this.fileNumber = fileNumber;
                    this.commsMode = commsMode;
                    this.offset = offset;
                    this.data = data;
                }

                /**
                 * Narrows to byte by keeping the low 8 bits: 5 stays 5, 200 becomes -56 and 300
                 * becomes 44. ReadData.getFileNumber does the same.
                 */
                public byte getFileNumber() {
                    return (byte) this.fileNumber;
                }

                public String getCommsMode() {
                    return this.commsMode == null || this.commsMode.length() == 0 ? null : this.commsMode;
                }

                public int getOffset() {
                    return this.offset;
                }

                /**
                 * Unlike getCommsMode, this returns an empty data string as it is, not as null.
                 */
                public String getData() {
                    return data;
                }
            }

            public static class ReadData extends Desfire {
                private final int fileNumber;
                private final String commsMode;
                private final int offset;
                private final int length;

                /**
                 * The parameter order is offset, length, then commsMode, which differs from the
                 * field order.
                 */
                private ReadData(int fileNumber, int offset, int length, String commsMode) {
                    this.fileNumber = fileNumber;
                    this.commsMode = commsMode;
                    this.offset = offset;
                    this.length = length;
                }

                public byte getFileNumber() {
                    return (byte) this.fileNumber;
                }

                public String getCommsMode() {
                    return this.commsMode == null || this.commsMode.length() == 0 ? null : this.commsMode;
                }

                public int getOffset() {
                    return this.offset;
                }

                public int getLength() {
                    return this.length;
                }
            }

            public static class DeleteApplication extends Desfire {
                private final String aid;
                private final boolean noErrorIfNotExists;

                private DeleteApplication(String aid, boolean noErrorIfNotExists) {
                    this.aid = aid;
                    this.noErrorIfNotExists = noErrorIfNotExists;
                }

                /**
                 * Uses the same hex parsing and failure cases as the other getAid methods.
                 */
                public int getAid() {
                    return Integer.parseInt(aid, 16);
                }

                public boolean getNoErrorIfNotExists() {
                    return this.noErrorIfNotExists;
                }
            }
        }
    }
}
