package com.nordedex.core.documents;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for copying hidden annotations between sequences.
 */
class HiddenAnnotationCopier {
    /**
     * Fraction of positions whose bases must agree for an interval to count as matching; 0.9 on a
     * 10-base interval allows one mismatch.
     */
    private static final double MATCH_THRESHOLD = 0.9;

    /**
     * Copies all hidden annotations from <tt>original</tt> to <tt>target</tt>: hidden qualifiers (named ".hidden_Parent")
     * are added to the matching annotation on <tt>target</tt>, and annotations of type "invisible_Parent" are copied
     * with their intervals transferred. Annotations that cannot be copied are logged and skipped.
     *
     * @param original the document to copy the hidden annotations from
     * @param target To copy hidden annotations to
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if a document cannot be loaded or saved
     */
    static void copyHiddenAnnotations(AnnotatedPluginDocument original, AnnotatedPluginDocument target) throws DocumentOperationException {
        // Only sequence documents carry annotations to copy; anything else returns without
        // touching or saving the target.
        if (!SequenceDocument.class.isAssignableFrom(original.getDocumentClass())) {
            return;
        }
        SequenceDocument originalSeq = (SequenceDocument) original.getDocument();
        SequenceDocument targetSeq = (SequenceDocument) target.getDocument();

        // The target is saved once at the end and only if some annotation or qualifier was
        // actually added.
        boolean doSave = false;
        for (SequenceAnnotation annotation : originalSeq.getSequenceAnnotations()) {
            try {
                // An annotation with hidden qualifiers has them merged into its counterpart, so it
                // is not also copied whole even if its type is "invisible_Parent".
                if (getHiddenQualifiers(annotation).size() > 0) {
                    if (copyMissingQualifiers(originalSeq, targetSeq, annotation)) {
                        doSave = true;
                    }
                } else if (annotation.getType().equals("invisible_Parent")) {
                    addAnnotationCopy(originalSeq, targetSeq, annotation);
                    doSave = true;
                }
            } catch (HiddenAnnotationCopyFailureException e) {
                // A failure on one annotation is logged and the loop goes on with the rest, so one
                // bad annotation does not block the others.
                ActivityLog.error("Failed to copy hidden annotations/qualifiers: " + e.toString());
            }
        }
        if (doSave) {
            target.saveDocument();
        }
    }

    private static void addAnnotationCopy(SequenceDocument original, SequenceDocument target, SequenceAnnotation annotation) throws HiddenAnnotationCopyFailureException, DocumentOperationException {
        // Intervals are transferred before anything is changed, so a failed transfer leaves the
        // target's annotations untouched.
        List<SequenceAnnotationInterval> intervals = transferIntervals(original, target, annotation.getIntervals());

        SequenceAnnotation copy = new SequenceAnnotation(annotation);
        copy.setIntervals(intervals);

        // The target's list is copied before appending, and the whole list is then set back as the
        // new annotation set.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(target.getSequenceAnnotations());
        annotations.add(copy);

        ((SequenceDocumentWithEditableAnnotations)target).setAnnotations(annotations);
    }

