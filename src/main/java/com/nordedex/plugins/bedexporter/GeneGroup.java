/*
 * Holds one gene annotation and its child annotations, and decides from the gene, CDS and mRNA
 * layout which BED writer in Type fits the group. AnnotationGrouper fills groups through setGene
 * and addSubAnnotation. Then classify picks the writer, and formatAnnotations supplies the color
 * column.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.bedimporter.ColorUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GeneGroup {
    SequenceAnnotation gene;
    final List<SequenceAnnotation> subAnnotations;
    /**
     * Number of annotations filed into the group, used to advance progress. setGene adds one even
     * when it replaces an earlier gene.
     */
    int annotationCount = 0;

    GeneGroup() {
        this.subAnnotations = new ArrayList<SequenceAnnotation>();
    }

    void setGene(SequenceAnnotation ann) {
        gene = ann;
        annotationCount++;
    }

    void addSubAnnotation(SequenceAnnotation ann) {
        subAnnotations.add(ann);
        annotationCount++;
    }

    /**
     * The rules run in order. A group without a single-interval annotation of type "gene" as its
     * gene is Neither. With no mRNA, exactly one single-interval CDS inside the gene gives
     * Prokaryotic, any other lone CDS gives Neither, and zero or several CDSs give JustGene. With
     * mRNAs present, anything but one mRNA with at most one CDS is Neither, and one mRNA with no
     * CDS is Eukaryotic.
     */
    Type classify() {
        if(gene == null || !gene.getType().equals("gene")) {
            return Type.Neither;
        }
        List<SequenceAnnotationInterval> geneIntervals = gene.getIntervals();
        if(geneIntervals.size() != 1) {
            return Type.Neither;
        }

        SequenceAnnotationInterval geneInterval = geneIntervals.get(0);
        List<SequenceAnnotation> cdss = SequenceUtilities.getAnnotationsOfType(subAnnotations, "CDS");
        List<SequenceAnnotation> mrnas = SequenceUtilities.getAnnotationsOfType(subAnnotations, "mRNA");

        if(mrnas.isEmpty()) {
            if(cdss.size() == 1) {
                List<SequenceAnnotationInterval> cdsIntervals = cdss.get(0).getIntervals();
                if (cdsIntervals.size() == 1) {
                    if(geneInterval.contains(cdsIntervals.get(0))) {
                        return Type.Prokaryotic;
                    }
                }
                return Type.Neither;
            }
            return Type.JustGene;
        }
        if(mrnas.size() != 1 || cdss.size() > 1) {
            return Type.Neither;
        }

        if(cdss.isEmpty()) {
            return Type.Eukaryotic;
        }

        List<SequenceAnnotationInterval> cdsIntervals = cdss.get(0).getIntervals();
        SequenceAnnotationInterval cds = Type.getContainingInterval(cdsIntervals);

        // The CDS span must fit inside the gene. Clipping that span to each mRNA interval must
        // then reproduce the set of CDS intervals under interval equality. For example, exons
        // 1..100 and 201..300 with CDS parts 50..100 and 201..250 give a span of 50..250, which
        // clips to 50..100 and 201..250.
        if(!geneInterval.contains(cds)) {
            return Type.Neither;
        }

        List<SequenceAnnotationInterval> mrnaIntervals = mrnas.get(0).getIntervals();
        Set<SequenceAnnotationInterval> overlap = intersectIntervals(cds, mrnaIntervals);

        if(overlap.equals(new HashSet<SequenceAnnotationInterval>(cdsIntervals))) {
            return Type.Eukaryotic;
        }
        return Type.Neither;
    }

    /**
     * Clips each listed interval to the given span and keeps those with any overlap. Bounds are
     * inclusive, so a one-base overlap survives, and every result takes the span's direction.
     */
    private Set<SequenceAnnotationInterval> intersectIntervals(SequenceAnnotationInterval gene, List<SequenceAnnotationInterval> cdsIntervals) {
        Set<SequenceAnnotationInterval> overlap = new HashSet<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval sequenceAnnotationInterval : cdsIntervals) {
            int min = Math.max(gene.getMinimumIndex(), sequenceAnnotationInterval.getMinimumIndex());
            int max = Math.min(gene.getMaximumIndex(), sequenceAnnotationInterval.getMaximumIndex());
            if(max >= min) {
                overlap.add(new SequenceAnnotationInterval(min, max, gene.getDirection()));
            }
        }
        return overlap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeneGroup geneGroup = (GeneGroup) o;

        // Equality and hash use the mutable gene, children and count, so a group's hash changes as
        // annotations are added.
        if (annotationCount != geneGroup.annotationCount) return false;
        if (subAnnotations != null ? !subAnnotations.equals(geneGroup.subAnnotations) : geneGroup.subAnnotations != null)
            return false;
        if (gene != null ? !gene.equals(geneGroup.gene) : geneGroup.gene != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = gene != null ? gene.hashCode() : 0;
        result = 31 * result + (subAnnotations != null ? subAnnotations.hashCode() : 0);
        result = 31 * result + annotationCount;
        return result;
    }

    /**
     * Takes the color from the gene and all children together; callers only use this on groups
     * that have a gene.
     */
    public String formatAnnotations() {
        List<SequenceAnnotation> anns = new ArrayList<SequenceAnnotation>();
        anns.add(gene);
        anns.addAll(subAnnotations);
        return ColorUtils.commonColor(anns);
    }
}
