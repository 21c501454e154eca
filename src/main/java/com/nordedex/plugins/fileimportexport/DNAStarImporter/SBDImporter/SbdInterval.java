/*
 * Decodes the fixed 62-byte interval records that follow an annotation header and turns each one
 * into a platform interval. readAll peeks count × 62 bytes from the given start. From each record
 * it takes a big-endian start at +40, a big-endian end at +44 and a strand byte at +49, then seeks
 * past the block. toInterval picks the direction from the undirected flag, equal endpoints and the
 * strand.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ByteUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

class SbdInterval {
    private final int start;
    private final int end;
    private final int strand;
    /**
     * Set by SbdAnnotation for undirected types and never cleared here.
     */
    private boolean undirected = false;

    public static SbdInterval[] readAll(ChannelReader channelReader, long start, int size) throws DocumentImportException {
        int intervalSize = 62;
        // For example, a start of 1354 with 2 intervals gives an end of 1354 + 124 = 1478.
        long end = start + intervalSize * size;
        // A size of 0 gives an empty array and a seek to start itself.
        SbdInterval[] intervals = new SbdInterval[size];
        byte[] bytes = new byte[intervalSize * size];
        channelReader.peek(bytes);
        for(int i = 0; i < size; ++i) {
            int offset = i * intervalSize;
            int intervalStart = ByteUtilities.readIntBigEndian(bytes, offset + 40);
            int intervalEnd = ByteUtilities.readIntBigEndian(bytes, offset + 44);
            byte strand = bytes[offset + 49];
            intervals[i] = new SbdInterval(intervalStart, intervalEnd, strand);
        }
        channelReader.seek(end);
        return intervals;
    }

    SbdInterval(int start, int end, int strand) {
        this.start = start;
        this.end = end;
        this.strand = strand;
    }

    public void setUndirected(boolean undirected) {
        this.undirected = undirected;
    }

    protected SequenceAnnotationInterval toInterval() {
        SequenceAnnotationInterval annotationInterval;
        // Intervals of undirected types, and intervals whose start equals their end, get no
        // direction.
        if(undirected || start == end) {
            annotationInterval = new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none);
        } else {
            // A strand value of 1 swaps the endpoints and uses rightToLeft, so 10..50 becomes
            // 50..10; any other strand value gives leftToRight.
            if(strand == 1) {
                annotationInterval = new SequenceAnnotationInterval(end, start, SequenceAnnotationInterval.Direction.rightToLeft);
            } else {
                annotationInterval = new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.leftToRight);
            }
        }

        return annotationInterval;
    }
}
