/*
 * Collapses related annotations on a retrieved contig sequence into multi-part annotations, then
 * passes the document on to the wrapped callback. _add sends the document's annotations to
 * mergeAnnotations. That method groups them with canMerge and uses intervalsOverlap to decide
 * whether a group stays separate. For each merged group, mergeIntervals builds the intervals and
 * mergeQualifiers builds the qualifiers. All helpers are static and stateless, so the only state
 * is the delegate that receives the result.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.google.common.base.Function;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Only plain PluginDocument results pass through, and each must be a GenBankContigFullSequence;
 * the AnnotatedPluginDocument path is refused.
 */
public class MergingRetrieveCallback extends RetrieveCallback {

    /**
     * Receives every document after its annotations have been merged.
     */
    private RetrieveCallback delegate;

    public MergingRetrieveCallback(RetrieveCallback delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    /**
     * Merges annotations with the same type, name and key qualifiers so they're displayed as a single annotation
     * with multiple parts. Annotations whose intervals overlap are left unmerged.
     *
     * @param annotations annotations to merge
     * @return collapsed annotations
     */
    @SuppressWarnings("unchecked")
    static List<SequenceAnnotation> mergeAnnotations(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        // Working copy that shrinks as group members are removed, so each annotation joins at most
        // one group and the caller's list is not modified.
        List<SequenceAnnotation> toMerge = new ArrayList<SequenceAnnotation>(annotations);
        for (int i = 0; i < toMerge.size(); i++) {
            boolean multiPart = false;
            SequenceAnnotation a1 = toMerge.get(i);
            // Blank copy that gets the combined intervals and qualifiers if the group ends up
            // merged.
            SequenceAnnotation annotation = a1.copyWithoutIntervals();
            // Members gathered for merging, starting with a1; they are flushed to the output one
            // by one as soon as an overlap is found.
            List<SequenceAnnotation> unchanged = new ArrayList<SequenceAnnotation>();
            unchanged.add(a1);
            int i1 = i + 1;
            while (i1 < toMerge.size()) {
                SequenceAnnotation a2 = toMerge.get(i1);
                // Overlap is tested against a1 only, not against members gathered after it.
                if (canMerge(a1, a2)) {
                    if (multiPart || intervalsOverlap(a1, a2)) {
                        // At the first overlap, the members gathered so far go out unchanged, and
                        // every later match does too, so one overlap leaves the whole group
                        // unmerged. Example: gene abc at 1-10, 20-30, 5-15 gathers 1-10 and 20-30,
                        // then 5-15 overlaps 1-10 and all three are output separately.
                        if(!multiPart) {
                            multiPart = true;
                            newAnnotations.addAll(unchanged);
                            unchanged.clear();
                        }
                        newAnnotations.add(a2);
                    } else {
                        unchanged.add(a2);
                    }
                    // Matched items are removed whether merged or not, so they never start a group
                    // of their own; i1 stays put because the next item slides into its slot.
                    toMerge.remove(i1);
                } else {
                    i1++;
                }
            }
            if(!multiPart) {
                // A lone annotation is output as the original object, not the interval-less copy;
                // for a group such as 1-10, 20-30, 40-50 of the same gene, one annotation with
                // three parts is output.
                if(unchanged.size() == 1) {
                    newAnnotations.add(a1);
                }else {
                    mergeIntervals(annotation, unchanged);
                    newAnnotations.add(annotation);
                }
            }
        }
        return newAnnotations;
    }


    /**
     * Qualifiers whose values must be equal, along with type and name, for two annotations to be
     * grouped.
     */
    private static final String[] propertyKeys = {"gene", "standard_name", "locus_tag"};

    private static boolean canMerge(SequenceAnnotation one, SequenceAnnotation two) {
        if (!one.getType().equals(two.getType())) return false;
        if (!one.getName().equals(two.getName())) return false;
        for (String key : propertyKeys) {
            // Values are compared with equals on whatever getQualifierValue returns for each key.
            if (!one.getQualifierValue(key).equals(two.getQualifierValue(key))) return false;
        }
        return true;
    }

    private static boolean intervalsOverlap(SequenceAnnotation a1, SequenceAnnotation a2) {
        SequenceAnnotationInterval int1 = spanOf(a1);
        SequenceAnnotationInterval int2 = spanOf(a2);

        // Inclusive test on each annotation's overall span: 1-10 and 10-20 overlap, 1-10 and 11-20
        // do not. Gaps inside a span count as covered, so parts 1-5 and 30-40 overlap 10-20.
        return !(int1.getMinimumIndex() > int2.getMaximumIndex() || int2.getMinimumIndex() > int1.getMaximumIndex());
    }

    /**
     * Builds one interval from the lowest minimum to the highest maximum across all of the
     * annotation's intervals.
     */
    private static SequenceAnnotationInterval spanOf(SequenceAnnotation annotation) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval i : annotation.getIntervals()) {
            min = Math.min(min, i.getMinimumIndex());
            max = Math.max(max, i.getMaximumIndex());
        }
        return new SequenceAnnotationInterval(min, max);
    }

    private static void mergeIntervals(SequenceAnnotation aMerged, List<SequenceAnnotation> subIntervalAnnotations) {
        // Orders members by the minimum index of their first interval; the comparator returns -1
        // when either member has no intervals.
        Collections.sort(subIntervalAnnotations, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                return compareByStart(o1, o2);
            }

            int compareByStart(SequenceAnnotation o1, SequenceAnnotation o2) {
                List<SequenceAnnotationInterval> intervalsOne = o1.getIntervals();
                List<SequenceAnnotationInterval> intervalsTwo = o2.getIntervals();
                if (intervalsOne.isEmpty() || intervalsTwo.isEmpty()) return -1;
                return intervalsOne.get(0).getMinimumIndex() - intervalsTwo.get(0).getMinimumIndex();
            }
        });
        // When every interval points left, the group is reversed so parts run from the highest
        // start to the lowest.
        if (allDirectedLeft(subIntervalAnnotations)) { // Annotations are direction=Left so need to order by reverse
            Collections.reverse(subIntervalAnnotations);
        }

        // Merge adjacent intervals with the same direction into 1 interval
        List<List<SequenceAnnotationInterval>> intervalsSplitByAnnotation = new ArrayList<List<SequenceAnnotationInterval>>(
                Lists.transform(subIntervalAnnotations,
                new Function<SequenceAnnotation, List<SequenceAnnotationInterval>>() {
                    public List<SequenceAnnotationInterval> apply(SequenceAnnotation annotation) {
                        // A fresh list per member lets the loop below remove and replace entries
                        // without touching the member annotation itself.
                        return new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals());
                    }
                }));
        for (int i = 1; i < intervalsSplitByAnnotation.size(); i++) {
            List<SequenceAnnotationInterval> previousAnnotationIntervals = intervalsSplitByAnnotation.get(i - 1);
            List<SequenceAnnotationInterval> currentAnnotationIntervals = intervalsSplitByAnnotation.get(i);
            if (previousAnnotationIntervals.isEmpty() || currentAnnotationIntervals.isEmpty()) continue;
            SequenceAnnotationInterval lastInterval = previousAnnotationIntervals.get(previousAnnotationIntervals.size() - 1);
            SequenceAnnotationInterval firstInterval = currentAnnotationIntervals.get(0);
            // Joins only when the previous member's last interval ends exactly one index before
            // the current member's first interval starts, in the same direction: 1-10 and 11-20
            // become 1-20. The joined interval replaces the current first entry, so runs chain:
            // 1-10, 11-20, 21-30 end as 1-30.
            if (lastInterval.getMaximumIndex() == firstInterval.getMinimumIndex() - 1 &&
                    lastInterval.getDirection() == firstInterval.getDirection()) {
                previousAnnotationIntervals.remove(lastInterval);
                currentAnnotationIntervals.set(0, new SequenceAnnotationInterval(lastInterval.getMinimumIndex(), firstInterval.getMaximumIndex(), lastInterval.getDirection()));
            }
        }
        // Lists are added in sorted, or reversed, order; a list emptied by joining adds nothing.
        for (List<SequenceAnnotationInterval> intervals : intervalsSplitByAnnotation) {
            aMerged.addIntervals(intervals);
        }

        // The copy gets the combined qualifiers of all group members, in the same member order.
        aMerged.setQualifiers(mergeQualifiers(subIntervalAnnotations));
    }

    private static List<SequenceAnnotationQualifier> mergeQualifiers(List<SequenceAnnotation> annotations) {
        // LinkedHashMultimap keeps keys in first-seen order and drops duplicate values under a
        // key, so a gene value shared by all members appears once.
        LinkedHashMultimap<String, String> qualifierMultimap = LinkedHashMultimap.create();
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                qualifierMultimap.put(qualifier.getName(), qualifier.getValue());
            }
        }
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        for (String key : qualifierMultimap.keySet()) {
            // Each name becomes one qualifier; for example, note "a" and note "b" become note "a;
            // b".
            qualifiers.add(new SequenceAnnotationQualifier(key, StringUtilities.join("; ", qualifierMultimap.asMap().get(key))));
        }
        return qualifiers;
    }

    /**
     * True unless some interval points other than left, so it is also true for an empty group or
     * members with no intervals.
     */
    private static boolean allDirectedLeft(List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation annotation : annotations) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (!interval.getDirection().isDirectedLeft()) return false;
            }
        }
        return true;
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResult) {
        // Any other PluginDocument type fails here with a ClassCastException.
        GenBankContigFullSequence nucleotideGraphs = ((GenBankContigFullSequence) document);
        // Replaces the document's annotations in place before forwarding it.
        nucleotideGraphs.setAnnotations(mergeAnnotations(nucleotideGraphs.getSequenceAnnotations()));
        delegate.add(nucleotideGraphs, searchResult);
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResult) {
        throw new UnsupportedOperationException();
    }
}
