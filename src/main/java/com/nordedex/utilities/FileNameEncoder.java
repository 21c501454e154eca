package com.nordedex.utilities;

/**
 * Turns arbitrary keys into names usable as file names on all platforms and back; see
 * {@link Utils#fileNameEncode(String)}.
 */
public class FileNameEncoder {

    private FileNameEncoder() {
    }

    public static String encode(String name) {
        return Utils.fileNameEncode(name);
    }

    public static String decode(String fileName) {
        return Utils.fileNameDecode(fileName);
    }
}
