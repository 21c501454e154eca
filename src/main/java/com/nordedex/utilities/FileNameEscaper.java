package com.nordedex.utilities;

/**
 * Escapes the characters that cannot appear in file names and reverses it; see
 * {@link Utils#fileNameEncode(String)}.
 */
public class FileNameEscaper {

    private FileNameEscaper() {
    }

    public static String escape(String name) {
        return Utils.fileNameEncode(name);
    }

    public static String unescape(String fileName) {
        return Utils.fileNameDecode(fileName);
    }
}
