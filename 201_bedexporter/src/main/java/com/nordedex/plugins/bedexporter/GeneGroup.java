/*
 * Groups a gene annotation with its child annotations and picks the BED layout that suits them.
 * classify compares the gene's single interval with any mRNA and CDS children and returns the Type
 * whose formatter turns the group into lines, and describe supplies the group's BedColors colour.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.bedimporter.BedColors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GeneGroup {
    SequenceAnnotation gene;
    final List<SequenceAnnotation> children;
    /**
     * Counts calls to setGene and addChild, so calling setGene twice counts two annotations.
     */
    int annotationCount = 0;

    GeneGroup() {
        children = new ArrayList<SequenceAnnotation>();
    }

    void setGene(SequenceAnnotation gene) {
        this.gene = gene;
        annotationCount++;
    }
    void addChild(SequenceAnnotation child) {
        children.add(child);
        annotationCount++;
    }

    /**
     * A missing gene, a gene whose type is not gene, or a gene without exactly one interval gives
     * Neither. With an mRNA present, more than one mRNA or CDS gives Neither. Without an mRNA, one
     * single-interval CDS inside the gene gives Prokaryotic, and zero or several CDS give
     * JustGene.
     */
    Type classify() {
        if (gene == null || !gene.getType().equals("gene")) return Type.Neither;

        List<SequenceAnnotationInterval> geneIntervals = gene.getIntervals();
        if(geneIntervals.size() != 1) {
            return Type.Neither;
        }
        SequenceAnnotationInterval geneInterval = geneIntervals.get(0);

        List<SequenceAnnotation> cdss = SequenceUtilities.getAnnotationsOfType(children, "CDS");
        List<SequenceAnnotation> mrnas = SequenceUtilities.getAnnotationsOfType(children, "mRNA");

        if (!mrnas.isEmpty()) {
            if(mrnas.size() > 1 || cdss.size() > 1) {
                return Type.Neither;
            }
            // looks like this might be a eukaryotic gene
            if (cdss.isEmpty()) {
                // an mRNA but no CDS: treat as eukaryotic and export the mrna coordinates
                return Type.Eukaryotic;
            } else {
                // check the regions covered by the CDS match the regions covered by the mRNA
                List<SequenceAnnotationInterval> cdsIntervals = cdss.get(0).getIntervals();
                SequenceAnnotationInterval cdsOverallInterval = Type.getContainingInterval(cdsIntervals);
                // The CDS span must lie inside the gene, and the CDS intervals must then equal, as
                // a set, the mRNA intervals clipped to that span. Example: exons 1-100 and 201-300
                // with CDS 51-100 and 201-250 clip to exactly those CDS pieces, so the group is
                // Eukaryotic.
                if(!geneInterval.contains(cdsOverallInterval)) {
                    return Type.Neither;
                }
                SequenceAnnotation mrna = mrnas.get(0);
                Set<SequenceAnnotationInterval> overlaps = findOverlaps(cdsOverallInterval, mrna.getIntervals());
                if(overlaps.equals(new HashSet<SequenceAnnotationInterval>(cdsIntervals))) {
                    return Type.Eukaryotic;
                } else {
                    return Type.Neither;
                }
            }
        } else if (cdss.size() == 1) {
            List<SequenceAnnotationInterval> cdsIntervals = cdss.get(0).getIntervals();
            if(cdsIntervals.size() != 1) {
                return Type.Neither;
            }
            return geneInterval.contains(cdsIntervals.get(0)) ? Type.Prokaryotic : Type.Neither;
        } else {
            return Type.JustGene;
        }
    }

    /**
     * Intersects each mRNA interval with the CDS span, keeping inclusive overlaps as short as one
     * base and skipping intervals that miss it. The results take the span's direction, and
     * duplicates merge in the set.
     */
    private Set<SequenceAnnotationInterval> findOverlaps(SequenceAnnotationInterval cdsParentInterval, List<SequenceAnnotationInterval> mrnaIntervals) {
        Set<SequenceAnnotationInterval> result = new HashSet<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval mrnaInterval : mrnaIntervals) {
            int start = Math.max(cdsParentInterval.getMinimumIndex(), mrnaInterval.getMinimumIndex());
            int end = Math.min(cdsParentInterval.getMaximumIndex(), mrnaInterval.getMaximumIndex());
            if (end >= start) {
                result.add(new SequenceAnnotationInterval(start, end, cdsParentInterval.getDirection()));
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeneGroup geneGroup = (GeneGroup) o;

        // Equality requires the same gene, the same children in the same order and the same count.
        return annotationCount == geneGroup.annotationCount
                && !(children != null ? !children.equals(geneGroup.children) : geneGroup.children != null)
                && !(gene != null ? !gene.equals(geneGroup.gene) : geneGroup.gene != null);

    }

    @Override
    public int hashCode() {
        int result = gene != null ? gene.hashCode() : 0;
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + annotationCount;
        return result;
    }

    public String describe() {
        List<SequenceAnnotation> all = new ArrayList<SequenceAnnotation>();
        // The gene goes in first, ahead of the children, and is added even when it is null.
        all.add(gene);
        all.addAll(children);
        return BedColors.getColor(all);
    }
}
