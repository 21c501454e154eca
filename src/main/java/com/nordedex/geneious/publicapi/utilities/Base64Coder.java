package com.nordedex.geneious.publicapi.utilities;

/**
 * Encodes and decodes data in Base64 format.
 */
public class Base64Coder {

    // Mapping table from 6-bit nibbles to Base64 characters.
    private static char[] alphabet = new char[64];

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        alphabet[i++] = '+';
        alphabet[i] = '/';
    }

    // Mapping table from Base64 characters to 6-bit nibbles.
    private static byte[] decodeTable = new byte[128];

    static {
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            // Characters outside the alphabet keep -1, which decode treats as illegal.
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * Encodes a byte array into Base64 format. No blanks or line breaks are
     * inserted in the output.
     *
     * @param in An array containing the data bytes to be encoded.
     * @return A character array with the Base64 encoded data.
     */
    public static char[] encode(byte[] in) {
        int iLen = in.length;
        // This counts the meaningful characters: 4 bytes give (16+2)/3 = 6 data characters, padded
        // out to 8.
        int oDataLen = (iLen * 4 + 2) / 3;       // output length without padding
        char[] out = new char[((iLen + 2) / 3) * 4];   // output length including padding
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Missing trailing bytes count as zero; those output positions then become '='.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            // op is compared after the first two characters are written, so padding appears only
            // at or past oDataLen.
            out[op] = op < oDataLen ? alphabet[o2] : '=';
            op++;
            out[op] = op < oDataLen ? alphabet[o3] : '=';
            op++;
        }
        return out;
    }

    // Returns the input around the given position, followed by the position's offset in brackets.
    private static String errorContext(char[] indata, int position, int history) {
        // Takes up to history characters on each side of the position, clipped to the array
        // bounds.
        int ctxStart = Math.max(0, position - history);
        int ctxEnd = Math.min(indata.length, position + history);
        String ctx = new String(indata, ctxStart, ctxEnd - ctxStart) +
                "[" + (position - ctxStart) + "]";
        return ctx;
    }

    /**
     * Decodes a byte array from Base64 format. Trailing '=' padding is ignored.
     *
     * @param inData A character array containing the Base64 encoded data.
     * @return An array containing the decoded data bytes.
     * @throws IllegalArgumentException If the input is not valid Base64 encoded data.
     */
    public static byte[] decode(char[] inData) {
        int iLen = inData.length;
        // This loop throws on its first pass, so it acts as a single check that the length is a
        // multiple of 4; an empty input passes.
        while (iLen % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (iLen > 0 && inData[iLen - 1] == '=') {
            iLen--;
        }
        // After stripping padding, 6 characters give 6*3/4 = 4 bytes.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int ipStart = ip;
            char i0 = inData[ip++];
            char i1 = inData[ip++];
            // A missing character in the last group reads as 'A', which decodes to zero, so it
            // adds no bits to the bytes that are kept.
            char i2 = ip < iLen ? inData[ip++] : 'A';
            char i3 = ip < iLen ? inData[ip++] : 'A';
            // This check has to come before the lookups, because decodeTable has only 128 entries.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                String context = errorContext(inData, ipStart, 30);
                throw new IllegalArgumentException("Illegal character in Base64 encoded data: "
                        + "i0=" + (int) i0 + " i1=" + (int) i1 + " i2=" + (int) i2 + " i3=" + (int) i3
                        + ", context=" + context);
            }
            int b0 = decodeTable[i0];
            int b1 = decodeTable[i1];
            int b2 = decodeTable[i2];
            int b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                String context = errorContext(inData, ipStart, 30);
                throw new IllegalArgumentException("Illegal character in Base64 encoded data: "
                        + "b0=" + b0 + " b1=" + b1 + " b2=" + b2 + " b3=" + b3
                        + ", context=" + context);
            }
            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte) o0;
            // The last group can yield only 1 or 2 bytes, so writing stops once oLen is reached.
            if (op < oLen) {
                out[op++] = (byte) o1;
            }
            if (op < oLen) {
                out[op++] = (byte) o2;
            }
        }
        return out;
    }
}
