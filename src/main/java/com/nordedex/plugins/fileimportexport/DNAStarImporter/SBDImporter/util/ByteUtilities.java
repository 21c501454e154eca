/*
 * Static helpers that read a four-byte int of a given byte order, or an ISO-8859-1 string, out of
 * a byte array.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Some utilities when interpreting bytes
 */
public class ByteUtilities {

    private ByteUtilities() {
        // static methods only
    }

    /**
     * Copies the four bytes at offset into a fresh buffer, so bytes 00 00 01 00 read big-endian
     * give 256; fewer than four bytes past offset throws.
     */
    public static int readInt(byte[] array, int offset, ByteOrder endianness) {

        ByteBuffer bf = ByteBuffer.allocate(4);
        bf.order(endianness);
        bf.put(array, offset, 4);
        bf.rewind();
        return bf.getInt();
    }

    public static int readIntBigEndian(byte[] array, int offset) {

        return readInt(array, offset, ByteOrder.BIG_ENDIAN);
    }

    /**
     * end is exclusive, and ISO-8859-1 maps each byte to one char.
     */
    public static String readString(byte[] array, int start, int end) {

        return new String(array, start, end - start, StandardCharsets.ISO_8859_1);
    }


}
