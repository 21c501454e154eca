/*
 * Builds the annotations for one BED line. There is always a gene; depending on whether block
 * columns exist, there is also either a single-interval CDS or an mRNA made of the blocks plus a
 * CDS cut from them. The gene receives the line's qualifiers and is added last, so callers see the
 * mRNA and CDS, when present, before it.
 */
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

/**
 * Produces gene, mRNA and CDS annotations from a BED line
 *
 */
public class BedAnnotationBuilder extends AnnotationBuilder {
    @Override
    public List<SequenceAnnotation> a(k line) throws DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        SequenceAnnotationInterval geneInterval = line.q();
        SequenceAnnotationInterval cdsInterval = line.r();

        SequenceAnnotation gene;
        k.a[] blocks = line.a(geneInterval);
        //If there are no block (EXON) coordinates, the CDS co-ords become a single CDS annotation
        if (blocks.length == 0) {
            // With no blocks, the CDS, if there is one, is a single interval named by line.f().
            // For a BedLine that is the name column, or the chrom column when there is no name
            // column.
            if(cdsInterval == null) {
                gene = line.b(geneInterval);
            } else {
                gene = line.b(geneInterval);
                annotations.add(new SequenceAnnotation(line.f(), "CDS", new SequenceAnnotationInterval[] {cdsInterval}));
            }
        } else { // We have blocks to create an mRNA out of
            gene = line.b(geneInterval);
            SequenceAnnotation mRna = new SequenceAnnotation(line.h(), "mRNA");
            LinkedList<SequenceAnnotationInterval> mRnaIntervals = line.a(geneInterval, blocks);
            // For a reverse-strand line the mRNA intervals are reversed, so both they and the CDS
            // pieces collected below run right to left.
            if(line.m().isDirectedLeft()) {
                Collections.reverse(mRnaIntervals);
            }
            mRna.addIntervals(mRnaIntervals);
            annotations.add(mRna);
            if (cdsInterval != null) {
                // Null intersections are discarded by the list
                List<SequenceAnnotationInterval> cdsIntervals = new NullIgnoringList<SequenceAnnotationInterval>();
                // Each mRNA interval that passes line.a(mRnaIntervals, i, cdsInterval) contributes
                // its overlap with the CDS range, in mRNA order.
                for (int i = 0; i < mRnaIntervals.size(); i++) {
                    SequenceAnnotationInterval mRnaInterval = mRnaIntervals.get(i);
                    if(line.a(mRnaIntervals, i, cdsInterval)) {
                        cdsIntervals.add(line.a(mRnaInterval, cdsInterval));
                    }
                }
                // If no block overlaps the CDS range, no CDS annotation is added. When one is
                // added, it takes the mRNA's name.
                if (!cdsIntervals.isEmpty()) {
                    //if we have a CDS
                    SequenceAnnotation cds = new SequenceAnnotation(mRna.getName(), "CDS");
                    cds.addIntervals(cdsIntervals);
                    annotations.add(cds);
                }
            }
        }

        gene.addQualifiers(line.g());
        annotations.add(gene);

        return annotations;
    }


    @Override
    public j a(com.nordedex.fileimportexport.annotationimporter.a.q<AnnotationOutput> annotationFilter, String name) {
        return new m(annotationFilter, name);
    }

    /**
     * Nothing is held that needs releasing.
     */
    @Override
    public void b() throws IOException {
    }
}
