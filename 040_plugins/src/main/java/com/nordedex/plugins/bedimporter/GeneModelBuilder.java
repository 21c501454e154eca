/*
 * Converts one parsed BED line into a gene model. The line's interval always becomes a gene
 * annotation that carries the line's qualifiers and is added last to the result. Without blocks, a
 * thick interval adds a single CDS. With blocks, an mRNA is built from the block intervals, and a
 * CDS from each block's overlap with the thick interval.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationTrack;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * converts a BedLineParser to Geneious annotations: a gene, plus mRNA and CDS annotations where blocks and a thick
 * interval are present.
 */
public class GeneModelBuilder extends AnnotationBuilder {
    @Override
    public List<SequenceAnnotation> buildAnnotations(BedLineParser in) throws DocumentImportException {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        SequenceAnnotation geneAnnotation;

        SequenceAnnotationInterval location = in.parseInterval();
        SequenceAnnotationInterval thickInterval = in.getThickInterval();
        BedLineParser.Block[] blocks = in.getBlocks(location);
        if (blocks.length == 0) {
            // Both no-block branches create the same gene. They differ only in whether the thick
            // interval adds a CDS, named after the chromosome value, ahead of the gene in the
            // result.
            if (thickInterval == null) {
                //just treat it as a gene model with no introns or exons
                geneAnnotation = in.createAnnotation(location, "gene");
            } else {
                // actually a CDS exon
                geneAnnotation = in.createAnnotation(location, "gene");
                result.add(new SequenceAnnotation(in.getChromosome(), "CDS", new SequenceAnnotationInterval[]{thickInterval}));
            }
        } else {
            //create gene
            geneAnnotation = in.createAnnotation(location, "gene");
            SequenceAnnotation mrna = new SequenceAnnotation(in.getStrand(), "mRNA");
            List<SequenceAnnotationInterval> intervals = in.toIntervals(location, blocks);
            // Block intervals are reversed on the reverse strand, so both the mRNA and the CDS
            // list them in that strand's order.
            if (in.isReverseStrand()) {
                Collections.reverse(intervals);
            }
            mrna.addIntervals(intervals);

            result.add(mrna);
            // Each block that intersects the thick interval contributes its overlap, and blocks
            // outside it add nothing. If no block overlaps, no CDS is made.
            if (thickInterval != null) {
                List<SequenceAnnotationInterval> cdsIntervals = new NullIgnoringList();
                for (int i = 0; i < intervals.size(); i++) {
                    SequenceAnnotationInterval blockInterval = intervals.get(i);
                    if (in.intersects(intervals, i, thickInterval)) {
                        cdsIntervals.add(in.intersect(blockInterval, thickInterval));
                    }
                }

                if(!cdsIntervals.isEmpty()) {
                    // The CDS takes the mRNA's name.
                    SequenceAnnotation cds = new SequenceAnnotation(mrna.getName(), "CDS");
                    cds.addIntervals(cdsIntervals);
                    result.add(cds);
                }
            }
        }

        // Qualifiers go on the gene only, and the gene is appended after any mRNA and CDS.
        geneAnnotation.addQualifiers(in.getQualifiers());
        result.add(geneAnnotation);

        return result;
    }

    @Override
    public AnnotationLine createLine(AnnotationTrack track, String currentChromosome) {
        return new SimpleAnnotationLine(track, currentChromosome);
    }

    /**
     * Nothing to release, because this builder keeps no state between lines.
     */
    @Override
    public void close() throws IOException {
        // no-op
    }
}
