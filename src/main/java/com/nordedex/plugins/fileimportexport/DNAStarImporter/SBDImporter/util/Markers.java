/*
 * Named single-byte ASCII values used when scanning SBD file bytes; SbdSequenceParser uses NUL to
 * find where a sequence starts.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util;

public class Markers {
    public static final byte SLASH = (byte) 0x2f;
    public static final byte CARRIAGE_RETURN = (byte) 0x0d;
    public static final byte EQUALS = (byte) 0x3d;
    public static final byte QUOTE = (byte) 0x22;
    public static final byte CARET = (byte) 0x5e;
    public static final byte NUL = (byte) 0x00;

    private Markers() {
        // constants only
    }
}
