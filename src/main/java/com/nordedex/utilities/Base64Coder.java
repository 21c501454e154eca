package com.nordedex.utilities;

/**
 * Standard Base64 with '+' and '/' and '=' padding.
 */
public class Base64Coder {

    // Mapping table from 6-bit nibbles to Base64 characters.
    private static char[] alphabet = new char[64];

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) alphabet[i++] = c;
        for (char c = 'a'; c <= 'z'; c++) alphabet[i++] = c;
        for (char c = '0'; c <= '9'; c++) alphabet[i++] = c;
        alphabet[i++] = '+';
        alphabet[i++] = '/';
    }

    // Mapping table from Base64 characters to 6-bit nibbles.
    private static byte[] decodeTable = new byte[128];

    static {
        // -1 marks every ASCII character outside the alphabet so decode can reject it.
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * Encodes a byte array into Base64 format.
     * No blanks or line breaks are inserted in the output.
     *
     * @param in An array containing the data bytes to be encoded.
     * @return A character array containing the Base64 encoded data.
     */
    static public char[] encode(byte[] in) {
        int iLen = in.length;
        // Example: 4 input bytes give 6 data characters and 8 in total, so the last two become
        // '='.
        int oDataLen = (iLen * 4 + 2) / 3;  // output length without padding
        int oLen = ((iLen + 2) / 3) * 4;    // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Missing trailing bytes count as zero and the characters they would produce are
            // replaced by padding.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            out[op] = op < oDataLen ? alphabet[o2] : '=';
            op++;
            out[op] = op < oDataLen ? alphabet[o3] : '=';
            op++;
        }
        return out;
    }

    /**
     * Decodes a well-formed Base64 string into a byte array.
     * It is an error to provide a Base64 string that is not correctly padded, or contains illegal invalid characters;
     * an exception is generated in this case.
     *
     * @param in A character array containing the Base64 encoded data.
     * @return An array containing the decoded data bytes.
     * @throws IllegalArgumentException If the input is not valid Base64 encoded data.
     */
    static public byte[] decode(char[] in) {
        int iLen = in.length;
        if (iLen % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Trailing '=' are dropped before the output size is worked out; only a multiple of 4 in
        // total is checked, not how many '=' there are.
        while (iLen > 0 && in[iLen - 1] == '=') {
            iLen--;
        }
        // Example: "QUJD" gives 3 bytes, while "QUI=" reduces to 3 characters and gives 2.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            char i0 = in[ip++];
            char i1 = in[ip++];
            // An absent final character decodes as 'A', i.e. zero bits, and the oLen checks below
            // drop its byte.
            char i2 = ip < iLen ? in[ip++] : 'A';
            char i3 = ip < iLen ? in[ip++] : 'A';
            // Characters above 127 would fall outside the 128-entry table.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte b0 = decodeTable[i0];
            byte b1 = decodeTable[i1];
            byte b2 = decodeTable[i2];
            byte b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte) o0;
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
