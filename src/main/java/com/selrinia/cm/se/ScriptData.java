/*
 * Holds a script as plain text and converts between that text and one byte sequence per line.
 */
package com.selrinia.cm.se;

import com.selrinia.cm.utils.ByteSequence;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

public final class ScriptData {

    private final String mData;

    private ScriptData(String data) {
        this.mData = data;
    }

    public final String getData() {
        return mData;
    }

    public final List<ByteSequence> getLines() {
        // Splits on LF or CRLF. Java's split drops trailing empty strings, so "AA\r\nBB\n" yields
        // two lines, not three.
        List<String> lines = Arrays.asList(mData.split("\\r?\\n"));
        return CollectionUtils.map(lines, s -> new ByteSequence(s));
    }

    public final String toString() {
        return getData();
    }

    public static ScriptData fromData(String data) {
        return new ScriptData(data);
    }

    public static ScriptData fromLines(List<ByteSequence> lines) {
        // Each line is written as its hex text with its own trailing newline.
        return new ScriptData(
                CollectionUtils.join(
                        CollectionUtils.map(lines,
                                x -> x.getHex() + "\n"),
                        ""
                )
        );
    }
}
