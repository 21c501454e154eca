/*
 * Converts a junction record with exactly two blocks into a splice junction annotation and an
 * intron annotation. The blocks are ordered by start. The junction gets one-base intervals at the
 * last base of the first block and at the first base of the second. The intron covers the bases
 * between them, and all intervals take the record's direction. Records go to an in-memory list
 * collector, and finish has nothing to release.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.support.AnnotationOutput;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports a bed file of junctions
 *
 */
public class JunctionBedParser extends BedAnnotationReader {
    @Override
    public List<SequenceAnnotation> readAnnotations(BedRecord token) throws DocumentImportException {
        // Each block corresponds to an exon in BED format

        if (!token.hasValidRecord()) {
            throw new DocumentImportException("Too few tokens");
        }

        List<SequenceAnnotation> lines = new ArrayList<SequenceAnnotation>();
        SequenceAnnotationInterval mainInterval = token.getMainInterval();
        BedRecord.BedBlock[] blocks = token.getBlocks(mainInterval);

        // Any count other than two blocks is rejected, since the code builds one junction from
        // exactly one pair of blocks.
        if (blocks.length != 2) {
            throw new DocumentImportException("Malformed junction annotations");
        }

        // Ordering the blocks in place makes the intron run forward from the end of the first
        // block to the start of the second.
        if (blocks[0].start > blocks[1].start) {
            swapBlocks(blocks);
        }

        // The names replace "JUNC" with "Junction " or "Intron "; names without that text are kept
        // unchanged.
        SequenceAnnotation junctions = new SequenceAnnotation(token.getName().replace("JUNC", "Junction "), "splice junction");
        SequenceAnnotation mRNA = new SequenceAnnotation(token.getName().replace("JUNC", "Intron "), "intron");

        // Blocks starting at 100 with size 50, and at 300, give junction points at 149 and 300 and
        // an intron from 150 to 299.
        int join1end = blocks[0].start + blocks[0].size - 1;
        int join2start = blocks[1].start;

        junctions.addInterval(join1end, join1end, mainInterval.getDirection());
        junctions.addInterval(join2start, join2start, mainInterval.getDirection());
        mRNA.addInterval(join1end + 1, join2start - 1, mainInterval.getDirection());

        lines.add(junctions);
        lines.add(mRNA);

        return lines;
    }

    /**
     * Exchanges the two blocks in place within the array that was passed in.
     */
    private static void swapBlocks(BedRecord.BedBlock[] blocks) {
        BedRecord.BedBlock copy = blocks[0];
        blocks[0] = blocks[1];
        blocks[1] = copy;
    }

    @Override
    public BedImportWorker createWorker(AnnotationOutput<AnnotationCollector> output, String customType) throws IOException {
        return new StoredLineParser(output, customType, new AnnotationCollector.ListCollector());
    }

    @Override
    public void finish() throws IOException {

    }
}
