/*
 * Collapses annotations that describe one feature into fewer annotations before a GenBank document
 * is passed on. When a document arrives through _add, mergeAnnotations groups annotations that
 * share type, name and the gene, standard_name and locus_tag qualifier values. A group whose
 * members' spans never overlap the first member's span becomes one annotation: its intervals are
 * sorted, reversed for left-directed features and fused where adjacent, and its qualifiers are
 * combined. If any later member overlaps the first, the whole group is kept as separate
 * annotations. Only PluginDocument input is accepted; the AnnotatedPluginDocument path throws.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.ProgressTracker;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.google.common.base.Function;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/*
 
 Problem: many annotations can represent the same feature (e.g. the rRNA* annotations)
 
 They should be handled/represented as a single feature
 
 */

public class AnnotationMerger extends ProgressTracker {
    /**
     * Passes the callback and starting count straight to ProgressTracker; this class keeps no
     * state of its own.
     */
    public AnnotationMerger(RetrieveCallback callback, long initialCount) {
        super(callback, initialCount);
    }

    /*
     * Merges annotations that represent the same feature into a single feature.
     */

    static List<SequenceAnnotation> mergeAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> simpleList = new ArrayList<>();
        // Works on a copy because same-feature matches are removed as they are grouped, so each
        // annotation lands in at most one group and the caller's list is not changed.
        List<SequenceAnnotation> candidates = new ArrayList<>(annotations);
        for (int i = 0; i < candidates.size(); i++) {
            SequenceAnnotation annotation = candidates.get(i);
            // Copy of the first annotation without intervals, used as the result only when two or
            // more non-overlapping members are joined.
            SequenceAnnotation joined = annotation.copyWithoutIntervals();
            boolean addedRest = false;
            List<SequenceAnnotation> matching = new ArrayList<>();
            matching.add(annotation);
            for (int j = i + 1; j < candidates.size(); j++) {
                SequenceAnnotation other = candidates.get(j);
                if (sameFeature(annotation, other)) {
                    // Overlap is tested only against the group's first annotation. Once one
                    // overlap is found, addedRest flips, and everything gathered so far plus every
                    // later match is emitted individually: pieces at 1-50, 100-150 and 40-60 give
                    // three separate annotations.
                    if (addedRest || overlaps(annotation, other)) {
                        if (!addedRest) {
                            addedRest = true;
                            simpleList.addAll(matching);
                            matching.clear();
                        }
                        simpleList.add(other);
                    } else {
                        matching.add(other);
                    }
                    // Removing the match stops the outer loop from later starting a second group
                    // with it.
                    candidates.remove(j);
                    // the next candidate now sits at index j
                    j--;
                }
            }
            // Three outcomes: the group was already emitted piece by piece, a lone annotation is
            // kept as it is, or two or more pieces are joined into the template.
            if (addedRest) {
                // already added the SequenceAnnotations individually

            } else if (matching.size() == 1) {
                simpleList.add(annotation);
            } else {
                sortAndJoinIntervals(joined, matching);
                simpleList.add(joined);
            }
        }
        return simpleList;
    }

    private static boolean sameFeature(SequenceAnnotation a1, SequenceAnnotation a2) {
        // same type, name and identifying qualifiers
        if (!a1.getType().equals(a2.getType()) || !a1.getName().equals(a2.getName())) {
            return false;
        }
        for (String key : new String[]{"gene", "standard_name", "locus_tag"}) {
            if (!a1.getQualifierValue(key).equals(a2.getQualifierValue(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the overall spans of both annotations; they overlap unless one starts after the
     * other ends. Touching spans such as 1-10 and 11-20 do not overlap, while 1-10 and 10-20 do.
     */
    private static boolean overlaps(SequenceAnnotation a1, SequenceAnnotation a2) {
        SequenceAnnotationInterval i1 = getSpan(a1);
        SequenceAnnotationInterval i2 = getSpan(a2);
        boolean i1After2 = i1.getMinimumIndex() > i2.getMaximumIndex();
        boolean i2After1 = i2.getMinimumIndex() > i1.getMaximumIndex();
        return !(i1After2 || i2After1);
    }

    /**
     * Bounding interval from the smallest minimum to the largest maximum across all intervals,
     * ignoring the gaps between them; intervals 5-9 and 20-30 give 5-30.
     */
    private static SequenceAnnotationInterval getSpan(SequenceAnnotation sa) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : sa.getIntervals()) {
            min = Math.min(min, interval.getMinimumIndex());
            max = Math.max(max, interval.getMaximumIndex());
        }
        return new SequenceAnnotationInterval(min, max);
    }

    private static void sortAndJoinIntervals(SequenceAnnotation joined, List<SequenceAnnotation> matching) {
        // Orders the pieces by the minimum index of each one's first interval, lowest first; when
        // either annotation has no intervals the comparison returns -1.
        Collections.sort(matching, new Comparator() {
            public int compareStarts(SequenceAnnotation a1, SequenceAnnotation a2) {
                List<SequenceAnnotationInterval> intervals1 = a1.getIntervals();
                List<SequenceAnnotationInterval> intervals2 = a2.getIntervals();
                if (intervals1.isEmpty() || intervals2.isEmpty()) {
                    return -1;
                } else {
                    return intervals1.get(0).getMinimumIndex() - intervals2.get(0).getMinimumIndex();
                }
            }

            public int compare(Object o1, Object o2) {
                return compareStarts((SequenceAnnotation) o1, (SequenceAnnotation) o2);
            }
        });
        // When every interval points left, the order is flipped so the pieces run from the highest
        // start down.
        if (allDirectedLeft(matching)) {
            Collections.reverse(matching);
        }

        // Each piece's interval list is copied so the fusion below can edit the lists without
        // changing the matched annotations.
        List<List<SequenceAnnotationInterval>> intervalsList =
                new ArrayList<>(Lists.transform(matching, new Function<SequenceAnnotation, List<SequenceAnnotationInterval>>() {
                    public List<SequenceAnnotationInterval> apply(SequenceAnnotation a) {
                        return new ArrayList<>(a.getIntervals());
                    }
                }));
        
        // Fuses neighbours when one piece ends right before the next begins and both intervals
        // point the same way: 1-100 followed by 101-250 becomes 1-250. The fused interval replaces
        // the next piece's first interval, so a run of adjacent pieces keeps growing in later
        // iterations.
        for (int i = 1; i < intervalsList.size(); i++) {
            List<SequenceAnnotationInterval> intervals1 = intervalsList.get(i - 1);
            List<SequenceAnnotationInterval> intervals2 = intervalsList.get(i);
            if (!intervals1.isEmpty() && !intervals2.isEmpty()) {
                SequenceAnnotationInterval lastInterval = intervals1.get(intervals1.size() - 1);
                SequenceAnnotationInterval firstInterval = intervals2.get(0);
                if (lastInterval.getMaximumIndex() == firstInterval.getMinimumIndex() - 1) {
                    if (lastInterval.getDirection() == firstInterval.getDirection()) {
                        intervals1.remove(lastInterval);
                        intervals2.set(0, new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), firstInterval.getMaximumIndex(), lastInterval.getDirection()));
                    }
                }
            }
        }
        // Pieces emptied by fusion add nothing; intervals are added in list order.
        for (List<SequenceAnnotationInterval> intervals : intervalsList) {
            joined.addIntervals(intervals);
        }
        joined.setQualifiers(mergeQualifiers(matching));
    }

    /**
     * Collects every qualifier of the group under its name in first-seen order; the multimap is
     * set-based, so a repeated name/value pair is kept once. Values for one name are joined with
     * "; ": note=a, note=b, note=a gives note "a; b".
     */
    private static List<SequenceAnnotationQualifier> mergeQualifiers(List<SequenceAnnotation> matchingAnnotations) {
        Multimap<String, String> mmap = LinkedHashMultimap.create();
        for (SequenceAnnotation annotation : matchingAnnotations) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                mmap.put(qualifier.getName(), qualifier.getValue());
            }
        }
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<>();
        for (String key : mmap.keySet()) {
            qualifiers.add(new SequenceAnnotationQualifier(key, StringUtilities.join("; ", mmap.asMap().get(key))));
        }
        return qualifiers;
    }

    /**
     * True when no interval in the group points anything but left, including a group that has no
     * intervals at all.
     */
    private static boolean allDirectedLeft(List<SequenceAnnotation> matching) {
        for (SequenceAnnotation annotation : matching) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (!interval.getDirection().isDirectedLeft()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Merges the received document's annotations in place before handing it to ProgressTracker's
     * own handling; a document that is not a GenBankSequenceDocument fails with a
     * ClassCastException.
     */
    @Override
    protected void _add(PluginDocument document, Map<String, Object> callbackInfo) {
        GenBankSequenceDocument gdoc = (GenBankSequenceDocument) document;
        gdoc.setAnnotations(mergeAnnotations(gdoc.getSequenceAnnotations()));
        super._add(gdoc, callbackInfo);
    }

    /**
     * This tracker does not accept wrapped documents and always throws for them.
     */
    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> callbackDocument) {
        throw new UnsupportedOperationException();
    }
}
