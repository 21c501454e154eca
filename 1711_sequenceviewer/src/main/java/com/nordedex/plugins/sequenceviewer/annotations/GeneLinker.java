/*
 * Links each gene annotation to the transcript annotations (ncRNA, misc_RNA, mRNA, CDS) that name
 * it in their gene qualifier. addAnnotation is called first for every annotation. It files
 * transcript intervals into a bucket per gene and collects gene annotations that have a single
 * interval. assignLinks then gives each collected gene the merged transcript intervals of its
 * bucket plus its own interval. linkAll runs these steps in order, but returns at once while
 * isEnabled reports false.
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

public class GeneLinker {
    private static final String geneType = "gene";
    public static boolean isEnabled() {
        // Gene linking is currently switched off
        return false;
    }

    public static void linkAll(List<SequenceAnnotationWrapper> annotationWrapperList) {
        if(!isEnabled() || annotationWrapperList == null || annotationWrapperList.isEmpty()) {
            return;
        }
        GeneLinker linker = new GeneLinker();
        for(SequenceAnnotationWrapper wrapper : annotationWrapperList) {
            linker.addAnnotation(wrapper);
        }
        linker.assignLinks();
    }
    public static boolean isTranscriptType(String type) {
        // Membership is an exact string match against transcriptTypes.
        return transcriptTypes.indexOf(type) >= 0;
    }

    /**
     * Holds the transcript intervals for one gene name, split by transcript type.
     */
    private static class GeneBucket
    {
        /**
         * One slot per transcriptTypes entry, at the same position, created on first use; a slot
         * stays null until an interval of that type arrives.
         */
        List<Set<SequenceAnnotationInterval>> intervalsByType = null;

        public void addIntervals(SequenceAnnotationWrapper wrapper, int index) {
            if (intervalsByType == null)
            {
                intervalsByType = new ArrayList<Set<SequenceAnnotationInterval>>(transcriptTypes.size());
                for (int i = 0; i < transcriptTypes.size(); ++i) {
                    intervalsByType.add(null);
                }
            }

            Set<SequenceAnnotationInterval> typedIntervals = intervalsByType.get(index);
            if (typedIntervals == null) {
                // A LinkedHashSet drops intervals equal to one already held while keeping the
                // order they arrived in.
                typedIntervals = new LinkedHashSet<SequenceAnnotationInterval>();
                intervalsByType.set(index, typedIntervals);
            }

            typedIntervals.addAll(wrapper.getIntervals());
        }

        private static List<SequenceAnnotationInterval> mergeIntervals(Set<SequenceAnnotationInterval> typedIntervals) {
            // An empty slot yields an empty list, so a type with no transcripts adds nothing to
            // the links.
            if (typedIntervals == null) {
                return Collections.emptyList();
            }
            else {
                List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(typedIntervals);
                return SequenceAnnotationInterval.merge(intervals, true);
            }
        }

        /**
         * Links follow transcriptTypes order, with the gene's own interval last. If every slot is
         * empty the result is empty and the gene gets no self-link. intervalsByType is set here
         * because addAnnotation calls addIntervals right after it creates a bucket.
         */
        public List<TypedInterval> findLinks(SequenceAnnotationInterval geneInterval) {
            List<TypedInterval> typedIntervals = new ArrayList<TypedInterval>();
            for (int i = 0; i < intervalsByType.size(); ++i)
            {
                for (SequenceAnnotationInterval interval : mergeIntervals(intervalsByType.get(i))) {
                    typedIntervals.add(new TypedInterval(interval, transcriptTypes.get(i)));
                }
            }

            if (typedIntervals.isEmpty()) {
                return typedIntervals;
            }

            // also link to the gene
            typedIntervals.add(new TypedInterval(geneInterval, "gene"));
            return typedIntervals;
        }
    }

    /**
     * Position in this list is the slot index GeneBucket uses, so it also sets the order of the
     * links.
     */
    public static List<String> transcriptTypes = Arrays.asList("ncRNA", "misc_RNA", "mRNA", "CDS");

    /**
     * Both fields are created lazily and stay null when no matching annotation was added;
     * assignLinks checks both for null.
     */
    private Map<String, GeneBucket> geneBuckets;
    private List<SequenceAnnotationWrapper> geneAnnotations;

    GeneLinker() {
    }

    public void addAnnotation(SequenceAnnotationWrapper annotation) {
        // handle transcript annotations first
        String type = annotation.getType();
        int typeIndex = transcriptTypes.indexOf(type);
        if (typeIndex >= 0)
        {
            String gene = annotation.getQualifierValue("gene");
            if (gene.length() > 0) {
                // only index annotations with gene on them since they cannot link back to a gene anyway
                if (geneBuckets == null) {
                    geneBuckets = new HashMap<String, GeneBucket>();
                }

                GeneBucket geneBucket = geneBuckets.get(gene);
                if (geneBucket == null) {
                    geneBucket = new GeneBucket();
                    geneBuckets.put(gene, geneBucket);
                }
                geneBucket.addIntervals(annotation, typeIndex);
            }
        }

        // handle gene annotations second
        if (type.equals(geneType) && annotation.getNumberOfIntervals() == 1) {
            // Only genes with exactly one interval are collected, since assignLinks uses the first
            // interval as the gene's own.
            if (geneAnnotations == null) {
                geneAnnotations = new ArrayList<SequenceAnnotationWrapper>();
            }
            geneAnnotations.add(annotation);
        }
    }

    /**
     * Must run after every annotation has been added, because a gene only sees transcripts already
     * in its bucket. A gene with no bucket is given null links rather than an empty list.
     */
    public void assignLinks() {
        if (geneAnnotations == null) {
            return;
        }
        for (SequenceAnnotationWrapper annotation : geneAnnotations) {
            List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();

            List<TypedInterval> geneLinks = null;
            GeneBucket geneBucket = geneBuckets != null ? geneBuckets.get(annotation.getQualifierValue("gene")) : null;
            if (geneBucket != null) {
                // The lookup uses the gene annotation's own gene qualifier, so it matches
                // transcripts carrying that exact value.
                geneLinks = geneBucket.findLinks(annotationIntervals.get(0));
            }
            annotation.setGeneLinks(geneLinks);
        }
    }

    /**
     * Pairs a linked interval with the transcript type, or "gene", it came from.
     */
    public static class TypedInterval {
        final SequenceAnnotationInterval interval;
        final String type;

        public TypedInterval(SequenceAnnotationInterval interval, String type) {
            this.interval = interval;
            this.type = type;
        }

        /**
         * Equality compares both fields by value, allowing nulls, and hashCode uses the same
         * fields so the two agree.
         */
        @Override
        public boolean equals(Object o) {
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
