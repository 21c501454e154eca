package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;


import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Cm5Utils {

    /**
     * Read a string of the given length from the given byte buffer
     *
     * @param bb the ByteBuffer to read from
     * @param length length of the bytes to be read from the buffer.
     * @return the trimmed String contained in the ByteBuffer
     */
    static String readString(ByteBuffer bb, int length) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append((char)bb.get());
        }

        // Empty input returns at once.
        if (sb.length() == 0) {
            return "";
        }

        String result = sb.toString().replaceAll("\\p{Cntrl}", "").trim();

        return result;
    }

    static String readString(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return readString(bb, data.length);
    }

    /**
     * Check that the byte array, {@code data} matches the array at {@code magic}.
     *
     * The arrays do not need to be exact matches. If the length of data is greater than the length of magic, then magic
     * will be tested against the bytes of data starting at startOffset
     *
     * @param data the byte array to be tested for a match
     * @param magic the byte array that signifies the match
     * @param startOffset the point to start the test from
     * @return true if data matches magic, false otherwise
     */
    static boolean matchesAt(byte[] data, byte[] magic, int startOffset) {

        for (int x=0; x<magic.length; x++) {
            if (data[startOffset + x] != magic[x]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the stream contains the given contents next, without consuming them.
     *
     * @param lookAhead how far to check ahead in the stream
     * @return true if the upcoming bytes of the stream start with contents
     */
    static boolean peekMatches(int lookAhead, byte[] contents, BufferedInputStream in) {
        if (lookAhead < contents.length) {
            throw new IllegalArgumentException("Number of bytes to look ahead should not be less than the length of the expected byte array");
        }

        // The mark limit equals the number of bytes read, so reset() stays valid and the stream is
        // left where it was.
        in.mark(lookAhead);
        byte[] buf = new byte[lookAhead];
        try {
            int read = in.read(buf);
            in.reset();
            // A short read is still accepted when it holds at least as many bytes as contents.
            // Otherwise matchesAt would compare stale zero bytes.
            if (read != lookAhead && read < contents.length) {
                return false;
            }
            return matchesAt(buf, contents, 0);
        } catch (IOException e) {
            return false;
        }
    }

    static byte[] toByteArray(List<Byte> input) {
        byte[] data = new byte[input.size()];
        for (int i = 0; i < input.size(); i++) {
            if (input.get(i) != null) {
                data[i] = input.get(i);
            } else {
                // Null entries become 0xFF, the same value an end of stream read produces in
                // readUntilMarker.
                data[i] = (byte) 0XFF;
            }
        }
        return data;
    }

    static void expectLength(int expected, int actual) throws DocumentImportException {
        if (expected != actual) {
            throw new DocumentImportException("File appears malformed: Expected " + expected + " bytes but was given " + actual + ".");
        }
    }
}
