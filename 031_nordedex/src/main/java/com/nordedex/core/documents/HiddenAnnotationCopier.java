/*
 * Carries hidden marker data from an old sequence document onto its replacement. For each old
 * annotation, qualifiers named ".hidden_Parent" are added to the matching annotation in the new
 * sequence unless that value already exists there. Annotations of type "invisible_Parent" that
 * carry no such qualifier are copied whole, with their intervals remapped onto the new residues.
 * Matching compares upper-cased residues under each interval, and circular sequences are read as
 * two joined copies so wrapping intervals stay readable. A failure on one annotation is logged and
 * the loop moves on, and the new document is saved once at the end only if something changed.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.utilities.SettingsFlusher;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unnamed.Log;

class HiddenAnnotationCopier {
    /**
     * Minimum fraction of equal positions for an in-base interval to keep its old coordinates; 10
     * residues with 9 matching gives 0.9, which passes.
     */
    private static final double similarityThreshold = 0.9;

    static void copyHiddenAnnotations(AnnotatedPluginDocument oldDoc, AnnotatedPluginDocument newDoc) throws DocumentOperationException {
        // Only the old document's class is checked; the new document's content is cast to
        // SequenceDocument below without a check.
        if(!SequenceDocument.class.isAssignableFrom(oldDoc.getDocumentClass())) {
            return;
        }

        SequenceDocument oldSequence = (SequenceDocument) oldDoc.getDocument();
        SequenceDocument newSequence = (SequenceDocument) newDoc.getDocument();

        boolean hadToSave = false;
        // An "invisible_Parent" annotation that also has a hidden qualifier goes down the
        // qualifier branch and is not copied whole.
        for(SequenceAnnotation oldAnnotation : oldSequence.getSequenceAnnotations()) {
            try {
                boolean hasHiddenQualifiers = !getHiddenQualifiers(oldAnnotation).isEmpty();
                if(hasHiddenQualifiers) {
                    if(copyMissingQualifiers(oldSequence, newSequence, oldAnnotation)) {
                        hadToSave = true;
                    }
                } else if(oldAnnotation.getType().equals("invisible_Parent")) {
                    copyAnnotation(oldSequence, newSequence, oldAnnotation);
                    hadToSave = true;
                }
            } catch (HiddenAnnotationCopyFailureException e) {
                Log.d("Failed to copy hidden annotations/qualifiers: " + e.toString());
            }
        }
        // A single save after the loop covers every change made above.
        if(hadToSave) {
            newDoc.saveDocument();
        }
    }

    /**
     * Appends a copy of the annotation with intervals remapped by copyIntervals; if remapping
     * throws, setAnnotations is never reached and the new sequence is left as it was. The new
     * sequence must implement SequenceDocumentWithEditableAnnotations or the cast fails.
     */
    private static void copyAnnotation(SequenceDocument oldSequence, SequenceDocument newSequence, SequenceAnnotation annotation) throws HiddenAnnotationCopyFailureException, DocumentOperationException {
        List<SequenceAnnotationInterval> correspondingIntervals = copyIntervals(oldSequence, newSequence, annotation.getIntervals());
        SequenceAnnotation copy = new SequenceAnnotation(annotation);
        copy.setIntervals(correspondingIntervals);
        // Starting from the current annotations keeps them all and adds the copy at the end.
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(newSequence.getSequenceAnnotations());
        newAnnotations.add(copy);
        ((SequenceDocumentWithEditableAnnotations)newSequence).setAnnotations(newAnnotations);
    }

    /**
     * Returns true if at least one qualifier was added. Presence is judged by qualifier value
     * only, across every annotation of the new sequence, so a value found on any other annotation
     * also suppresses the copy.
     */
    private static boolean copyMissingQualifiers(SequenceDocument oldSequence, SequenceDocument newSequence, SequenceAnnotation oldAnnotation) throws HiddenAnnotationCopyFailureException, DocumentOperationException {
        // Filled once before the loop; qualifiers added in the loop are not put into it.
        Set<String> existingHiddenQualifierValues = new TreeSet<String>();
        for(SequenceAnnotation newAnnotation : newSequence.getSequenceAnnotations()) {
            for(SequenceAnnotationQualifier qualifier : getHiddenQualifiers(newAnnotation)) {
                existingHiddenQualifierValues.add(qualifier.getValue());
            }
        }
        boolean didAddAnything = false;
        for(SequenceAnnotationQualifier qualifier : getHiddenQualifiers(oldAnnotation)) {
            if(!existingHiddenQualifierValues.contains(qualifier.getValue())) {
                // Looked up again for each missing qualifier; if it throws, qualifiers added in
                // earlier iterations stay in the new sequence.
                Integer correspondingAnnotationIndex = findMatchingAnnotationIndex(oldSequence, newSequence, oldAnnotation);
                List<SequenceAnnotation> correspondingAnnotations = newSequence.getSequenceAnnotations();
                correspondingAnnotations.get(correspondingAnnotationIndex).addQualifier(qualifier);
                ((SequenceDocumentWithEditableAnnotations)newSequence).setAnnotations(correspondingAnnotations);
                didAddAnything = true;
            }
        }
        return didAddAnything;
    }

    /**
     * Keeps qualifiers whose name is exactly ".hidden_Parent"; an annotation without any gives an
     * empty set.
     */
    static Set<SequenceAnnotationQualifier> getHiddenQualifiers(SequenceAnnotation annotation) {
        Set<SequenceAnnotationQualifier> qualifiers = new HashSet<SequenceAnnotationQualifier>();
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if(qualifier.getName().equals(".hidden_Parent")) {
                qualifiers.add(qualifier);
            }
        }
        return qualifiers;
    }

    /**
     * Maps each old interval to a new one, in order, and fails rather than guess. Between-base
     * intervals at the start are kept, ones at the old end move to the new end, and interior ones
     * are kept only if the flanking bases match. In-base intervals are kept if at least 90%
     * identical at the same place, otherwise relocated to the single exact occurrence of the old
     * residues. The result must keep the same ordering of end points.
     */
    static List<SequenceAnnotationInterval> copyIntervals(SequenceDocument oldSequence, SequenceDocument newSequence, List<SequenceAnnotationInterval> oldIntervals) throws DocumentOperationException, HiddenAnnotationCopyFailureException {
        if(newSequence.isCircular() != oldSequence.isCircular()) {
            throw new HiddenAnnotationCopyFailureException("Sequence " + oldSequence.getName() + " was" + (oldSequence.isCircular() ? "" : "n't") + " circular, but new sequence " + newSequence.getName() + " was" + (newSequence.isCircular() ? "" : "n't"));
        }
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : oldIntervals) {
            if(interval.isBetweenBases()) {
                int max = interval.getMaximumIndex();  // 1-based
                int min = interval.getMinimumIndex();  // 1-based
                // A minimum index of 1 marks the very start of the sequence, which does not move
                // between versions.
                if(min == 1) {
                    newIntervals.add(interval);
                } else if(max == oldSequence.getSequenceLength()) {
                    newIntervals.add(SequenceAnnotationInterval.between(newSequence.getSequenceLength() + 1, newSequence.getSequenceLength()));
                } else if(min > 0 && max <= oldSequence.getSequenceLength()) {
                    // Reads the residues at positions min to max in both sequences; the interval
                    // is kept only when they are identical.
                    SequenceAnnotationInterval inBaseInterval = new SequenceAnnotationInterval(max, min);
                    CharSequence oldIntervalSeq = CharSequenceUtilities.asUpperCase(getIntervalSequence(oldSequence, inBaseInterval));
                    CharSequence newIntervalSeq = CharSequenceUtilities.asUpperCase(getIntervalSequence(newSequence, inBaseInterval));
                    if(oldIntervalSeq.equals(newIntervalSeq)) {
                        newIntervals.add(interval);
                    } else {
                        throw new HiddenAnnotationCopyFailureException("In-between bases interval was between two different bases in the new sequence.");
                    }
                } else {
                    throw new HiddenAnnotationCopyFailureException("In-between bases interval was outside the range of the sequence. Was between ["+ max + "," + min + "] but sequence of length " + oldSequence.getSequenceLength());
                }
            } else {
                CharSequence oldIntervalSeq = CharSequenceUtilities.asUpperCase(getIntervalSequence(newSequence, interval));
                CharSequence expectedIntervalSeq = CharSequenceUtilities.asUpperCase(getIntervalSequence(oldSequence, interval));
                // Lengths are checked first because getIntervalSequence clips at the sequence end
                // and similarity indexes both arguments by the first one's length; interval
                // 95..104 on a new sequence of 100 yields 6 residues against 10 and fails. Empty
                // slices give NaN similarity, which also fails.
                if (!(expectedIntervalSeq.length() == oldIntervalSeq.length() && similarity(oldIntervalSeq, expectedIntervalSeq) >= similarityThreshold)) {
                    String expectedIntervalStr = expectedIntervalSeq.toString();
                    CharSequence upperNewDocSeq = CharSequenceUtilities.asUpperCase(newSequence.getCharSequence());
                    String oldDocStr;
                    // Doubling lets the search find a match that wraps past the origin of a
                    // circular sequence.
                    if (oldSequence.isCircular()) {
                        oldDocStr = CharSequenceUtilities.repeatedCharSequence(upperNewDocSeq, 2).toString();
                    } else {
                        oldDocStr = upperNewDocSeq.toString();
                    }
                    int index = oldDocStr.indexOf(expectedIntervalStr);
                    int indexOfSecondOccurrence = oldDocStr.lastIndexOf(expectedIntervalStr);
                    // indexOf and lastIndexOf agree only when the residues occur exactly once;
                    // zero or several occurrences leave no single location, so the annotation is
                    // rejected.
                    if (index == -1 || indexOfSecondOccurrence != index) {
                        throw new HiddenAnnotationCopyFailureException("Hidden annotation didn't match (expected="+ expectedIntervalSeq.subSequence(0, Math.min(5, expectedIntervalSeq.length())) + "..., " +
                                "actual=" + oldIntervalSeq.subSequence(0, Math.min(5, oldIntervalSeq.length())) + "...)\n" +
                                "And there was " + (index == -1 ? "no " : "more than one ") + "occurrence of this substring in the new sequence.");
                    }
                    // Converts the 0-based match to a 1-based inclusive range: index 9 with 5
                    // residues gives 10..14, keeping the old direction.
                    newIntervals.add(new SequenceAnnotationInterval(index + 1, index + expectedIntervalSeq.length(), interval.getDirection()));
                } else {
                    newIntervals.add(interval);
                }
            }
        }
        // Relocation can move intervals past each other; this rejects results whose end points are
        // ordered differently from the old ones.
        if(!haveSameEndPoints(oldIntervals, newIntervals)) {
            throw new HiddenAnnotationCopyFailureException("The intervals found in the new document didn't have the same order. Old=" + oldIntervals + "\nNew=" + newIntervals);
        }
        return newIntervals;
    }

    /**
     * Fraction of positions holding the same character, counted over seq1's length; seq2 must be
     * at least as long. "ACGT" against "ACGA" gives 3 / 4 = 0.75.
     */
    private static double similarity(CharSequence seq1, CharSequence seq2) {
        int total = seq1.length();
        int similar = 0;
        for(int i = 0; i < total; i++) if(seq1.charAt(i) == seq2.charAt(i)) similar++;
        return similar * 1.0 / total;
    }

    /**
     * Converts 1-based inclusive indices to a 0-based slice, clamped to the text; interval 8..12
     * gives subSequence(7, 12), five residues. An interval wholly outside the text gives EMPTY.
     */
    static CharSequence getIntervalSequence(SequenceDocument sequence, SequenceAnnotationInterval interval) {
        CharSequence sequenceString = sequence.getCharSequence();
        if(sequence.isCircular()) {
            sequenceString = CharSequenceUtilities.repeatedCharSequence(sequenceString, 2);
        }
        int min = interval.getMinimumIndex() - 1;
        int max = interval.getMaximumIndex() - 1;
        int trueMin = Math.max(0, min);
        int trueMax = Math.min(sequenceString.length()-1, max);
        if(trueMin >= sequenceString.length() || trueMax < 0) {
            return SequenceCharSequence.EMPTY;
        }
        return sequenceString.subSequence(trueMin, trueMax + 1);
    }

    /**
     * Maps both lists to their getTo values through lazy views and compares what
     * SettingsFlusher.getOrder returns for each.
     */
    static boolean haveSameEndPoints(List<SequenceAnnotationInterval> oldIntervals, List<SequenceAnnotationInterval> newIntervals) {

        Function<SequenceAnnotationInterval, Integer> endPositionFunction = new Function<SequenceAnnotationInterval, Integer>() {
            @Override
            public Integer apply(SequenceAnnotationInterval input) {
                return input.getTo();
            }
        };
        List<Integer> oldEndPoints = Lists.transform(oldIntervals, endPositionFunction);
        List<Integer> newEndPoints = Lists.transform(newIntervals, endPositionFunction);
        if(!SettingsFlusher.getOrder(oldEndPoints).equals(SettingsFlusher.getOrder(newEndPoints))) {
            return false;
        }
        return true;
    }

    /**
     * Candidates share the old annotation's name or its exact interval list. A single candidate is
     * returned without checking residues. With several, the first whose intervals, taken in the
     * same order and count, cover identical upper-cased residues wins; none matching throws.
     */
    static Integer findMatchingAnnotationIndex(SequenceDocument oldSequence, SequenceDocument newSequence, SequenceAnnotation oldAnnotation) throws DocumentOperationException, HiddenAnnotationCopyFailureException {
        List<SequenceAnnotation> newAnnotations = newSequence.getSequenceAnnotations();
        List<Integer> candidateAnnotations = findCandidateIndices(oldAnnotation, newAnnotations);
        if(candidateAnnotations.size() == 0) {
            throw new HiddenAnnotationCopyFailureException("Couldn't find a matching annotation for " + oldAnnotation + ". No annotations with same name or intervals");
        }
        if(candidateAnnotations.size() == 1) {
            return candidateAnnotations.get(0);
        }
        Integer foundIndex = null;
        // Labelled so a mismatch in any interval skips straight to the next candidate.
        indexLoop: for (int i : candidateAnnotations) {
            List<SequenceAnnotationInterval> intervals = newAnnotations.get(i).getIntervals();
            if (intervals.size() != oldAnnotation.getIntervals().size()) {
                continue;
            }

            for (int j = 0; j < intervals.size(); j++) {
                SequenceAnnotationInterval newInterval = intervals.get(j);
                SequenceAnnotationInterval oldInterval = oldAnnotation.getIntervals().get(j);
                if(!CharSequenceUtilities.asUpperCase(getIntervalSequence(newSequence, newInterval)).equals(CharSequenceUtilities.asUpperCase(getIntervalSequence(oldSequence, oldInterval)))) {
                    continue indexLoop;
                }
            }
            foundIndex = i;
            break;
        }

        if(foundIndex == null) {
            throw new HiddenAnnotationCopyFailureException("Annotations similar to the given annotation were found, but none covered the same sequence");
        }

        return foundIndex;
    }

    /**
     * Indices are collected in list order, so among several residue matches the earliest
     * annotation wins.
     */
    private static List<Integer> findCandidateIndices(SequenceAnnotation oldAnnotation, List<SequenceAnnotation> newAnnotations) {
        List<Integer> acceptable = new ArrayList<Integer>();
        for(int i = 0; i < newAnnotations.size(); i++) {
            SequenceAnnotation newAnnotation = newAnnotations.get(i);
            if(oldAnnotation.getName().equals(newAnnotation.getName()) || oldAnnotation.getIntervals().equals(newAnnotation.getIntervals())) {
                acceptable.add(i);
            }
        }
        return acceptable;
    }

    /**
     * Signals that one annotation cannot be carried over; copyHiddenAnnotations catches it per
     * annotation and logs it.
     */
    static class HiddenAnnotationCopyFailureException extends Exception {
        public HiddenAnnotationCopyFailureException(String s) {
            super(s);
        }
    }
}