    /**
     * Copies missing qualifiers from <tt>annotation</tt> to the matching annotation on <tt>target</tt>
     *
     * @return whether any changes were made
     */
    private static boolean copyMissingQualifiers(SequenceDocument original, SequenceDocument target, SequenceAnnotation annotation) throws HiddenAnnotationCopyFailureException, DocumentOperationException {
        boolean changed = false;
        // Throws rather than returning null when no match is found, so the get below always
        // receives a valid index.
        Integer index = findMatchingAnnotation(original, target, annotation);

        List<SequenceAnnotation> targetAnnotations = target.getSequenceAnnotations();

        SequenceAnnotation targetAnnotation = targetAnnotations.get(index);
        Set<SequenceAnnotationQualifier> hidden = getHiddenQualifiers(targetAnnotation);
        for (SequenceAnnotationQualifier qualifier : getHiddenQualifiers(annotation)) {
            boolean already = false;
            for (SequenceAnnotationQualifier qualifier1 : hidden) {
                // Qualifiers are compared only by value, so a hidden qualifier whose value already
                // appears on the target is not added twice.
                if (qualifier1.getValue().equals(qualifier.getValue())) {
                    already = true;
                }
            }
            if (!already) {
                // The qualifier is added to the annotation object taken from the target's list,
                // and setAnnotations then writes that list back.
                targetAnnotation.addQualifier(qualifier);
                ((SequenceDocumentWithEditableAnnotations)target).setAnnotations(targetAnnotations);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Gets the set of hidden qualifiers for <tt>annotation</tt>
     */
    static Set<SequenceAnnotationQualifier> getHiddenQualifiers(SequenceAnnotation annotation) {
        Set<SequenceAnnotationQualifier> set = new HashSet<SequenceAnnotationQualifier>();
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals(".hidden_Parent")) {
                set.add(qualifier);
            }
        }
        return set;
    }

    /**
     * Transfers a set of intervals from the <tt>original</tt> document to the <tt>target</tt> document.  If any
     * intervals do not match the bases at their original, offset or (unique) searched location in the target
     * document, an exception will be thrown.
     *
     * @param original a document
     * @param target the document to transfer the intervals to
     * @param originalIntervals the intervals in <tt>original</tt> to transfer
     * @return the intervals on the <tt>target</tt> document corresponding to the provided intervals
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException  if a sequence cannot be retrieved
     * @throws HiddenAnnotationCopyFailureException  if the sequences are not sufficiently similar to copy the intervals
     */
    static List<SequenceAnnotationInterval> transferIntervals(SequenceDocument original, SequenceDocument target, List<SequenceAnnotationInterval> originalIntervals) throws DocumentOperationException, HiddenAnnotationCopyFailureException {
        // A circular sequence wraps positions around the origin, so intervals cannot be mapped
        // between a circular and a linear sequence.
        if (target.isCircular() != original.isCircular()) {
            throw new HiddenAnnotationCopyFailureException("Sequence " + original.getName() + " was"+(original.isCircular() ? "" : "n't") + " circular, but new sequence "+target.getName()+" was" + (target.isCircular() ? "" : "n't"));
        }
        if(originalIntervals.size() == 0)    {
            throw new HiddenAnnotationCopyFailureException("A invisible_Parent annotation on original document " + original.getName() + " had no intervals");
        }

        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : originalIntervals) {
            // One special case to handle is the sequence being extended with the "between interval" as an end:
            //   Old: 1 to length
            //   New: 1.5 to 1                    (this is an interval between the last base and first base of the sequence)
            if (interval.isBetweenBases()) {
                // For a between-bases interval the maximum index is the base before the gap and
                // the minimum index is the base after it.
                int maxIndex = interval.getMaximumIndex();
                int minIndex = interval.getMinimumIndex();
                // A gap before base 1 cannot be shifted by bases added or removed later in the
                // sequence, so it is kept as is.
                if (minIndex == 1) {
                    // No offset required, data cannot be changed before here
                    newIntervals.add(interval);
                } else if (maxIndex == original.getSequenceLength()) {
                    // Offset interval.
                    newIntervals.add(SequenceAnnotationInterval.between(target.getSequenceLength()+1, target.getSequenceLength()));
                } else if (minIndex <= 0 || maxIndex > original.getSequenceLength()) {
                    throw new HiddenAnnotationCopyFailureException("In-between bases interval was outside the range of the sequence. Was between ["+maxIndex+","+minIndex+"] but sequence of length " + original.getSequenceLength());
                } else {
                    // Covers the two bases on either side of the gap; both sequences must have the
                    // same pair there, ignoring case.
                    SequenceAnnotationInterval betweenInterval = new SequenceAnnotationInterval(maxIndex, minIndex);
                    if(!CharSequenceUtilities.asUpperCase(getIntervalSequence(original, betweenInterval)).equals(CharSequenceUtilities.asUpperCase(getIntervalSequence(target, betweenInterval)))) {
                        throw new HiddenAnnotationCopyFailureException("In-between bases interval was between two different bases in the new sequence.");
                    } else {
                        newIntervals.add(interval);
                    }
                }
                // Between-bases intervals are fully handled above and must not reach the
                // base-matching logic below.
                continue;
            }


            // Three placements are tried in turn: the same positions, then positions shifted by
            // the length change, then a unique text search.
            CharSequence newSequence = CharSequenceUtilities.asUpperCase(getIntervalSequence(target, interval));
            // The shift assumes any bases were added or removed before the interval; for example,
            // original length 100 and target length 103 move 10..20 to 13..23.
            SequenceAnnotationInterval offsetInterval = interval.offsetBy(target.getSequenceLength() - original.getSequenceLength());
            CharSequence offsetSequence = CharSequenceUtilities.asUpperCase(getIntervalSequence(target, offsetInterval));
            CharSequence oldSequence = CharSequenceUtilities.asUpperCase(getIntervalSequence(original, interval));

            if(sameBases(newSequence, oldSequence)) {
                newIntervals.add(interval);
                continue;
            } else if(sameBases(offsetSequence, oldSequence)) {
                newIntervals.add(offsetInterval);
                continue;
            }

            String oldString = oldSequence.toString();
            CharSequence targetSeqData = CharSequenceUtilities.asUpperCase(target.getCharSequence());
            // For a circular sequence the search runs over two copies joined together, so a match
            // spanning the origin can still be found.
            String targetString = original.isCircular() ? CharSequenceUtilities.repeatedCharSequence(targetSeqData, 2).toString() : targetSeqData.toString();
            int start = targetString.indexOf(oldString);
            // The search requires an exact match, unlike the 90% threshold used above, and rejects
            // both a missing match and more than one match, since either would be ambiguous.
            if(start == -1 || targetString.lastIndexOf(oldString) != start) {
                throw new HiddenAnnotationCopyFailureException("Hidden annotation didn't match (expected=" + oldSequence.subSequence(0, Math.min(5, oldSequence.length())) + "..., actual=" + newSequence.subSequence(0, Math.min(5, newSequence.length())) + "...)\nAnd there was "+ (start == -1 ? "no " : "more than one ") + "occurrence of this substring in the new sequence.");
            }

            // indexOf is 0-based and intervals are 1-based; a match at index 4 with 6 bases gives
            // the interval 5..10.
            newIntervals.add(new SequenceAnnotationInterval(start+1, start + oldSequence.length(), interval.getDirection()));
        }

        // Every interval was placed on its own, so this check rejects a result where they come out
        // in a different order than in the original.
        if (!intervalsMatchOrder(originalIntervals, newIntervals)) {
            throw new HiddenAnnotationCopyFailureException("The intervals found in the new document didn't have the same order. Old=" + originalIntervals + "\nNew=" + newIntervals);
        }

        return newIntervals;
    }

