/*
 * Stand-in for a MIFARE Classic 1K or 4K card (a device; none can be had here). It keeps its blocks and sector
 * trailers, answers the reader's authenticate (keys A and B checked against the sector trailer; a wrong key is
 * refused and ends the authentication), read and write commands, as the NFC controller passes them on.
 */
package standin.nfc;

import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

public class ClassicCard extends NfcCard {

    public static final String DEFAULT_KEY = "FFFFFFFFFFFF";
    /** Transport configuration: key A reads and writes everything, the trailer included. */
    public static final String TRANSPORT_ACCESS = "FF078069";

    private final int mSize;
    private final byte[][] mBlocks;
    private int mAuthenticatedSector = -1;

    public ClassicCard(String uidHex, int size) {
        super(bytes(uidHex));
        mSize = size;
        mBlocks = new byte[size == 4096 ? 256 : 64][16];
        for (int sector = 0; sector < sectorCount(); sector++) {
            mBlocks[trailer(sector)] = bytes(DEFAULT_KEY + TRANSPORT_ACCESS + DEFAULT_KEY);
        }
        byte[] block0 = mBlocks[0];
        System.arraycopy(mUid, 0, block0, 0, 4);
        block0[4] = (byte) (mUid[0] ^ mUid[1] ^ mUid[2] ^ mUid[3]);
    }

    private int sectorCount() {
        return mSize == 4096 ? 40 : 16;
    }

    private static int firstBlock(int sector) {
        return sector < 32 ? sector * 4 : 128 + (sector - 32) * 16;
    }

    private static int sectorOf(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    private static int trailer(int sector) {
        return firstBlock(sector) + (sector < 32 ? 3 : 15);
    }

    /** The block as stored on the card (keys included). */
    public synchronized String block(int block) {
        return hex(mBlocks[block]);
    }

    public synchronized String block(int sector, int block) {
        return block(firstBlock(sector) + block);
    }

    @Override
    protected int[] techList() {
        return new int[]{NFC_A, MIFARE_CLASSIC};
    }

    @Override
    protected Bundle[] techExtras() {
        Bundle nfcA = nfcA(mSize == 4096 ? 0x18 : 0x08);
        return new Bundle[]{nfcA, nfcA};
    }

    @Override
    protected void reset() {
        mAuthenticatedSector = -1;
    }

    @Override
    protected byte[] respond(byte[] frame) throws IOException {
        int command = frame[0] & 0xFF;
        int block = frame[1] & 0xFF;
        if (block >= mBlocks.length) {
            throw new IOException("no such block");
        }
        int sector = sectorOf(block);
        switch (command) {
            case 0x60:
            case 0x61: {
                // authenticate: block, UID (4), key (6)
                byte[] key = Arrays.copyOfRange(frame, 6, 12);
                byte[] trailer = mBlocks[trailer(sector)];
                byte[] expected = command == 0x60 ? Arrays.copyOfRange(trailer, 0, 6) : Arrays.copyOfRange(trailer, 10, 16);
                if (!Arrays.equals(key, expected) || !Arrays.equals(Arrays.copyOfRange(frame, 2, 6), Arrays.copyOf(mUid, 4))) {
                    mAuthenticatedSector = -1;
                    throw new IOException("authentication failed");
                }
                mAuthenticatedSector = sector;
                return new byte[0];
            }
            case 0x30: {
                checkAuthenticated(sector);
                byte[] data = mBlocks[block].clone();
                if (block == trailer(sector)) {
                    // key A never reads back
                    Arrays.fill(data, 0, 6, (byte) 0);
                }
                return data;
            }
            case 0xA0: {
                checkAuthenticated(sector);
                if (frame.length != 18) {
                    throw new IOException("write needs 16 bytes");
                }
                // Writes are checked only against the sector last authenticated, not against the
                // trailer's access bits, and block 0 takes them too. A genuine MIFARE Classic card
                // enforces the access conditions and keeps its manufacturer block 0 read-only.
                mBlocks[block] = Arrays.copyOfRange(frame, 2, 18);
                return new byte[0];
            }
            default:
                throw new IOException("unknown command");
        }
    }

    private void checkAuthenticated(int sector) throws IOException {
        if (mAuthenticatedSector != sector) {
            throw new IOException("sector not authenticated");
        }
    }
}
