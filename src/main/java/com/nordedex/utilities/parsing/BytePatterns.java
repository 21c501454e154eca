package com.nordedex.utilities.parsing;

/**
 * Matching of byte patterns inside byte arrays (file signatures and the like).
 */
public final class BytePatterns {

    private BytePatterns() {
    }

    /**
     * @return true if pattern occurs in data starting at offset; false when data is too short to hold it there.
     */
    public static boolean matchesAt(byte[] data, byte[] pattern, int offset) {
        if (offset < 0 || data.length - offset < pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }
}