    private static boolean sameBases(CharSequence base1, CharSequence base2) {
        // Lengths are checked first, because baseMatchRatio reads c2 only up to c1's length.
        return base2.length() == base1.length() && baseMatchRatio(base1, base2) >= MATCH_THRESHOLD;
    }

    private static double baseMatchRatio(CharSequence c1, CharSequence c2) {
        int len = c1.length();
        int count = 0;
        for (int i = 0; i< len; i++) {
            if(c1.charAt(i) == c2.charAt(i)) {
                count++;
            }
        }

        // If the length is 0 the result is NaN, which fails the >= test, so two empty sequences
        // never count as the same.
        return (count*1.0)/len;
    }

    static CharSequence getIntervalSequence(SequenceDocument document, SequenceAnnotationInterval interval) {
        CharSequence seq = document.getCharSequence();
        if (document.isCircular()) {
            // Two copies let an interval run past the end of a circular sequence and wrap around
            // to the start.
            seq = CharSequenceUtilities.repeatedCharSequence(seq, 2); // must be long enough for interval
        }
        int from = interval.getMinimumIndex()-1;
        int to = interval.getMaximumIndex()-1;
        // Bounds are clipped to the sequence, so an interval that overhangs returns a shorter
        // sequence and an interval fully outside returns an empty one.
        from = Math.max(0, from);
        to = Math.min(seq.length()-1, to);
        if (from >= seq.length() || to < 0) {
            return SequenceCharSequence.EMPTY;
        }
        return seq.subSequence(from, to+1);
    }

