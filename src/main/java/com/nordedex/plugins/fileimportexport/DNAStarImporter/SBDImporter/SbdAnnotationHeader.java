/*
 * Reads the fixed 354-byte header that opens each annotation record. It peeks the bytes at the
 * reader's start position, checks the two-byte signature, and takes a length-prefixed name, a
 * length-prefixed type and a flags byte from fixed offsets. When the signature or the full length
 * is missing, it returns the shared EMPTY instance. Callers compare against EMPTY to detect the
 * end of the record list.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

public class SbdAnnotationHeader {
    private static final int NAME_LENGTH_OFFSET = 6;
    private static final int TYPE_OFFSET = 266;
    private static final int FLAGS_OFFSET = 353;
    private static final int HEADER_SIZE = 354;
    public static final byte[] SIGNATURE = {0, 'e'};
    private final long endOffset;
    final String name;
    final String type;
    private final byte flags;
    /**
     * Sentinel with a zero offset and a null name and type; parse returns this same object, so
     * equals against it acts as an identity check.
     */
    public static SbdAnnotationHeader EMPTY = new SbdAnnotationHeader(0, null, null, (byte) 0);

    public static SbdAnnotationHeader parse(ChannelReader reader) throws DocumentImportException {
        long nameStart = reader.getStartPosition();

        // parse the header
        byte[] rawHeader = new byte[HEADER_SIZE];
        int bytesRead = reader.peek(rawHeader);

        // if the header matches the expected signature and has the right length.
        if((rawHeader[0] == SIGNATURE[0]) && (rawHeader[1] == SIGNATURE[1]) && bytesRead == HEADER_SIZE) {
            // The intervals follow the header directly; for example, a header at 1000 gives an end
            // offset of 1354.
            long endOffset = nameStart + HEADER_SIZE;

            // read the name
            byte nameLength = rawHeader[NAME_LENGTH_OFFSET];
            // Each string is a length byte followed by that many bytes, decoded with the platform
            // default charset.
            String name = new String(rawHeader, NAME_LENGTH_OFFSET + 1, nameLength);

            // read the type
            byte typeLength = rawHeader[TYPE_OFFSET];
            String type = new String(rawHeader, TYPE_OFFSET + 1, typeLength);

            // read the flags
            byte flags = rawHeader[FLAGS_OFFSET];
            return new SbdAnnotationHeader(endOffset, name, type, flags);
        }
        return EMPTY;
    }

    private SbdAnnotationHeader(long endOffset, String name, String type, byte flags) {
        this.endOffset = endOffset;
        this.name = name;
        this.type = type;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public byte getFlags() {
        return flags;
    }

    public String getType() {
        return type;
    }

    public long getEndOffset() {
        return endOffset;
    }
}
