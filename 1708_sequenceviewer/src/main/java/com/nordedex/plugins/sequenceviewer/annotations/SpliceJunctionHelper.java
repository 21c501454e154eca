package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerCaret.Location;
import com.nordedex.plugins.sequenceviewer.ViewerRegion;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.BitSet;

import unnamed.DebugLog;

/**
 * Keeps track of whether a caret is on a splice junction. If so it is able
 * to jump the caret to the other side of the junction.
 *
 */
public class SpliceJunctionHelper {
    /**
     * Cap on how far a junction is extended through reference gaps, and on how many gap columns
     * the destination search skips, so a long run of gaps cannot make either loop unbounded.
     */
    private static final int MAX_STEPS = 100;

    private final SequenceViewerController viewer;
    /**
     * Null until buildJunctions succeeds; clear() resets it so the next build recomputes, and null
     * makes isJunctionAt answer false.
     */
    private JunctionRange junctions = null;
    /**
     * Sticky once set: buildJunctions then never retries allocating the bitsets for the rest of
     * this helper's life.
     */
    private boolean outOfMemory = false;

    /**
     * Junction marks over alignment columns start..end inclusive, held in one lazily created
     * BitSet per direction, with bit 0 standing for column start.
     */
    private class JunctionRange {
        private int start;
        private int end;
        private int step;
        private BitSet forwardBits;
        private BitSet backwardBits;

        public JunctionRange(int start, int end, int step) {
            this.start = start;
            this.end = end;
            this.step = step;
        }

        /**
         * Columns outside the range, or in a direction never marked, are never junctions.
         */
        public boolean contains2 (int position, boolean forward) {
            if (position < start || position > end) {
                return false;
            }
            BitSet bits = bitsFor(forward);
            if (bits == null) return false;
            return bits.get(position - start);
        }

        private BitSet bitsFor(boolean forward) {
            return forward ? forwardBits : backwardBits;
        }

        public void addAnnotation(AnnotationSegment segment) throws NotEnoughMemoryToCreateJunctionsException {
            String type = segment.getType();
            if ("Junction".equals(type)) {
                int numberOfIntervals = segment.getNumberOfIntervals();
                // With more than two intervals the pairing of source and destination is ambiguous,
                // so the segment is ignored.
                if (numberOfIntervals > 2) {
                    return; // Problems figuring out function.
                }
                for (int i = 0; i < numberOfIntervals; i++) {
                    SequenceAnnotationInterval interval = segment.getInterval(i);
                    // A one-base interval marks the junction base; the minimum index is 1-based,
                    // hence the -1.
                    if (interval.getLength() == 1) {
                        // We found a junction
                        int junctionPosition = interval.getMinimumIndex() - 1; // 0-based position of the junction
                        markJunctions(junctionPosition, isSourceForward(segment, numberOfIntervals, i, junctionPosition));
                    }
                }
            } else if ("CDS".equals(type) || "mRNA".equals(type)) {
                int numberOfIntervals = segment.getNumberOfIntervals();
                if(numberOfIntervals < 2) {
                    return;
                }
                // Each pair of consecutive exon intervals may enclose an intron; intervals with
                // mixed direction or between-base intervals are skipped.
                for(int i = 0; i < numberOfIntervals - 1; i++) {
                    SequenceAnnotationInterval interval = segment.getInterval(i);
                    SequenceAnnotationInterval interval1 = segment.getInterval(i+1);
                    if(interval.getDirection() != interval1.getDirection() || interval.isBetweenBases() || interval1.isBetweenBases()) {
                        continue;
                    }

                    // CDS & mRNA annotations have one multi-line annotation for each exon.  This bit checks if the two adjacent intervals could represent
                    // a junction.
                    int leftPos;
                    int rightPos;
                    // For right-directed intervals the first one is on the left, so its end and
                    // the next one's start bound the intron. For the other direction the roles
                    // swap. Example: exons 1-100 and 201-300 give leftPos 99 and rightPos 200.
                    if(interval.getDirection().isDirectedRight()) {
                        leftPos = interval.getMaximumIndex() - 1;
                        rightPos = interval1.getMinimumIndex() - 1;
                    }
                    else {
                        leftPos = interval1.getMaximumIndex() - 1;
                        rightPos = interval.getMinimumIndex() - 1;
                    }
                    // Overlapping or touching exons leave no intron, so no junction is marked.
                    if(leftPos < rightPos) {
                        // We have a junction
                        markJunctions(leftPos, true);
                        markJunctions(rightPos, false);
                    }
                }
            }
        }

