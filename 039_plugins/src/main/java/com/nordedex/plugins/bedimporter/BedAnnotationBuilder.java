package com.nordedex.plugins.bedimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import unnamed.TokenSource;

/**
 * Builds 1-3 {@link SequenceAnnotation} objects from a {@link BedRecord}, depending on which fields are present.
 * See {@link #buildAnnotations} for details.
 *
 */
public class BedAnnotationBuilder extends AnnotationBuilder {

    /**
     * Builds 1-3 {@link SequenceAnnotation} objects from a {@link BedRecord}.
     * <p/>
     * If the BED contains only the required fields, this method will return:
     * <li>A single annotation of type "gene"
     * <p/>
     * If the BED contains the optional "blocked" fields, this method will return:
     * <li>A single annotation of type "gene"
     * <li>A single annotation of type "mRNA", whose intervals specified by the blocked fields and whose name is taken from the BED name field
     * <p/>
     * If the BED contains the optional "thick" fields, this method will return:
     * <li>A single annotation of type "gene"
     * <li>If the BED does not contain the optional "blocked" fields, a single annotation of type "CDS", specified by the thick coordinates
     *
     * <li>If the BED contains the optional "blocked" fields, this method will instead return:
     * <li>A single annotation of type "mRNA", whose intervals specified by the blocked fields and whose name is taken from the BED name field
     * <li>A single annotation of type "CDS", specified by the thick coordinates and name taken from the BED name field of the "mRNA" annotation
     * <p/>
     * For the latter case, the CDS intervals are the intersections between the blocks and the thick region
     *
     * @param record a single line of a BED file.
     * @return the annotations
     * @throws DocumentImportException if the record is badly formed.
     */
    
    public List<SequenceAnnotation> buildAnnotations(BedRecord record) throws DocumentImportException {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceAnnotationInterval geneInterval = record.getInterval();
        SequenceAnnotationInterval thickRegion = record.getThickRegion();
        BedRecord.BedBlock[] blocks = record.getBlocks(geneInterval);
        SequenceAnnotation geneAnnotation;
        // With no blocks the gene gets a single interval, and a CDS is added only when thick
        // columns exist. The CDS takes the annotation name, not the display name.
        if(blocks.length == 0) {
            if (thickRegion == null) {
                geneAnnotation = record.buildGeneAnnotation(geneInterval);
            } else {
                geneAnnotation = record.buildGeneAnnotation(geneInterval);
                SequenceAnnotation cds = new SequenceAnnotation(record.getAnnotationName(), "CDS", new SequenceAnnotationInterval[]{thickRegion});
                result.add(cds);
            }
        } else {
            //also add the interval for the unspliced gene
            geneAnnotation = record.buildGeneAnnotation(geneInterval);  //we create this anyway as all annotations in the .bed can have qualifiers attached to them, not just the gene

            //add the mRNA feature
            SequenceAnnotation mRNA = new SequenceAnnotation(record.getDisplayName(), "mRNA");
            LinkedList<SequenceAnnotationInterval> intervals = record.toIntervals(geneInterval, blocks);
            if(record.isReverseStrand()) {
                // On the reverse strand the blocks are listed in transcription order, from right
                // to left.
                Collections.reverse(intervals);
            }
            mRNA.addIntervals(intervals);
            result.add(mRNA);

            if (thickRegion != null) {
                //add the CDS feature - exons can be split across several annotation intervals
                //we shouldn't consider exons that only cover UTRs at all.
                List<SequenceAnnotationInterval> cds = new NullIgnoringList<SequenceAnnotationInterval>();
                for(int i = 0; i < intervals.size(); i++) {
                    SequenceAnnotationInterval blockInterval = intervals.get(i);
                    // Blocks that lie wholly outside the thick region are UTR-only and are
                    // skipped. Overlapping blocks are clipped to the thick region.
                    if(record.overlapsFeature(intervals, i, thickRegion)) {
                        cds.add(record.intersect(blockInterval, thickRegion));
                    }
                }
                // Nothing is added when no block meets the thick region, for example when the
                // thick region is empty.
                if(!cds.isEmpty()) {
                    SequenceAnnotation cdsAnnotation = new SequenceAnnotation(mRNA.getName(), "CDS");
                    cdsAnnotation.addIntervals(cds);
                    result.add(cdsAnnotation);
                }
            }
        }

        //finally add the gene interval and qualifiers
        geneAnnotation.addQualifiers(record.buildQualifiers());
        result.add(geneAnnotation);
        return result;
    }

    public AnnotationReader createReader(TokenSource<LineToken> lineSource, String name) {
        return new LineAnnotationReader(lineSource, name);
    }

    
    public void close() throws IOException {}
}
