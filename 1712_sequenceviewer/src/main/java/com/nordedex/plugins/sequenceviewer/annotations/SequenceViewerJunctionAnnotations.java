/*
 * Builds a per-column bit index of junction ends from the reference's Junction, CDS and mRNA
 * annotations, and uses the same annotations to move the selection from a read at a junction to
 * the other part of that read. buildJunctions must run before isJunction can return true, and
 * clear drops the index so the next build recomputes it. Jumping does not use the index.
 * jumpToJunction checks zoom and distance, and findJunctionDestination picks the read end and
 * origin column. findJunctionTarget maps that column across each annotation's junction, and
 * searchLocation looks for a read of the same name, or its reversed name, near the target.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.BitSet;

/**
 * Indexes intron junctions from the reference sequence's annotations and supports jumping
 * from a read at a junction to the place where it continues.
 */
public class SequenceViewerJunctionAnnotations {

    private final SequenceViewerManager viewer;
    /**
     * Null until buildJunctions succeeds, and null again after clear or an out-of-memory failure;
     * isJunction then reports no junctions.
     */
    private JunctionIndex junctions = null;

    /**
     * Once a build has failed for lack of memory, buildJunctions never builds again for this
     * instance, so the memory dialog appears at most once.
     */
    private boolean memoryWarningShown = false;

