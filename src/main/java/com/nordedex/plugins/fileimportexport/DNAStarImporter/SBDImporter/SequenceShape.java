/*
 * Reads the 33-byte block that follows the sequence and extracts its topology. Byte 16 selects
 * big- or little-endian order for the 4-byte value at offset 29. That value is 1 for linear, 2 for
 * circular, and anything else gives NOT_SURE. The block's end offset is where annotation parsing
 * starts.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ByteUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class SequenceShape {
    private static final int HEADER_SIZE = 33;
    public enum Topology{
        LINEAR, CIRCULAR, NOT_SURE
    }
    public static final byte[] MARKER = {'C', 'o', 'm', 'm', 'o', 'n', 'B', 'l', 'o', 'c', 'k', 'F', 'm', 't', 0, 0};
    private Topology topology;
    private long endOffset;

    public SequenceShape(FileChannel channel, long startOffset) throws DocumentImportException {
        readHeader(channel, startOffset);
    }

    private void readHeader(FileChannel channel, long startOffset) throws DocumentImportException {
        ChannelReader reader = new ChannelReader(channel, startOffset);
        // The end offset is fixed at 33 bytes past the start, so a start of 1100 gives 1133,
        // whether or not the read filled the buffer.
        endOffset = startOffset + HEADER_SIZE;
        byte[] buffer = new byte[HEADER_SIZE];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        reader.read(byteBuffer);

        // byte 16 seems to determine the endianness of the rest of the file.
        ByteOrder byteOrder = buffer[16] == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;

        // Byte 29 (4 bytes) seems to encode the sequence shape.  01 = linear. 02 = circular
        int shape = ByteUtilities.readInt(buffer, 29, byteOrder);
        // For example, with byte 16 equal to 1, the bytes 00 00 00 02 at offset 29 read as 2,
        // which is circular. With any other byte-16 value, the same bytes read little-endian as a
        // large number and give NOT_SURE.
        if (shape == 1) {
            topology = Topology.LINEAR;
        } else if(shape == 2){
            topology = Topology.CIRCULAR;
        } else {
            topology = Topology.NOT_SURE;
        }
    }

    public Topology getTopology()  {
        return topology;
    }

    public long getEndOffset() {
        return endOffset;
    }
}