        /**
         * Marks the junction at <code>position</code> and, when a step is set, the positions repeating
         * every step up to the end of the range.
         *
         * @param position The position of the junction
         * @param forward  <code>true</code> if the source is forward, <code>false</code> if it is the reverse.
         * @throws NotEnoughMemoryToCreateJunctionsException This will be thrown if an {@link OutOfMemoryError} is
         *                                                   thrown when trying to create the BitSet.
         */
        private void markJunctions(int position, boolean forward) throws NotEnoughMemoryToCreateJunctionsException {
            // The base position is always marked, even when the repeat loop below does not run.
            markPosition(position, 0, forward);
            // With a repeat interval, the same junction is marked in every later block. For
            // example, step 1000 and position 50 also mark 1050, 2050 and so on while still below
            // end. The offset lets gap lookups map back into the first block.
            if(step > 0) {
                int offset = 0;
                while(position < end) {
                    markPosition(position, offset, forward);
                    offset += step;
                    position += step;
                }
            }
        }

        /**
         * Marks <code>position</code> and the following positions in the search direction while
         * the reference has a gap there.
         * Edited positions are the result of <code>position - offset</code>.
         * @param position Non-edited (but corrected for circular references) position.
         * @param offset The "edited" position is position - offset (for circular offsetting).
         * @param forward true to search forward, false to search back
         * @throws NotEnoughMemoryToCreateJunctionsException if there is not enough memory to create the bitsets.
         */
        private void markPosition(int position, int offset, boolean forward) throws NotEnoughMemoryToCreateJunctionsException {
            // Stops at an already marked position, so repeated junctions and overlapping gap runs
            // do not re-walk the same columns.
            if(!markIfNew(position, forward)) {
                return;
            }

            // Search for other nice junctions that can be reached.
            int sourceId = viewer.referenceSelector.getReferenceIndex();
            // Without a selected reference there are no gaps to extend through, so only the single
            // position is marked.
            if (sourceId < 0) {
                return;
            }

            // Just look left or right (based on direction argument)
            int pos = position;
            // Marks the run of reference gaps next to the junction, so a caret on a gap beside the
            // junction still counts. The walk is bounded by MAX_STEPS and by the first non-gap
            // column.
            for (int i = 0; i < MAX_STEPS; i++) {
                if (forward) {
                    pos ++;
                }
                else {
                    pos --;
                }

                // The gap is looked up at the unshifted column, because a repeated block shares
                // its gaps with the first block.
                int index = pos - offset;
                if(!viewer.alignment.isGap(sourceId, index)) {
                    break;
                }

                if(!markIfNew(pos, forward)) {
                    return;
                }
            }
        }


        /**
         * Marks a new position if it is new.  If it has not been marked already it
         * will be marked and return true.  Otherwise it will return false.
         * @param position The position to check or mark
         * @param forward true if the source is forward, determines which BitSet is mapping)
         * @return true if the position was not marked before and is now marked, false otherwise
         * @throws NotEnoughMemoryToCreateJunctionsException if there is not enough memory to create the BitSet
         */
        private boolean markIfNew(int position, boolean forward) throws NotEnoughMemoryToCreateJunctionsException {
            // Out-of-range positions are reported as "not new", which also ends the gap walk at
            // the range edges.
            if (position < start || position > end) {
                return false;
            }
            BitSet bits = bitsFor(forward);
            if (bits == null) {
                try {
                    // The BitSet covers the whole alignment, which is where memory can run out on
                    // long alignments. The error is wrapped so buildJunctions can give up
                    // gracefully.
                    bits = new BitSet(end - start + 1);
                } catch (OutOfMemoryError e) {
                    throw new NotEnoughMemoryToCreateJunctionsException(e);
                }
                if (forward) {
                    forwardBits = bits;
                } else {
                    backwardBits = bits;
                }
            }
            int index = position - start;
            if (bits.get(index)) {
                return false;
            }
            bits.set(index);
            return true;
        }
    }

