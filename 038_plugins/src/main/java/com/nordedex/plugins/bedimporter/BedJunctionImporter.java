/*
 * Converts a BED junction record, which must have exactly two blocks, into two annotations. A
 * splice junction annotation marks the two splice sites and an intron annotation covers the bases
 * between them. Each track is imported through a SinkImporter that collects into its own ListSink.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.n;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Bed Junction records from a Bed file.
 */
public class BedJunctionImporter extends BedRecordImporter {

    /**
     * Parses a Bed Junction record
     *
     * @param bedRecord The record to parse
     * @return List of SequenceAnnotations found in the record
     * @throws DocumentImportException
     */
    public List<SequenceAnnotation> importAnnotations(BedRecord bedRecord) throws DocumentImportException {
        if(!bedRecord.hasEnoughTokens()) {
            throw new DocumentImportException("Too few tokens");
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceAnnotationInterval rawInterval = bedRecord.getInterval();
        BedRecord.Block[] junctionIndexes = bedRecord.getBlocks(rawInterval);
        // Any block count other than two is rejected.
        if(junctionIndexes.length != 2) {
            throw new DocumentImportException("Malformed junction annotations");
        }
        // Blocks are ordered by start so that index 0 is the leftmost block.
        if(junctionIndexes[0].start > junctionIndexes[1].start) {
            swapBlocks(junctionIndexes);
        }
        // Names come from the record name with JUNC replaced; for example, JUNC12 becomes Junction
        // 12 and Intron 12.
        SequenceAnnotation splice = new SequenceAnnotation(bedRecord.getName().replace("JUNC", "Junction "), "splice junction");
        SequenceAnnotation intron = new SequenceAnnotation(bedRecord.getName().replace("JUNC", "Intron "), "intron");
        // Splice sites are the last base of the left block and the first base of the right one;
        // blocks at 100 with length 50 and at 300 with length 40 give sites 149 and 300 and an
        // intron from 150 to 299. All three intervals keep the raw interval's direction.
        int splice1Start = junctionIndexes[0].start+junctionIndexes[0].length-1;
        int splice2Start = junctionIndexes[1].start;
        splice.addInterval(splice1Start, splice1Start, rawInterval.getDirection());
        splice.addInterval(splice2Start, splice2Start, rawInterval.getDirection());
        intron.addInterval(splice1Start+1, splice2Start-1, rawInterval.getDirection());

        result.add(splice);
        result.add(intron);
        return result;
    }

    static private void swapBlocks(BedRecord.Block[] blocks) {
        BedRecord.Block temp = blocks[0];
        blocks[0] = blocks[1];
        blocks[1] = temp;
    }

    /**
     * Each call makes a new ListSink, so tracks don't share collected annotations.
     */
    public BedImportBase createImporter(n track, String fileName) throws IOException {
        return new SinkImporter(track, fileName, new AnnotationSink.ListSink());
    }

    public void close() throws IOException {
        //no-op:
    }
}
