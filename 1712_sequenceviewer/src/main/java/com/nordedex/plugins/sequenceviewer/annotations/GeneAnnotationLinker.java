/*
 * Groups ncRNA, misc_RNA, mRNA and CDS annotations by their "gene" qualifier value. Each gene
 * annotation with a single interval then gets interval overrides listing the merged intervals of
 * every linked type, followed by its own interval. addAnnotation fills geneGroups and genes, both
 * created on first need, and applyGeneLinks must run only after every annotation has been added.
 * linkGeneAnnotations drives both steps but returns at once while isEnabled returns false, or when
 * the list is null or empty.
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

public class GeneAnnotationLinker {

    /**
     * This key is used both to read the gene name and as the type label of the reference interval
     * appended last.
     */
    private static final String geneQualifierKey = "gene";

    /**
     * Gene linking is currently disabled.
     * @return always false
     */
    public static boolean isEnabled() {
        return false;
    }


    public static void linkGeneAnnotations(List<SequenceAnnotationWrapper> wrappers) {
        if(!isEnabled() || wrappers == null || wrappers.isEmpty()) {
            return;
        }
        GeneAnnotationLinker linker = new GeneAnnotationLinker();
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            linker.addAnnotation(wrapper);
        }

        linker.applyGeneLinks();
    }

    /**
     * List position is the typeIndex used for a collector's slots, and collectLinkedFeatures emits
     * types in this order.
     */
    public static List<String> supportedTypes = Arrays.asList(new String[]{
            "ncRNA",
            "misc_RNA",
            "mRNA",
            "CDS"
    });

    /**
     * Keyed by gene qualifier value. The map stays null until a supported annotation with a
     * non-empty name arrives.
     */
    private Map<String, GeneIntervalCollector> geneGroups;

    /**
     * Holds only annotations of type "gene" that have exactly one interval.
     */
    private List<SequenceAnnotationWrapper> genes;

    public static boolean isSupportedType(String typeName) {
        return supportedTypes.indexOf(typeName) >= 0;
    }

    private static class GeneIntervalCollector {
        List<Set<SequenceAnnotationInterval>> typeIntervals = null;

        public void addIntervals(SequenceAnnotationWrapper wrapper, int typeIndex) {
            if(typeIntervals == null) {
                // The list is pre-filled with one null per supported type so that set(typeIndex)
                // works. Slots for types never seen stay null.
                typeIntervals = new ArrayList<Set<SequenceAnnotationInterval>>(supportedTypes.size());
                for(int i = 0; i < GeneAnnotationLinker.supportedTypes.size(); i++) {
                    typeIntervals.add(null);
                }
            }

            Set<SequenceAnnotationInterval> areas = typeIntervals.get(typeIndex);
            if(areas == null) {
                areas = new LinkedHashSet<SequenceAnnotationInterval>();
                typeIntervals.set(typeIndex, areas);
            }
            // The LinkedHashSet drops intervals repeated across annotations of the same gene and
            // type, and keeps first-seen order.
            areas.addAll(wrapper.getIntervals());
        }

        private static List<SequenceAnnotationInterval> mergeIntervals(Set<SequenceAnnotationInterval> intervals) {
            if(intervals == null) {
                return Collections.emptyList();
            }
            else {
                // A null slot yields an empty list. Otherwise the collected intervals are copied
                // into a list and passed to merge.
                return SequenceAnnotationInterval.merge(new ArrayList<SequenceAnnotationInterval>(intervals), true);
            }
        }
        /**
         * For a gene with two mRNA intervals that merge into one and a single CDS interval, this
         * returns mRNA, CDS, then the gene interval. If no intervals were collected, the result is
         * empty and no gene entry is added.
         */
        public List<GeneQualifiedInterval> collectLinkedFeatures(final SequenceAnnotationInterval reference) {
            List<GeneQualifiedInterval> intervals = new ArrayList<GeneQualifiedInterval>();
            // typeIntervals is non-null here because addAnnotation calls addIntervals right after
            // creating a collector.
            for(int i = 0; i < typeIntervals.size(); i++) {
                Set<SequenceAnnotationInterval> areas = typeIntervals.get(i);
                for(SequenceAnnotationInterval a : mergeIntervals(areas)) {
                    intervals.add(new GeneQualifiedInterval(a, GeneAnnotationLinker.supportedTypes.get(i)));
                }
            }
            if(!intervals.isEmpty()) {
                intervals.add(new GeneQualifiedInterval(reference, geneQualifierKey));
            }
            return intervals;
        }
    }


    GeneAnnotationLinker() {

    }

    public void addAnnotation(SequenceAnnotationWrapper wrapper) {
        String type = wrapper.getType();
        int typeIndex = supportedTypes.indexOf(type);
        if(typeIndex >= 0) {
            String name = wrapper.getQualifierValue(geneQualifierKey);
            // An empty gene name leaves the annotation ungrouped.
            if(name.length() > 0) {
                if(geneGroups == null) {
                    geneGroups = new HashMap<String, GeneIntervalCollector>();
                }
                GeneIntervalCollector collector = geneGroups.get(name);
                if(collector == null) {
                    collector = new GeneIntervalCollector();
                    geneGroups.put(name, collector);
                }
                collector.addIntervals(wrapper, typeIndex);
            }
        }
        // Gene annotations are matched to groups later, in applyGeneLinks, through their own gene
        // qualifier.
        if(type.equals("gene") && wrapper.getNumberOfIntervals() == 1) {
            if(genes == null) {
                genes = new ArrayList<SequenceAnnotationWrapper>();
            }
            genes.add(wrapper);
        }
    }

    public void applyGeneLinks() {
        if(genes == null) {
            return;
        }
        for (SequenceAnnotationWrapper gene : genes) {
            List<SequenceAnnotationInterval> intervals = gene.getIntervals();
            // A gene with no matching group, or no groups at all, gets null passed as its
            // overrides.
            GeneIntervalCollector collector = geneGroups != null ? geneGroups.get(gene.getQualifierValue(geneQualifierKey)) : null;
            List<GeneQualifiedInterval> overrideIntervals = null;
            if(collector != null) {
                // The gene's first and only interval is the reference appended at the end of the
                // linked list.
                overrideIntervals = collector.collectLinkedFeatures(intervals.get(0));
            }
            gene.setIntervalOverrides(overrideIntervals);
        }
    }

    public static class GeneQualifiedInterval {
        final SequenceAnnotationInterval interval;
        final String type;

        public GeneQualifiedInterval(SequenceAnnotationInterval interval, String type) {
            this.interval = interval;
            this.type = type;
        }

        /**
         * Two instances are equal when both interval and type are equal, treating nulls as equal.
         * hashCode combines the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GeneQualifiedInterval that = (GeneQualifiedInterval) o;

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