    public SequenceViewerJunctionAnnotations(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    public void clear() {
        junctions = null;
    }

    public void buildJunctions() {
        // Builds at most once until clear is called.
        if (junctions != null) {
            return;
        }
        junctions = null;

        // Only support this feature in contigs with trimmed annotations
        boolean trimmingFeasible = !memoryWarningShown && viewer.referenceSequence.hasDedicatedReference() && viewer.isContig()
                && viewer.annotations.getTypeSummary("trimmed").count != 0;
        // Building needs a dedicated reference, a contig, at least one annotation of type trimmed
        // and no earlier memory failure; otherwise junctions stays null.
        if (trimmingFeasible) {
            long time = DebugLog.startTiming();
            // The index covers columns 0 to maxSequenceLength-1. The circular length is the step
            // used to also mark wrapped copies of each junction.
            junctions = new JunctionIndex(0, viewer.maxSequenceLength-1, viewer.getCircularLength());
            try {
                // Visible tracks are indexed first, then the reference's own annotations. An
                // annotation reached both ways is marked twice without effect, because tryMark
                // ignores bits already set.
                AnnotationTrackGroup tracks = viewer.annotations.getTrackGroup(viewer.referenceSequence.getIndex());
                if (tracks != null) {
                    for (SequenceViewerAnnotationTrack track : tracks.getTracks()) {
                        if (track.isVisible()) {
                            for (SequenceAnnotationWrapper saw : track.getAnnotations()) {
                                junctions.addJunctions(saw);
                            }
                        }
                    }
                }
                for (SequenceAnnotationWrapper saw : viewer.annotations.getSequenceAnnotations(viewer.referenceSequence.getIndex(), false, false)) {
                    junctions.addJunctions(saw);
                }
            } catch (NotEnoughMemoryToCreateJunctionsException nmtptje) {
                // The partly filled index is discarded rather than kept. The dialog is queued with
                // ThreadUtilities.invokeLater instead of being shown inside the build.
                junctions = null;
                String warning = "There is not enough free memory to support nice rendering of reads spanning introns.";
                DebugLog.warning(warning);
                memoryWarningShown = true;
                ThreadUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog(warning);
                    }
                });
            }
            // Timing is logged on both the success and the failure path.
            DebugLog.logTiming(time, 100, "build junctions data structure");
        }
    }

    /**
     * Answers from the bit index only, so it is false before a successful build. forwards picks
     * the set filled for forward-facing junction sources, and false picks the reverse set.
     */
    public boolean isJunction(int unwrappedEditIndex, boolean forwards) {
        return junctions != null && junctions.contains2(unwrappedEditIndex, forwards);
    }

    public boolean isSufficientlyZoomed() {
        // Zoom levels of 0.49999 and above count as close enough; below that,
        // isSelectionOnJunction and jumpToJunction do nothing.
        return viewer.zoom.level >= 0.49999;
    }

    public boolean isSelectionOnJunction() {
        return isSufficientlyZoomed() && hasNearbyJunction(viewer.selectionManager.getSelectedSequence(), viewer.selectionManager.getSelectedResidue());
    }

    private boolean hasNearbyJunction(int selectionSequence, int selectionLocation) {
        // A selected-sequence value of -2 is rejected without asking the annotations.
        if (selectionSequence == -2) {
            return false;
        }
        int edge = viewer.annotations.getJunctionDistance(selectionSequence, selectionLocation, true);
        // Only distances of 1 to 3 count; results of 0 or below, or above 3, mean no nearby
        // junction.
        return edge > 0 && edge <= 3;
    }

    public void jumpToJunction(int selectionSequence, int selectionLocation) {
        // Without enough zoom or a nearby junction, the request is silently ignored.
        if (!isSufficientlyZoomed() || !hasNearbyJunction(selectionSequence, selectionLocation)) {
            return;
        }
        SequenceViewerLocations.Location destination = findJunctionDestination(selectionSequence, selectionLocation);
        if (destination != null) {
            // The selection becomes a single residue on the destination read, as a region one
            // sequence tall and one column wide.
            viewer.selectionManager.setSelectedRegions(new SelectedRegion[] {
                new SelectedRegion(destination.sequenceNumber, destination.sequenceNumber+1, destination.residueNumber, destination.residueNumber)
            });
            if (!viewer.zoom.isResidueVisible() || !viewer.zoom.isSequenceVisible()) {
                // scroll to jump destination unless it is already visible
                if (viewer.zoom.isResidueVisible() && !viewer.layout.isWrapped()) {
                    // When the column is already on screen in an unwrapped layout, the current
                    // horizontal centre is kept, so the zoom only scrolls to the row. destination
                    // is changed in place for that.
                    destination.residueNumber = viewer.getCenterLocation().residueNumber;
                }
                viewer.zoom.zoomTo(viewer.zoom.level, new SequenceViewerZoom.ZoomLevel(destination, destination));
            }
        } else {
            // Reached when no read with the same name, or its reversed name, lies within tolerance
            // of any target column.
            Dialogs.showMessageDialog("<html>Can't find junction destination in this contig.<br><br>Possible reasons for this include<br><ul>" +
                "<li>It jumps to a different contig</li>" +
                "<li>Some reads have large insertions at either end of the junction</li>" +
                "<li>The contig has been edited</li>" +
                "<li>This read happened to be soft trimmed on the edge of a junction and doesn't actually continue elsewhere</li>" +
            "</lu></html>");
        }
    }

    /**
     * Returns the read and column to jump to, or null when none is found; on circular displays the
     * column is folded below getDisplayMaxLength.
     */
    public SequenceViewerLocations.Location findJunctionDestination(int selectionSequence, int selectionLocation) {
        int leftMost = viewer.annotations.getLeftmostIndex(selectionSequence);
        // One is subtracted here and in searchLocation, so rightMost is treated as the read's last
        // column.
        int rightMost = viewer.annotations.getRightmostIndex(selectionSequence) - 1;
        // A selection to the right of the read's first column is taken to be at the read's right
        // end, so the search starts from rightMost; otherwise it starts from leftMost.
        boolean searchLeft = selectionLocation > leftMost;
        // Example with display length 1000, a read spanning 500 to 995 and a selection at 3: 3 is
        // below 490, and 1003 lies between 995 and 1005, so the selection is treated as a wrapped
        // copy of the right end.
        if (!searchLeft && viewer.getDisplayMaxLength() > 0 && selectionLocation < (leftMost - 10) && (selectionLocation + viewer.getDisplayMaxLength()) > rightMost && (selectionLocation + viewer.getDisplayMaxLength()) < (rightMost + 10)) {
            // handle case where we're pinned on a wrapped base
            searchLeft = true;
        }
        int sequence = searchLeft ? rightMost : leftMost;

        // move below circular range
        if (viewer.getDisplayMaxLength() > 0) {
            // Folds the start column below the circular length by repeated subtraction; for
            // example, 2350 with length 1000 becomes 350.
            while (sequence >= viewer.getDisplayMaxLength()) {
                sequence -= viewer.getDisplayMaxLength();
            }
        }

        // step over gaps in the reference sequence
        int refSeq = viewer.referenceSequence.getIndex();
        int MAX_SEARCH = 100;
        // Moves past up to 100 consecutive reference gap columns, leftwards when searchLeft is set
        // and rightwards otherwise, so the origin can match an annotation's exact column in
        // findJunctionTarget.
        for (int i=0; i<MAX_SEARCH && viewer.residues.isGap(refSeq, sequence); i++) {
            if (searchLeft) {
                sequence -= 1;
            } else {
                sequence += 1;
            }
        }

        // Only reads sharing the selected read's name, or its reversed form, count as its
        // continuation.
        SequenceViewerLocations.Location perfectMatch = findJunctionLocation(sequence, searchLeft, viewer.names.getName(selectionSequence), selectionSequence);
        if (perfectMatch != null) {
            // adjust back to reflect the originally searched location
            if (viewer.getDisplayMaxLength() > 0 && perfectMatch.residueNumber >= viewer.getDisplayMaxLength()) {
                perfectMatch.residueNumber -= viewer.getDisplayMaxLength();
            }
        }
        return perfectMatch;
    }

    /**
     * Scans visible tracks, then the reference's own annotations, passing the best match so far
     * through findBestLocation each time. A null result means no annotation led to a matching
     * read.
     */
    private SequenceViewerLocations.Location findJunctionLocation(int sequence, boolean alignLeft,
            String initialName, int initialIndex) {
        SequenceViewerLocations.Location result = null;

        AnnotationTrackGroup tracks = viewer.annotations.getTrackGroup(viewer.referenceSequence.getIndex());
        if (tracks != null) {
            for (SequenceViewerAnnotationTrack track : tracks.getTracks()) {
                if (track.isVisible()) {
                    for (SequenceAnnotationWrapper wrapper : track.getAnnotations()) {
                        result = findBestLocation(result, sequence, alignLeft, initialName, initialIndex, wrapper);
                    }
                }
            }
        }
        for (SequenceAnnotationWrapper wrapper : viewer.annotations.getSequenceAnnotations(viewer.referenceSequence.getIndex(), false, false)) {
            result = findBestLocation(result, sequence, alignLeft, initialName, initialIndex, wrapper);
        }

        return result;
    }

    private SequenceViewerLocations.Location findBestLocation(SequenceViewerLocations.Location best, int sequence, boolean alignLeft,
            String initialName, int initialIndex, SequenceAnnotationWrapper wrapper) {

        String initialNameRev = SequenceExtractionUtilities.getReversedSequenceName(initialName);
        // candidate is -1 when this annotation has no junction at the origin in this direction;
        // searchLocation then leaves best unchanged.
        int candidate = findJunctionTarget(wrapper, sequence, alignLeft);
        // exact first, then increasing tolerance
        int[] OFFSETS = {0, 5, 10, 15, 20};
        for (int offset : OFFSETS) {
            best = searchLocation(best, sequence, initialName, initialIndex, initialNameRev, candidate, offset);
            // On circular displays the copy one circular length to the right is searched too; the
            // candidate >= 0 test keeps -1 from becoming a real column.
            if (viewer.getDisplayMaxLength() > 0 && candidate >= 0) {
                best = searchLocation(best, sequence, initialName, initialIndex, initialNameRev, candidate + viewer.getDisplayMaxLength(), offset);
            }
            if (best != null) {
                break;
            }
        }

        return best;
    }

    private SequenceViewerLocations.Location searchLocation(SequenceViewerLocations.Location best, int sequence, String initialName, int initialIndex,
            String initialNameRev, int candidate, int offsetTolerance) {
        // Out-of-range candidates, including -1, leave best unchanged. Only reads covering the
        // target column are examined.
        if (candidate >= 0 && candidate < viewer.maxSequenceLength) {
            for (int index : viewer.residues.coverage.getSequencesCoveringArray(candidate)) {
                if (index == initialIndex) {
                    // skip
                } else if (!viewer.names.getName(index).equals(initialName) && !viewer.names.getName(index).equals(initialNameRev)) {
                    // skip
                } else {
                    // the read's start or end must lie within the tolerance of the candidate position

                    int bestDist = -1;
                    // Tries tolerances from 0 up to offsetTolerance and stops at the first that
                    // matches. A start near the target yields the target column. An end near it
                    // yields the column after the target, capped at the last column, and wins when
                    // both match. Example: target 200, read ending at 198, tolerance 5; at i=2 the
                    // end matches and bestDist is 201.
                    for (int i=0; i<=offsetTolerance && bestDist == -1; i++) {
                        if (Math.abs(viewer.annotations.getLeftmostIndex(index) - candidate) <= i) {
                            bestDist = candidate;
                        }
                        if (Math.abs((viewer.annotations.getRightmostIndex(index)-1) - candidate) <= i) {
                            bestDist = Math.min(candidate+1, viewer.maxSequenceLength-1);
                        }
                    }

                    if (bestDist >= 0) {
                        // Among matching reads, the one whose destination is nearest the search
                        // origin is kept; ties keep the earlier match.
                        if (best == null || Math.abs(bestDist - sequence) < Math.abs(best.residueNumber - sequence)) {
                            best = new SequenceViewerLocations.Location(index, bestDist);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Maps the origin column across one annotation's junction in the given direction and returns
     * the target column, or -1. Its interval tests mirror JunctionIndex.addJunctions.
     */
    private int findJunctionTarget(SequenceAnnotationWrapper wrapper, int initialGenomeIndex, boolean moveLeft) {
        String type = wrapper.getType();
        if ("Junction".equals(type)) {
            int segments = wrapper.getNumberOfIntervals();
            if (segments > 2) {
                return -1;
            }
            for (int i=0; i<segments; i++) {
                SequenceAnnotationInterval interval = wrapper.getInterval(i);
                // Only single-column intervals mark a junction end; subtracting one converts the
                // interval's index to the 0-based column used here.
                if (interval.getLength() != 1) {
                    continue;
                }
                int index = interval.getMinimumIndex()-1;
                if (index != initialGenomeIndex) {
                    continue;
                }
                boolean junctionSourceForwards = isJunctionSourceForward(wrapper, segments, i, index);
                // The interval's direction must agree with moveLeft, or it is not a path leaving
                // the origin this way.
                if (junctionSourceForwards != moveLeft) {
                    continue;
                }

                // We have found the path starting at the selection index moving in the given direction.

                if (segments == 2) {
                    // With two intervals, the other interval's column is the target.
                    SequenceAnnotationInterval other = wrapper.getInterval(1-i);
                    return other.getMinimumIndex()-1;
                } else {
                    // A single interval takes its target from qualifiers; when the destination
                    // parses to the origin itself, the source gives the far end. A -1 from parsing
                    // lets the loop carry on to later intervals.
                    int destination = parseQualifierPosition(wrapper, "Junction Destination");
                    if (destination == initialGenomeIndex) {
                        // the destination is where we already are, so use the source instead
                        destination = parseQualifierPosition(wrapper, "Junction Source");
                    }
                    if (destination >= 0) {
                        return destination;
                    }
                    // fall through
                }
            }
        } else if ("CDS".equals(type) || "mRNA".equals(type)) {
            int segments = wrapper.getNumberOfIntervals();
            if (segments < 2) {
                return -1;
            }
            for (int i=0; i<segments-1; i++) {
                SequenceAnnotationInterval segment = wrapper.getInterval(i);
                SequenceAnnotationInterval nextSegment = wrapper.getInterval(i+1);
                // Adjacent segments on different strands, or either lying between bases, are
                // skipped.
                if (segment.getDirection() != nextSegment.getDirection() || segment.isBetweenBases() || nextSegment.isBetweenBases()) {
                    continue;
                }
                int beforeGap = -1;
                int afterGap = -1;
                // Example for a right-directed pair 1-100 and 201-300: beforeGap is 99 and
                // afterGap is 200, so moveLeft from 99 returns 200, and the other direction from
                // 200 returns 99.
                if (segment.getDirection().isDirectedRight()) {
                    beforeGap = segment.getMaximumIndex()-1;
                    afterGap = nextSegment.getMinimumIndex()-1;
                } else {
                    afterGap = nextSegment.getMaximumIndex()-1;
                    beforeGap = segment.getMinimumIndex()-1;
                }
                // A pair whose before column is not left of its after column gives no target.
                if (beforeGap < afterGap) {
                    if (moveLeft && beforeGap == initialGenomeIndex) {
                        return afterGap;
                    } else if (!moveLeft && afterGap == initialGenomeIndex) {
                        return beforeGap;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads a value such as 1500+ as a 1-based reference position, converts it to 0-based and maps
     * it to the reference's aligned column. Values that contain a colon, lack a trailing + or -,
     * or are not numeric give -1.
     */
    private int parseQualifierPosition(SequenceAnnotationWrapper wrapper, String queryName) {
        String value = wrapper.getQualifierValue(queryName);
        if (!value.contains(":") && (value.endsWith("+") || value.endsWith("-"))) {
            String withoutOrientation = value.substring(0, value.length()-1);
            try {
                int unwrappedGenome = Integer.parseInt(withoutOrientation) - 1;
                return viewer.residues.getAlignedIndex(viewer.referenceSequence.getIndex(), unwrappedGenome, true, null);
            } catch (NumberFormatException e) {
                // not a position; fall through to -1
            }
        }
        return -1;
    }

    /**
     * Checked wrapper for the OutOfMemoryError raised when allocating a bit set, so buildJunctions
     * can catch it and drop the index.
     */
    private static class NotEnoughMemoryToCreateJunctionsException extends Exception {
        public NotEnoughMemoryToCreateJunctionsException(OutOfMemoryError cause) {
            super(cause);
        }
    }

    /**
     * A two-interval junction is forward when the partner interval's minimum index exceeds this
     * column; a single interval is forward when its Junction Source qualifier contains a +.
     */
    private static boolean isJunctionSourceForward(SequenceAnnotationWrapper wrapper, int segments, int selectionIndex, int index) {
        boolean result;
        if (segments == 2) {
            result = wrapper.getInterval(1 - selectionIndex).getMinimumIndex() > index;
        } else {
            result = wrapper.getQualifierValue("Junction Source").contains("+");
        }
        return result;
    }

    /**
     * Two lazily allocated bit sets over the columns start to end, one per direction; a set bit
     * marks a junction end or a reference gap column beside one.
     */
    private class JunctionIndex {
        private int start;
        private int end;
        /**
         * step is the circular length, used to repeat each mark in every wrapped copy; zero or
         * below means no copies are marked.
         */
        private int step;

        private BitSet forwardBits;
        private BitSet reverseBits;

        public JunctionIndex(int start, int end, int step) {
            this.start = start;
            this.end = end;
            this.step = step;
        }

        public boolean contains2(int unwrappedEditIndex, boolean forwards) {
            // Columns outside start to end, and directions with no bit set allocated yet, count as
            // no junction.
            if (unwrappedEditIndex < start || unwrappedEditIndex > end) {
                return false;
            }
            BitSet bits = getBits(forwards);
            if (bits == null) {
                return false;
            }
            return bits.get(unwrappedEditIndex-start);
        }

        private BitSet getBits(boolean searchingLeft) {
            // true maps to forwardBits, the same set tryMark fills for forward marks.
            return searchingLeft ? forwardBits : reverseBits;
        }

        public void addJunctions(SequenceAnnotationWrapper wrapper) throws NotEnoughMemoryToCreateJunctionsException {
            String type = wrapper.getType();
            if ("Junction".equals(type)) {
                int segments = wrapper.getNumberOfIntervals();
                if (segments > 2) {
                    // junctions with more than two intervals are not handled
                    return;
                }
                for (int i=0; i<segments; i++) {
                    SequenceAnnotationInterval interval = wrapper.getInterval(i);
                    // A single-column interval marks its own column, in the direction
                    // isJunctionSourceForward gives.
                    if (interval.getLength() == 1) {
                        int index = interval.getMinimumIndex()-1;

                        boolean junctionSourceForwards = isJunctionSourceForward(wrapper, segments, i, index);

                        addJunctionsFrom(index, junctionSourceForwards);
                    }
                }
            } else if ("CDS".equals(type) || "mRNA".equals(type)) {
                int segments = wrapper.getNumberOfIntervals();
                if (segments < 2) {
                    // no work to do
                    return;
                }
                for (int i=0; i<segments-1; i++) {
                    SequenceAnnotationInterval segment = wrapper.getInterval(i);
                    SequenceAnnotationInterval nextSegment = wrapper.getInterval(i+1);
                    if (segment.getDirection() != nextSegment.getDirection() || segment.isBetweenBases() || nextSegment.isBetweenBases()) {
                        continue;
                    }
                    int beforeGap = -1;
                    int afterGap = -1;
                    if (segment.getDirection().isDirectedRight()) {
                        beforeGap = segment.getMaximumIndex()-1;
                        afterGap = nextSegment.getMinimumIndex()-1;
                    } else {
                        afterGap = nextSegment.getMaximumIndex()-1;
                        beforeGap = segment.getMinimumIndex()-1;
                    }
                    // A right-directed pair 1-100 and 201-300 marks 99 in the forward set and 200
                    // in the reverse set.
                    if (beforeGap < afterGap) {
                        addJunctionsFrom(beforeGap, true);
                        addJunctionsFrom(afterGap, false);
                    }
                }
            }
        }

        /**
         * Example with step 1000, source 250 and end 2999: marks 250 at offset 0, then 1250 at
         * offset 1000 and 2250 at offset 2000. The loop stops once source reaches end, and its
         * first pass returns early on 250 because that bit is already set.
         */
        private void addJunctionsFrom(int source, boolean forwards) throws NotEnoughMemoryToCreateJunctionsException {
            markJunction(source, 0, forwards);

            if (step > 0) {
                // index wrapped contigs so we can look up on those too
                int measuredOffset = 0;
                while (source < end) {
                    markJunction(source, measuredOffset, forwards);
                    source += step;
                    measuredOffset += step;
                }
            }
        }

        /**
         * Marks realIndex, then walks up to 100 columns in the given direction, marking each
         * reference gap column until the first non-gap. measuredOffset maps a wrapped copy back to
         * the reference column for the gap test. The walk stops early when a mark is already set
         * or out of range.
         */
        private void markJunction(int realIndex, int measuredOffset, boolean forwards) throws NotEnoughMemoryToCreateJunctionsException {
            // mark the junction position and the reference gap positions that follow it
            if (!tryMark(realIndex, forwards)) {
                return;
            }
            int refSeq = viewer.referenceSequence.getIndex();
            // Without a reference index, only the column itself is marked.
            if (refSeq < 0) {
                return;
            }

            int MAX_SEARCH = 100;
            for (int i=0; i<MAX_SEARCH; i++) {
                if (forwards) {
                    realIndex += 1;
                } else {
                    realIndex -= 1;
                }
                if (!viewer.residues.isGap(refSeq, realIndex - measuredOffset)) {
                    break;
                }
                if (!tryMark(realIndex, forwards)) {
                    return;
                }
            }
        }

        /**
         * Returns true only when it newly sets a bit; out-of-range columns and duplicates return
         * false, which makes callers stop walking.
         */
        private boolean tryMark(int realIndex, boolean forwards) throws NotEnoughMemoryToCreateJunctionsException {
            if (realIndex < start || realIndex > end) {
                return false;
            }


            // Bit sets are allocated on first use and sized to the whole range. An allocation
            // failure becomes the checked exception, so buildJunctions discards the index.
            BitSet bits = getBits(forwards);
            if (bits == null) {
                try {
                    bits = new BitSet(end - start + 1);
                } catch (OutOfMemoryError e) {
                    throw new NotEnoughMemoryToCreateJunctionsException(e);
                }
                if (forwards) {
                    forwardBits = bits;
                } else {
                    reverseBits = bits;
                }
            }

            int offset = realIndex-start;
            if (bits.get(offset)) {
                // already there
                return false;
            }
            bits.set(offset);
            return true;
        }

    }

}