    /**
     * Checks whether the end positions of both interval lists are in the same order.
     */
    static boolean intervalsMatchOrder(List<SequenceAnnotationInterval> intervals1,
                                       List<SequenceAnnotationInterval> intervals2) {
        Function<SequenceAnnotationInterval, Integer> endFunction =
                new Function<SequenceAnnotationInterval, Integer>() {
            @Override
            public Integer apply(SequenceAnnotationInterval input) {
                return input.getTo();
            }

        };

        List<Integer> endList1 = Lists.transform(intervals1, endFunction);
        List<Integer> endList2 = Lists.transform(intervals2, endFunction);

        // Only the relative order of end positions is compared, not the actual values, so
        // intervals that are all shifted still match.
        return Utils.getOrdering(endList1).equals(Utils.getOrdering(endList2));
    }


    /**
     * Finds a matching annotation for <tt>annotation</tt> on <tt>target</tt>.
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if there is a problem reading from or writing to the sequences
     * @throws HiddenAnnotationCopyFailureException if no annotation with the same name or intervals is found, or if
     *                        several are found but none of them covers the same bases in both sequences.
     */
    static Integer findMatchingAnnotation(SequenceDocument original, SequenceDocument target, SequenceAnnotation annotation) throws DocumentOperationException, HiddenAnnotationCopyFailureException {
        List<SequenceAnnotation> targetAnnotations = target.getSequenceAnnotations();
        List<Integer> candidates = findAnnotationIndices(annotation, targetAnnotations);

        if (candidates.size() == 0) {
            throw new HiddenAnnotationCopyFailureException("Couldn't find a matching annotation for " + annotation + ". No annotations with same name or intervals");
        } else if (candidates.size() == 1) {
            // A single candidate is accepted without checking its bases.
            return candidates.get(0);
        } else {
            Integer matching = null;
            for(Integer index : candidates) {
                // With several candidates, the first whose intervals cover the same bases, in
                // order and ignoring case, is chosen.
                List<SequenceAnnotationInterval> intervals = targetAnnotations.get(index).getIntervals();
                if(intervals.size() != annotation.getIntervals().size()) {
                    continue;
                }
                boolean match = true;
                for (int j = 0; j < intervals.size(); j++) {
                    SequenceAnnotationInterval newInt = intervals.get(j);
                    SequenceAnnotationInterval oldInt = annotation.getIntervals().get(j);
                    CharSequence newSequence = getIntervalSequence(target, newInt);
                    CharSequence oldSequence = getIntervalSequence(original, oldInt);
                    if (!CharSequenceUtilities.equalsIgnoreCase(newSequence, oldSequence)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    matching = index;
                    break;
                }
            }
            if(matching == null) {
                throw new HiddenAnnotationCopyFailureException("Annotations similar to the given annotation were found, but none covered the same sequence");
            } else {
                return matching;
            }
        }
    }

    /**
     * Finds the indices of the annotations in <tt>annotations</tt> that have the same name or the same intervals
     * as <tt>annotation</tt>.
     *
     * @param annotation the annotation to compare against
     * @param annotations the list of annotations to search
     * @return the indices of the similar annotations in the given list of annotations
     */
    private static List<Integer> findAnnotationIndices(SequenceAnnotation annotation, List<SequenceAnnotation> annotations) {
        List<Integer> matchIndices = new ArrayList<Integer>();
        for (int i = 0; i < annotations.size(); i++) {
            SequenceAnnotation annotation1 = annotations.get(i);
            // if the names are equal, or the intervals are equal
            if(annotation.getName().equals(annotation1.getName()) ||
                    annotation.getIntervals().equals(annotation1.getIntervals())) {
                matchIndices.add(i);
            }
        }
        return matchIndices;
    }


    /**
     * An exception thrown when copying hidden annotations has failed.
     */
    static class HiddenAnnotationCopyFailureException extends Exception {
        public HiddenAnnotationCopyFailureException(String message) {
            super(message);
        }
    }
}
