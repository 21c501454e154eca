/*
 * Turns one BED gene record into up to three annotations: a gene over the full interval that
 * carries the record's qualifiers, an mRNA built from its blocks, and a CDS where the coding
 * interval overlaps those blocks. Track importing groups records through a GeneGroupingImporter,
 * and close has nothing to release.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.n;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads Bed Gene records from a Bed file.
 */
public class BedGeneImporter extends BedRecordImporter {

    /**
     * Parses a Bed Gene record (which may represent a gene, mRNA and/or CDS)
     *
     * @param bedRecord The record to parse
     * @return List of SequenceAnnotations found in the record
     * @throws DocumentImportException
     */
    public List<SequenceAnnotation> importAnnotations(BedRecord bedRecord) throws DocumentImportException {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceAnnotationInterval fullInterval = bedRecord.getInterval();
        SequenceAnnotationInterval cdsInterval = bedRecord.getCdsInterval();


        // A record without blocks produces no mRNA; a coding interval then becomes a CDS over that
        // whole interval, named after the record.
        BedRecord.Block[] exons = bedRecord.getBlocks(fullInterval);
        SequenceAnnotation geneAnnotation;
        if(exons.length == 0) {
            //represent genes with no mRNA
            if(cdsInterval == null) {
                geneAnnotation = bedRecord.createAnnotation(fullInterval, "gene");
            }
            else {
                geneAnnotation = bedRecord.createAnnotation(fullInterval, "gene");
                result.add(new SequenceAnnotation(bedRecord.getName(), "CDS", cdsInterval));
            }
        }
        else {
            geneAnnotation = bedRecord.createAnnotation(fullInterval, "gene");
            SequenceAnnotation mrnaAnnotation = new SequenceAnnotation(bedRecord.getMrnaName(), "mRNA");
            // Block intervals are reversed for reverse-strand records, and the CDS parts below
            // follow the same order.
            LinkedList<SequenceAnnotationInterval> mrnaIntervals = bedRecord.getBlockIntervals(fullInterval, exons);
            if(bedRecord.isReverseStrand()) {
                Collections.reverse(mrnaIntervals);
            }
            mrnaAnnotation.addIntervals(mrnaIntervals);
            result.add(mrnaAnnotation);
            if(cdsInterval != null) {
                List<SequenceAnnotationInterval> cdsIntervals = new NullIgnoringList<SequenceAnnotationInterval>();
                // Each mRNA part that overlaps the coding interval contributes its intersection;
                // for example, parts 1-100 and 201-300 with coding 50-250 give CDS parts 50-100
                // and 201-250. This CDS takes the mRNA's name.
                for(int i=0; i<mrnaIntervals.size(); i++) {
                    SequenceAnnotationInterval mRNAIntervalPortion = mrnaIntervals.get(i);
                    if(bedRecord.overlaps(mrnaIntervals, i, cdsInterval)) {
                        cdsIntervals.add(bedRecord.intersect(mRNAIntervalPortion, cdsInterval));
                    }
                }
                // When no part overlaps the coding interval, no CDS is added.
                if(!cdsIntervals.isEmpty()) {
                    SequenceAnnotation cdsAnnotation = new SequenceAnnotation(mrnaAnnotation.getName(), "CDS");
                    cdsAnnotation.addIntervals(cdsIntervals);
                    result.add(cdsAnnotation);
                }
            }
        }

        // Qualifiers go on the gene only, and the gene is added last, after any mRNA and CDS.
        geneAnnotation.addQualifiers(bedRecord.getQualifiers());
        result.add(geneAnnotation);
        return result;
    }

    public BedImportBase createImporter(n track, String fileName) {
        return new GeneGroupingImporter(track, fileName);
    }

    public void close() throws IOException {
        // No-op.
    }
}
