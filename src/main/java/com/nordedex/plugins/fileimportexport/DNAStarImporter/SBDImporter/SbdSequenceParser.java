/*
 * Finds where a sequence sits in an SBD file, starting from a given channel position. The
 * constructor positions a ChannelReader there and takes the first NUL byte at or after it as the
 * sequence start. It then rereads from that point in 4096-byte chunks, looking for the fixed
 * 16-byte marker, and reads the big-endian int right after it as the sequence length. Reading
 * moves the shared channel's position, and a failure at either step throws
 * DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ByteUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.Markers;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Parses sequences from SBD files.
 */
public class SbdSequenceParser {

    // byte pattern that directly precedes the big-endian sequence length
    private static final byte[] marker;
    static {
        marker = new byte[16];
        marker[3] = 'e';
        marker[8] = (byte) 0xC0;
        marker[15] = 0x01;
    }
    /**
     * Fixed distance added to the start to give getSequenceEnd.
     */
    private static final int SEQUENCE_OFFSET = 580;
    private final ChannelReader reader;
    private int sequenceLength;
    /**
     * Always replaced, or the constructor throws, so the getters never return -1.
     */
    private long sequenceStart = -1;

    public SbdSequenceParser(FileChannel in, long position) throws DocumentImportException {
        this.reader = new ChannelReader(in, position);
        parseSequenceLength();
    }

    private void parseSequenceLength() throws DocumentImportException {

        byte[] array = new byte[4096];
        ByteBuffer bufferIn = ByteBuffer.wrap(array);
        sequenceStart = findSequenceSummary();
        // The search for the length restarts at the NUL byte, not at the original position.
        reader.seek(sequenceStart);

        while (reader.read(bufferIn) >= 0) {
            long t = indexOfMarker(array);
            if (t > -1) {
                sequenceLength = ByteUtilities.readIntBigEndian(array, (int) t);
                return;
            }
            bufferIn.clear();
        }
        throw new DocumentImportException("Cannot determine the length of the sequence");
    }

    private long findSequenceSummary() throws DocumentImportException {

        long count = reader.getStartPosition();
        byte[] array = new byte[4096];
        ByteBuffer bufferIn = ByteBuffer.wrap(array);
        int i;
        // count tracks the file offset just past the bytes read so far, so a NUL at index j lies
        // at count - (i - j). With start 100, a first read of 4096 bytes and a NUL at j = 10,
        // count is 4196 and the result is 110.
        while ((i = reader.read(bufferIn)) >= 0) {
            count += i;
            for (int j = 0; j < i; j++) {
                if (array[j] == Markers.NUL) {
                    final long r = count - (i - j);
                    bufferIn.clear();
                    return r;
                }
            }
            bufferIn.clear();
        }
        throw new DocumentImportException("Cannot find Sequence Summary");
    }

    private long indexOfMarker(byte[] source) {

        int mLen = marker.length;
        for (int i = 0; i <= source.length - mLen; i++) {
            int match = 0;
            while (match < mLen && source[(i + match)] == marker[match]) {
                match++;
            }
            if (match == mLen) {
                // Returns the index just past the marker, where the length int starts.
                return i + mLen;
            }
        }
        return -1;
    }

    public long getSequenceEnd() {

        return sequenceStart + SEQUENCE_OFFSET;
    }

    public long getSequenceStart() {

        return sequenceStart;
    }

    public int getSequenceLength() {

        return sequenceLength;
    }


}
