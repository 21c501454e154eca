/*
 * Expands each BED record into transcript annotations: a main annotation for the whole record, an
 * mRNA of exons when the record has blocks, and a CDS taken from the thick interval. Without
 * blocks, the thick interval alone becomes a single-interval CDS. With blocks, the CDS is made of
 * the overlap between each coding exon and the thick interval. The worker for this reader is a
 * TranscriptGroupParser, which groups the output by gene.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.support.AnnotationOutput;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranscriptBedParser extends BedAnnotationReader {
    @Override
    public List<SequenceAnnotation> readAnnotations(BedRecord line) throws DocumentImportException {

        // Each block corresponds to an exon in BED format
        List<SequenceAnnotation> lines = new ArrayList<SequenceAnnotation>();

        SequenceAnnotationInterval mainInterval = line.getMainInterval();
        SequenceAnnotationInterval thickInterval = line.getThickInterval();
        BedRecord.BedBlock[] blocks = line.getBlocks(mainInterval);
        
        SequenceAnnotation annotation;
        // On the blockless path the CDS, if present, uses the thick interval directly and is named
        // with getName; the block path instead names the mRNA with getNameForKey.
        if(blocks.length == 0) {
            if (thickInterval == null) {
                annotation = line.createAnnotation(mainInterval);
            } else {
                annotation = line.createAnnotation(mainInterval);
                lines.add(new SequenceAnnotation(line.getName(), "CDS", new SequenceAnnotationInterval[] {thickInterval}));
            }
        } else {
            annotation = line.createAnnotation(mainInterval);
            SequenceAnnotation mRNA = new SequenceAnnotation(line.getNameForKey(), "mRNA");
            List<SequenceAnnotationInterval> exons = line.buildExons(mainInterval, blocks);
            // For reverse-strand records the exon list is reversed before isCdsExon sees it, so
            // the indices it receives follow the reversed order.
            if (line.isReverseStrand()) {
                Collections.reverse(exons);
            }
            mRNA.addIntervals(exons);
            lines.add(mRNA);

            if (thickInterval != null) {
                // Intersections go into a NullIgnoringList, and a CDS is built only if at least
                // one entry remains.
                List<SequenceAnnotationInterval> cdsExons = new NullIgnoringList<SequenceAnnotationInterval>();

                for (int i = 0; i < exons.size(); i++) {
                    SequenceAnnotationInterval exon = exons.get(i);
                    
                    if(line.isCdsExon(exons, i, thickInterval)) {
                        cdsExons.add(line.intersect(exon, thickInterval));
                    }
                }
                // No CDS annotation is added when no exon qualifies.
                if(!cdsExons.isEmpty()) {
                    SequenceAnnotation cds = new SequenceAnnotation(mRNA.getName(), "CDS");

                    cds.addIntervals(cdsExons);
                    lines.add(cds);
                }
            }
        }
        // The main annotation is added last, after the mRNA and CDS, and is the only one that
        // carries the record's qualifiers.
        annotation.addQualifiers(line.getQualifiers());
        lines.add(annotation);
        return lines;
    }

    @Override
    public BedImportWorker createWorker(AnnotationOutput<AnnotationCollector> output, String customType) {
        // Annotations from this reader are grouped by gene instead of being stored as they arrive.
        return new TranscriptGroupParser(output, customType);
    }

    @Override
    public void finish() throws IOException {

    }
}
