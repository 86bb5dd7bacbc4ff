/*
 * Immutable value that holds bytes as a hex string. Each byte-based constructor converts through
 * HexUtils, and equality and hashing compare that string exactly.
 */
package com.selrinia.cm.utils;

import java.math.BigInteger;
import java.util.Objects;

public class ByteSequence {
    private final String mHex;
    public ByteSequence(String hex) {
        mHex = hex;
    }

    public ByteSequence(byte[] bytes) {
        this(HexUtils.bytesToHex(bytes));
    }

    public ByteSequence(byte[] bytes, int offset) {
        this(HexUtils.bytesToHex(bytes, offset));
    }

    public ByteSequence(int iso) {
        // BigInteger gives the minimal two's-complement form, so 128 becomes two bytes, 0x00 0x80,
        // and a negative value starts with 0xFF.
        this(BigInteger.valueOf(iso).toByteArray());
    }

    public String getHex() {
        return mHex;
    }

    public byte[] getBytes() {
        return HexUtils.hexToBytes(mHex);
    }

    public int getLength() {
        // Two hex characters per byte, so "0A1B" gives 2.
        return getHex().length() / 2;
    }

    @Override
    public String toString() {
        return getHex();
    }

    @Override
    public int hashCode() {
        return getHex().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ByteSequence) && Objects.equals(getHex(), ((ByteSequence) obj).getHex());
    }
}
