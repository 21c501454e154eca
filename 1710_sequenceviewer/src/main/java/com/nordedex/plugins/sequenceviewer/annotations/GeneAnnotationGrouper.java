/*
 * Collects annotation wrappers of the ncRNA, misc_RNA, mRNA and CDS types by their gene qualifier
 * value. It then gives each single-interval gene annotation the merged intervals of its matching
 * group plus its own interval, each tagged with its annotation kind. groupGeneAnnotations drives
 * the work: addWrapper must see every wrapper before linkGeneIntervals runs, and both collections
 * start null and are created on first use. The whole pass runs only when isEnabled returns true.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the data model for grouping gene annotations with the ncRNA, misc_RNA, mRNA and CDS
 * annotations that share their gene qualifier.
 */
public class GeneAnnotationGrouper {

    private static final String GENE_QUALIFIER = "gene";
    /**
     * A type's position in this list is the index GeneIntervalGroup uses; for example, mRNA is
     * index 2.
     */
    public static List<String> annotationTypes = Arrays.asList("ncRNA", "misc_RNA", "mRNA", "CDS");

    public static boolean isEnabled() {
        return false;
    }

    public static void groupGeneAnnotations(List<SequenceAnnotationWrapper> wrappers) {
        if (isEnabled() && wrappers != null && !wrappers.isEmpty()) {
            GeneAnnotationGrouper grouper = new GeneAnnotationGrouper();
            for (SequenceAnnotationWrapper wrapper : wrappers) {
                grouper.addWrapper(wrapper);
            }
            grouper.linkGeneIntervals();
        }
    }

    private Map<String, GeneIntervalGroup> groupsByGene;
    private List<SequenceAnnotationWrapper> geneWrappers;

    /**
     * Per-gene buckets of intervals, one set per coding type.
     */
    private static class GeneIntervalGroup {
        // Intervals keyed by the index of annotationTypes
        List<Set<SequenceAnnotationInterval>> intervalsByType = null;

        public void addWrapper(SequenceAnnotationWrapper wrapper, int index) {
            // The list is created on first use with one null slot per type, so types with no
            // wrappers never get a set.
            if (intervalsByType == null) {
                intervalsByType = new ArrayList<Set<SequenceAnnotationInterval>>(annotationTypes.size());
                for (int i = 0; i < annotationTypes.size(); i++) intervalsByType.add(null);
            }

            Set<SequenceAnnotationInterval> intervalSet = intervalsByType.get(index);
            if (intervalSet == null) {
                intervalSet = new LinkedHashSet<SequenceAnnotationInterval>();
                intervalsByType.set(index, intervalSet);
            }
            // The LinkedHashSet drops intervals already seen for this type while keeping
            // first-seen order.
            intervalSet.addAll(wrapper.getIntervals());
        }

        private static List<SequenceAnnotationInterval> mergeIntervals(Set<SequenceAnnotationInterval> intervals) {
            // A null set means no wrapper of that type reached this group. Otherwise a copy of the
            // intervals is merged by SequenceAnnotationInterval.merge.
            if (intervals == null) return Collections.emptyList();
            return SequenceAnnotationInterval.merge(new ArrayList<SequenceAnnotationInterval>(intervals), true);
        }

        public List<TypedInterval> buildTypedIntervals(SequenceAnnotationInterval geneInterval) {
            List<TypedInterval> typedIntervals = new ArrayList<TypedInterval>();

            // Output follows the annotationTypes order, so ncRNA intervals come before CDS ones,
            // and the gene interval is appended last.
            for (int i = 0; i < intervalsByType.size(); i++) {
                Set<SequenceAnnotationInterval> intervalSet = intervalsByType.get(i);
                for (SequenceAnnotationInterval interval : mergeIntervals(intervalSet)) {
                    typedIntervals.add(new TypedInterval(interval, annotationTypes.get(i)));
                }
            }
            if (!typedIntervals.isEmpty()) {
                // Only add gene interval if there are interesting intervals
                typedIntervals.add(new TypedInterval(geneInterval, GENE_QUALIFIER));
            }
            return typedIntervals;
        }
    }

    public static boolean isCodingType(String type) {
        return annotationTypes.indexOf(type) >= 0;
    }

    GeneAnnotationGrouper() {
    }

    public void addWrapper(SequenceAnnotationWrapper wrapper) {
        String type = wrapper.getType();
        // A wrapper can feed both paths. Coding types with a non-empty gene value go into a group,
        // and gene-type wrappers with exactly one interval are kept for linking.
        int typeIndex = annotationTypes.indexOf(type);
        if (typeIndex >= 0) {
            String gene = wrapper.getQualifierValue(GENE_QUALIFIER);
            if (gene.length() > 0) {
                if (groupsByGene == null) groupsByGene = new HashMap<String, GeneIntervalGroup>();
                GeneIntervalGroup group = groupsByGene.get(gene);
                if (group == null) {
                    group = new GeneIntervalGroup();
                    groupsByGene.put(gene, group);
                }
                group.addWrapper(wrapper, typeIndex);

            }
        }
        if (type.equals(GENE_QUALIFIER) && wrapper.getNumberOfIntervals() == 1) {
            if (geneWrappers == null) {
                geneWrappers = new ArrayList<SequenceAnnotationWrapper>();
            }
            geneWrappers.add(wrapper);
        }
    }


    public void linkGeneIntervals() {
        if (geneWrappers == null) return;

        // Each kept gene annotation gets the typed intervals of the group that shares its gene
        // value, or null when no such group exists. The result is an empty list when the group
        // yields no intervals.
        for (SequenceAnnotationWrapper geneWrapper : geneWrappers) {
            List<SequenceAnnotationInterval> intervals = geneWrapper.getIntervals();
            GeneIntervalGroup group = null;
            if (groupsByGene != null) {
                group = groupsByGene.get(geneWrapper.getQualifierValue(GENE_QUALIFIER));
            }
            List<TypedInterval> geneIntervals = null;
            if (group != null) {
                // Only the first interval is used, since addWrapper kept only gene wrappers with
                // exactly one interval.
                geneIntervals = group.buildTypedIntervals(intervals.get(0));
            }
            geneWrapper.setGeneIntervals(geneIntervals);
        }
    }


    /**
     * An interval tagged with the annotation type it came from, or with the gene qualifier name
     * for the gene's own span.
     */
    public static class TypedInterval {

        final SequenceAnnotationInterval interval;
        final String type;

        public TypedInterval(SequenceAnnotationInterval interval, String type) {
            this.interval = interval;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and the hash both use the interval and the type and tolerate nulls, so the
            // same span under two types counts as two distinct values.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TypedInterval that = (TypedInterval) o;

            if (interval != null ? !interval.equals(that.interval) : that.interval != null) return false;
            if (type != null ? !type.equals(that.type) : that.type != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = interval != null ? interval.hashCode() : 0;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            return result;
        }
    }
}
