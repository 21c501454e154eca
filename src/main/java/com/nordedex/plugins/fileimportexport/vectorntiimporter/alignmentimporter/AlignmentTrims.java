/*
 * The constructor takes the position-sorted deletion list and changes it in place. It removes the
 * run touching the start and then the run touching the end, and merges each run's bases into the
 * left and right trim reads. leftTrimLength is the sum of the leading events' shifts.
 * createAnnotations later marks both trims at the ends of the final sequence length.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits the edit events that run contiguously from the start and from the end of the sequence off as the left
 * and right trims. The remaining events are kept.
 */
class AlignmentTrims {
    private final MergedRead leftTrim;
    private final MergedRead rightTrim;
    private final int leftTrimLength;
    private final List<EditEvent> events;

    AlignmentTrims(List<EditEvent> events, int alignmentLength) {
        // This total is taken before any removal. Added to the alignment length, it gives the
        // coordinate the trailing run must end on.
        int totalEditLength = sumLengths(events);
        
        // A run starts only at index 1, and each next event must begin right after the previous
        // one ends. For example, intervals 1..3, 4..4 and 7..8 give a run of the first two.
        List<MergedRead> leadingBases = leadingBases(events);
        leftTrimLength = sumShifts(events, leadingBases.size());
        removeRange(events, 0, leadingBases.size());
        leftTrim = MergedRead.merge(leadingBases);

        // The search runs on the list after the leading run has been removed. For example, edits
        // totalling 5 on length 100 give an end of 105, so an event 101..105 qualifies, then one
        // ending at 100.
        List<MergedRead> trailingBases = trailingBases(events, totalEditLength + alignmentLength);
        removeRange(events, events.size() - trailingBases.size(), events.size());
        rightTrim = MergedRead.merge(trailingBases);

        this.events = events;
    }

    int sumLengths(List<EditEvent> events) {
        int total = 0;
        for (EditEvent event : events) {
            total += event.interval.getLength();
        }
        return total;
    }

    private static int sumShifts(List<EditEvent> events, int range) {
        int total = 0;
        for (int i = 0; i < range; i++) {
            total += events.get(i).shift;
        }
        return total;
    }

    private static void removeRange(List<EditEvent> changes, int fromIndex, int toIndex) {
        for (int i = fromIndex; i < toIndex; i++) {
            // The same index is removed each time because later elements shift down, taking
            // toIndex - fromIndex elements out in total.
            changes.remove(fromIndex);
        }
    }

    private static List<MergedRead> trailingBases(List<EditEvent> changes, int endOfBuilding) {
        List<MergedRead> basePortions = new ArrayList<MergedRead>();

        int upperLimit = endOfBuilding + 1;
        List<EditEvent> changes2 = new ArrayList<EditEvent>(changes);
        Collections.reverse(changes2);
        for (EditEvent change : changes2) {
            SequenceAnnotationInterval coordinates = change.interval;
            int high = coordinates.getMaximumIndex();
            if (high == upperLimit - 1) {
                basePortions.add(change.bases);
                upperLimit = coordinates.getMinimumIndex();
            } else {
                break;
            }
        }
        // The matches were collected from the end, so the list is reversed to put the bases back
        // in sequence order before merging.
        Collections.reverse(basePortions);
        return basePortions;
    }

    private static List<MergedRead> leadingBases(List<EditEvent> changes) {
        List<MergedRead> basePortions = new ArrayList<MergedRead>();

        int lowerLimit = 0;
        for (EditEvent change : changes) {
            SequenceAnnotationInterval coordinates = change.interval;
            int low = coordinates.getMinimumIndex();
            if (low == lowerLimit + 1) {
                basePortions.add(change.bases);
                lowerLimit = coordinates.getMaximumIndex();
            } else {
                break;
            }
        }

        return basePortions;
    }

    MergedRead getLeftTrim() {
        return leftTrim;
    }

    MergedRead getRightTrim() {
        return rightTrim;
    }

    int getLeftTrimLength() {
        return leftTrimLength;
    }

    List<EditEvent> getEvents() {
        return events;
    }

    List<SequenceAnnotation> createAnnotations(int finalAlignmentLength) {
        // An empty trim yields null. The right trim ends on the final length; for example, a
        // length of 120 and a 5-base trim give 116..120.
        return new NullIgnoringList<SequenceAnnotation>(
                leftTrim.sequence.length() == 0 ? null : createTrimAnnotation(1, leftTrim.sequence.length()),
                rightTrim.sequence.length() == 0 ? null : createTrimAnnotation(finalAlignmentLength - rightTrim.sequence.length() + 1, finalAlignmentLength)
        );
    }

    private static SequenceAnnotation createTrimAnnotation(int from, int to) {
        return SequenceAnnotation.createTrimAnnotation(from, to);
    }
}