    /**
     * Determines if the source of this annotation is forward or not.
     * @param segment segment to test
     * @param numberOfIntervals number of intervals for segment.  This is just passed in because it has already been calculated
     * @param intervalIndex index of the interval in the <code>segment</code> that we are interested in
     * @param junctionPosition position of the interval that we are interested in (the other interval will be assumed on the other side of this one)
     * @return true if it is likely that the source of this annotation is forward, false if it is likely to be reverse.
     */
    private static boolean isSourceForward(AnnotationSegment segment, int numberOfIntervals, int intervalIndex, int junctionPosition) {
        boolean result;
        // With two intervals, the source is forward when the other interval lies to the right of
        // the junction. Otherwise the source comes from a "+" in the Junction Source qualifier.
        if (numberOfIntervals == 2) {
            // Junction is left of right, so source must be based on that.
            result = segment.getInterval(1 - intervalIndex).getMinimumIndex() > junctionPosition;
        }
        else {
            // Destination is a simple position.  Source must be relative to that.
            result = segment.getQualifierValue("Junction Source").contains("+");
        }
        return result;
    }

    public SpliceJunctionHelper(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    public void clear() {
        junctions = null;
    }

    public void buildJunctions() {
        // An existing build is reused until clear() is called, so the assignment below only ever
        // stores null again.
        if (junctions != null) {
            return;
        }
        junctions = null;
        if (outOfMemory) return;

        if (!viewer.referenceSelector.hasReference() || !viewer.isConsensusVisible()) {
            // No source selected or consensus hidden so no junctions exist where the consensus caret can be.
            return;
        }
        // Without trimmed annotations nothing can span a junction, so the structure is not built.
        if (viewer.annotationModel.getTypeStatistics("trimmed").count == 0) {
            // No Trimmed annotations, so no junctions exist
            return;
        }
        long startTime = DebugLog.startTiming();
        // The range covers every alignment column, 0 to alignmentLength - 1, and uses the viewer's
        // repeat interval as the step.
        junctions = new JunctionRange(0, viewer.alignmentLength - 1, viewer.getRepeatInterval());
        try {
            SourceAnnotations alignments = viewer.annotationModel.getSourceAnnotations(viewer.referenceSelector.getReferenceIndex());
            if (alignments != null) {
                for (SequenceAnnotation annotation : alignments.getAnnotations()) {
                    // Only hidden annotations are read from the source list. Visible ones are
                    // added from the visible segments below.
                    if (!annotation.isHidden()) {
                        continue;
                    }
                    for (AnnotationSegment segment : annotation.getSegments()) {
                        junctions.addAnnotation(segment);
                    }
                }
            }
            for (AnnotationSegment segment : viewer.annotationModel.getVisibleSegments(viewer.referenceSelector.getReferenceIndex(), false, false)) {
                junctions.addAnnotation(segment);
            }
        } catch (NotEnoughMemoryToCreateJunctionsException e) {
            // A partial build is discarded, so isJunctionAt reports no junctions rather than an
            // incomplete set.
            junctions = null;
            String s1 = "There is not enough free memory to support nice rendering of reads spanning introns.";
            DebugLog.warn("There is not enough free memory to support nice rendering of reads spanning introns.");
            outOfMemory = true; // Stop it from trying to reallocate the bitsets and thrashing the memory.
            // The dialog is deferred with invokeLater rather than shown inline.
            ThreadUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("There is not enough free memory to support nice rendering of reads spanning introns.");
                }
            });
        }
        DebugLog.logIfSlow(startTime, 100, "build junctions data structure");
    }

    public boolean isJunctionAt( int position, boolean forward) {
        return junctions != null && junctions.contains2(position, forward);
    }

    public boolean isJunctionDisplayEnabled() {
        // Junction display starts at about half zoom; the 0.49999 threshold tolerates rounding
        // just below 0.5.
        return viewer.zoomController.zoomLevel >= 0.49999;
    }

    /**
     * <code>true</code> if the caret is at a position where a source of a forward or reverse splice junction
     * annotation is found.
     *
     * @return <code>true</code> if the caret is at a position where a source of a forward or reverse splice junction
     *         annotation is found.
     */
    public boolean isCaretOnJunction() {
        if (!isJunctionDisplayEnabled()) {
            return false;
        }
        return isJunctionNearby(viewer.selection.getCaretSequence(), viewer.selection.getCaretColumn());
    }

    private boolean isJunctionNearby(int position, int offset) {
        // -2: no sequence at the caret
        if (position == -2) {
        	return false;
        }
        int count = viewer.annotationModel.countJunctionsAt(position, offset, true);
        // Only 1 to 3 junctions count. More are treated as too ambiguous to jump.
        return count > 0 && count <= 3;
    }

    /**
     * If the caret is inside a junction, then moves it to the destination location.
     *
     * @param position position of the caret only set when shift is held down for alternate reading frames.
     * @param offset   offset within the position
     */
    public void selectJunctionDestination(int position, int offset) {
        if (!isJunctionDisplayEnabled()) {
            return;
        }
        if (isJunctionNearby(position, offset)) {
            Location location = findJunctionDestination(position, offset);
            if (location == null) {
                Dialogs.showMessageDialog(
                        "<html>Can't find junction destination in this contig.<br><br>" +
                        "Possible reasons for this include<br>" +
                        "<ul>" +
                        "<li>It jumps to a different contig</li>" +
                        "<li>Some reads have large insertions at either end of the junction</li>" +
                        "<li>The contig has been edited</li>" +
                        "<li>This read happened to be soft trimmed on the edge of a junction and doesn't actually continue elsewhere</li>" +
                        "</lu>" +
                        "</html>"
                );
            } else {
                viewer.selection.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(
                        location.sequenceIndex, location.sequenceIndex + 1,
                        location.position, location.position)});
                viewer.zoomController.zoomTo(viewer.zoomController.zoomLevel, new ViewerRegion.LocationRange(location, location));
            }
        }
    }

    public Location findJunctionDestination(int position, int offset) {

        // Figure out the position we are at.
        int sourceEnd = viewer.annotationModel.getLeftEnd(position);
        int contigEnd = viewer.annotationModel.getRightEnd(position) - 1;

        // A caret to the right of the sequence's left end searches backwards from the right end.
        // Otherwise it searches forward from the left end.
        boolean backwards = offset > sourceEnd;

        // Check if we are just after a junction to see if we should go back.  This can happen from soft trimming.
        if (!backwards && viewer.getCircularOffset() > 0 && offset < sourceEnd - 10 &&
                offset + viewer.getCircularOffset() > contigEnd &&
                offset + viewer.getCircularOffset() < contigEnd + 10) {
            backwards = true;
        }

        int searchPosition = backwards ? contigEnd : sourceEnd;
        if(viewer.getCircularOffset() > 0) {
            // Folds the search start into the first circular block, where the junctions are
            // recorded.
            while(searchPosition >= viewer.getCircularOffset()) {
                searchPosition -= viewer.getCircularOffset();
            }
        }

        int sourceId = viewer.referenceSelector.getReferenceIndex();
        // Skips up to MAX_STEPS reference gap columns in the search direction so the search starts
        // on a real base.
        for (int i = 0; i < MAX_STEPS && viewer.alignment.isGap(sourceId, searchPosition); i++) {
            searchPosition += backwards ? -1 : 1;
        }

        Location location = searchDestination(searchPosition, backwards, viewer.sequenceList.getDocumentName(position), position);
        if(location != null) {
            // The destination is folded back into the first circular block to match the caret's
            // coordinates.
            if (viewer.getCircularOffset() > 0 && location.position >= viewer.getCircularOffset()) {
                location.position -= viewer.getCircularOffset();
            }
        }
        return location;
    }

    private Location searchDestination(int position, boolean forward, String documentName, int startingSeqIndex) {
        Location location = null;
        SourceAnnotations alignments = viewer.annotationModel.getSourceAnnotations(viewer.referenceSelector.getReferenceIndex());
        if (alignments != null) {
            for (SequenceAnnotation annotation : alignments.getAnnotations()) {
                if (!annotation.isHidden()) {
                    continue;
                }
                for (AnnotationSegment segment : annotation.getSegments()) {
                    location = searchAnnotation(location, position, forward, documentName, startingSeqIndex, segment);
                }
            }
        }

        for (AnnotationSegment segment : viewer.annotationModel.getVisibleSegments(viewer.referenceSelector.getReferenceIndex(), false, false)) {
            location = searchAnnotation(location, position, forward, documentName, startingSeqIndex, segment);
        }
        return location;
    }

    /** Search for sequences covering the junction display at a junction.  We try finding a number of hits at different distances
     * from the destination.  The reason for this is that if the junction calling has not been perfect
     * we can miss the 'real' destination.  By walking out we can see if any real destinations are the
     * closest to the 'start' or 'end'.
     *
     * @param bestLocation target location
     * @param position start position of search
     * @param forward true if we are starting on a forward junction and searching in a forward direction.
     * @param documentName Other sequences with this name are of interest.
     * @param startingSeqIndex The sequence at the start position will be ignored.
     * @param segment The segment to consider
     * */
    private Location searchAnnotation(Location bestLocation, int position, boolean forward, String documentName, int startingSeqIndex, AnnotationSegment segment) {
        String reversedName = SequenceExtractionUtilities.getReversedSequenceName(documentName);

        final int startSearch1 = junctionTargetPosition(segment, position, forward);
        // Widens the end-match tolerance to 0, 5, 10, 15 and 20 bases, and stops at the first
        // tolerance that finds any hit for this segment.
        for (int pm = 0; pm <= 20; pm += 5) {
            bestLocation = matchSequence(bestLocation, position, documentName, startingSeqIndex, reversedName, startSearch1, pm);

            if (viewer.getCircularOffset() > 0 && startSearch1 >= 0) {
                // Also try the next round-robin block
                bestLocation = matchSequence(bestLocation, position, documentName, startingSeqIndex, reversedName, startSearch1 + viewer.getCircularOffset(), pm);
            }

            if (bestLocation != null) {
                break;
            }
        }
        return bestLocation;
    }

    private Location matchSequence(Location bestLocation, int position, String documentName, int startingSeqIndex, String reversed, int startSearch, int pm) {
        // Negative targets include the -1 "not found" from junctionTargetPosition.
        if (startSearch < 0 || startSearch >= viewer.alignmentLength) {
            return bestLocation;
        }
        for (int sequenceIndex : viewer.alignment.coverage.getSequencesCoveringArray(startSearch)) {
            if (sequenceIndex != startingSeqIndex) {
                // Only other reads of the same document, or its reversed-named copy, qualify. The
                // starting read itself is excluded.
                if (viewer.sequenceList.getDocumentName(sequenceIndex).equals(documentName) || viewer.sequenceList.getDocumentName(sequenceIndex).equals(reversed)) {
                    // Position safe from -pm to +pm
                    int safe = -1;
                    for (int extraBases = 0; extraBases <= pm && safe == -1; extraBases++ ) {
                        if (Math.abs(viewer.annotationModel.getLeftEnd(sequenceIndex) - startSearch) <= extraBases) {
                            // This is at the left
                            safe = startSearch;
                        }
                        // A read ending at the target lands the caret one column after it, clamped
                        // to the last column.
                        if (Math.abs(viewer.annotationModel.getRightEnd(sequenceIndex) - 1 - startSearch) <= extraBases) {
                            // This is at the right
                            safe = Math.min(startSearch + 1, viewer.alignmentLength - 1);
                        }
                    }
                    // Keeps the candidate closest to the original position, so hits from earlier
                    // segments can still win.
                    if (safe >= 0 && (bestLocation == null ||
                            Math.abs(safe - position) < Math.abs(bestLocation.position - position))) {

                        bestLocation = new Location(sequenceIndex, safe);
                    }
                }
            }
        }
        return bestLocation;
    }



    /**
     * Figures out where a segment should join up with another exon.
     * Special consideration has been made so that it returns raw consensus positions (-1 for gap)
     *
     * @param segment   the annotation that we want to calculate the junction position for
     * @param position  position of the junction
     * @param isSourceForward the direction of the source of the spliced segment.  Not doing this allows us to pick up
     *                  segments that span the junction site in the wrong direction.
     * @return target junction of -1 if it can't be found.
     */
    private int junctionTargetPosition(AnnotationSegment segment, int position, boolean isSourceForward) {
        String type = segment.getType();
        if ("Junction".equals(type)) {
            int numberOfIntervals = segment.getNumberOfIntervals();
            if (numberOfIntervals > 2) {
                return -1; // Problems figuring out function.
            }
            for (int i = 0; i < numberOfIntervals; i++) {
                SequenceAnnotationInterval interval = segment.getInterval(i);
                if (interval.getLength() == 1) {
                    // We found a junction
                    int junctionPosition = interval.getMinimumIndex() - 1; // 0-based position of the junction
                    if (junctionPosition != position || isSourceForward(segment, numberOfIntervals, i, junctionPosition) != isSourceForward) {
                        // We are not interested in this junction.
                        continue;
                    }
                    if (numberOfIntervals == 2) {
                        return segment.getInterval(1 - i).getMinimumIndex() - 1;
                    } else {
                        int target = parseJunctionPosition(segment, "Junction Destination");
                        // If the destination points back at this junction, the Junction Source
                        // qualifier gives the other side instead.
                        if (target == position) {
                            target = parseJunctionPosition(segment, "Junction Source");
                        }
                        if (target >= 0) {
                            return target;
                        }
                    }
                }
            }
        }
        else if ("CDS".equals(type) || "mRNA".equals(type)) {
            int numberOfIntervals = segment.getNumberOfIntervals();
            if(numberOfIntervals < 2) {
                return -1;
            }
            for(int i = 0; i < numberOfIntervals - 1; i++) {
                SequenceAnnotationInterval interval = segment.getInterval(i);
                SequenceAnnotationInterval interval1 = segment.getInterval(i+1);
                if(interval.getDirection() != interval1.getDirection() || interval.isBetweenBases() || interval1.isBetweenBases()) {
                    continue;
                }

                // CDS & mRNA annotations have one multi-line annotation for each exon.  This bit checks if the two adjacent intervals could form a junction.
                int leftPos;
                int rightPos;
                if(interval.getDirection().isDirectedRight()) {
                    leftPos = interval.getMaximumIndex() - 1;
                    rightPos = interval1.getMinimumIndex() - 1;
                }
                else {
                    leftPos = interval1.getMaximumIndex() - 1;
                    rightPos = interval.getMinimumIndex() - 1;
                }
                if(leftPos < rightPos) {
                    // We have a junction

                    if(isSourceForward && leftPos == position) {
                        return rightPos;

                    }
                    else if(!isSourceForward && rightPos == position) {
                        return leftPos;
                    }
                }
            }

        }
        return -1;
    }

    /**
     * Parses the given qualifier of the segment and returns the consensus position
     * of the junction, or -1 if it does not parse.
     */
    private int parseJunctionPosition(AnnotationSegment segment, String junctionDestination) {
        String value = segment.getQualifierValue(junctionDestination);
        // Only plain "<number>+" or "<number>-" values parse. Values containing ":" refer
        // elsewhere and are rejected.
        if (value.contains(":") || !(value.endsWith("+") || value.endsWith("-"))) {
            return -1;
        }
        String substring = value.substring(0, value.length() - 1);
        try {
            // Qualifier positions are 1-based, so 1 is subtracted before mapping the reference
            // position to an alignment column.
            int position = Integer.parseInt(substring) - 1;
            return viewer.alignment.toAlignmentIndex(viewer.referenceSelector.getReferenceIndex(), position, true, null);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static class NotEnoughMemoryToCreateJunctionsException extends Exception {
        public NotEnoughMemoryToCreateJunctionsException(OutOfMemoryError e) {
            super(e);
        }
    }
}
