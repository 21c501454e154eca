/*
 * Finds which segments cover a position or overlap a range by sorting segment indices into
 * fixed-width bins of positions, so a query scans only the bins it touches and then checks each
 * candidate's exact start and end. The constructor finds the largest segment end, creates one bin
 * per binSize positions up to it, and adds each segment index to every bin from the bin of its
 * start to the bin of its last position (end minus one). The segments array passed in is kept and
 * written back to, and the bins must always match the current segment bounds. Each method that
 * moves a segment's start or end first records its old start and end bins, changes the segment,
 * then calls updateBins so only the bins at the changed edges are touched.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AlignedSegment;

/**
 * Range index for finding segments covering a given point in a fast but space saving way.
 * Introduces an exact binSize parameter to allow a space-performance tradeoff.
 */
public class RangeIndex {

    private final AlignedSegment[] segments;
    /**
     * Entry i lists the indices of segments that have at least one position in i*binSize to
     * (i+1)*binSize-1; a segment spanning several bins is listed in each of them.
     */
    private final List<IntList> bins;
    /**
     * With binSize 1 each bin is exact, and the queries below throw IllegalStateException if a
     * listed segment fails the position test, since the bins would then be out of step with the
     * segments.
     */
    private final int binSize;

    public RangeIndex(AlignedSegment[] segments, int binSize) {
        this.segments = segments;
        this.binSize = binSize;
        int lastPosition = 0;
        for (AlignedSegment segment : segments) {
            lastPosition = Math.max(lastPosition, segment.getMaxPosition());
        }
        // Ends are exclusive, hence the minus one: with binSize 100 and largest end 200, lastBin
        // is 199/100 = 1, giving bins 0 and 1.
        int lastBin = toBinIndex(lastPosition - 1);
        bins = new ArrayList<IntList>(lastBin);
        for (int i = 0; i <= lastBin; i++) {
            bins.add(new IntList(1));
        }
        for (int segmentIndex = 0; segmentIndex < segments.length; segmentIndex++) {
            AlignedSegment segment = segments[segmentIndex];
            int startBin = getStartBin(segment);
            int endBin = getEndBin(segment);
            for (int binIndex = startBin; binIndex <= endBin; binIndex++) {
                bins.get(binIndex).add(segmentIndex);
            }
        }
    }

    public AlignedSegment getSegment(int index) {
        return segments[index];
    }

    public int size() {
        return segments.length;
    }

    /**
     * Reads the single bin holding the position and keeps only segments with start <= position <
     * end; a segment can share a bin without covering the position when binSize is above 1.
     */
    public int[] getCoveringIndices(int position) {
        IntList binIndices = getBin(position);
        IntList coveringIndices = new IntList(binIndices.size);
        for (int i = 0; i < binIndices.size; i++) {
            int index = binIndices.values[i];
            AlignedSegment segment = segments[index];
            if (segment.getStart() <= position && segment.getEnd() > position) {
                coveringIndices.add(index);
            } else {
                if (binSize == 1) {
                    throw new IllegalStateException();
                }
            }
        }
        return coveringIndices.toArray();
    }


    public int[] getOverlappingIndices(int start, int end) {
        return collectIndices(start, end, true);
    }

    /**
     * With lastClusterSpill true a segment is kept if it overlaps the query, start <= end and
     * segment end > start; with false it is kept only if it starts at or before start and ends
     * after end, so it contains the query.
     */
    private int[] collectIndices(int start, int end, boolean lastClusterSpill) {
        int startBin = toBinIndex(start);
        int endBin = toBinIndex(end);
        final IntList candidates;
        // When both ends fall in one bin, that bin is read directly with no copying.
        if (startBin == endBin) {
            candidates = getBin(start);
        } else {
            // A segment spanning several bins appears in each, so the set removes duplicates; the
            // candidate order then follows HashSet iteration rather than bin order. Example:
            // binSize 10, start 15, end 32 reads bins 1, 2 and 3.
            Set<Integer> s = new HashSet<Integer>();
            for (int binIndex = startBin; binIndex <= endBin; binIndex++) {
                IntList bin = bins.get(binIndex);
                for (int i = 0; i < bin.size; i++) {
                    s.add(bin.values[i]);
                }
            }
            candidates = new IntList(s.size());
            for (Integer i : s) {
                candidates.add(i);
            }
        }
        IntList overlaps = new IntList(candidates.size);
        for (int i = 0; i < candidates.size; i++) {
            int index = candidates.values[i];
            AlignedSegment segment = segments[index];
            if (lastClusterSpill) {
                if (segment.getStart() <= end && segment.getEnd() > start) {
                    overlaps.add(index);
                } else {
                    if (binSize == 1) {
                        throw new IllegalStateException();
                    }
                }
            } else {
                if (segment.getStart() <= start && segment.getEnd() > end) {
                    overlaps.add(index);
                }
            }
        }
        return overlaps.toArray();
    }

    private IntList getBin(int position) {
        return bins.get(toBinIndex(position));
    }

    /**
     * @return true if the given index element is a gap in segment [0],
     *         and is a gap in all segments in the bin of this index.
     */
    public boolean isGapColumn(int index) {
        // check segment[0]
        if (segments[0].charAt(index) != '-') {
            return false;
        }

        // check other segments
        IntList segmentIndices = getBin(index);
        // Only segments listed in that position's bin are read, since any other segment has no
        // position in the bin.
        for (int idx = 0; idx < segmentIndices.size; idx++) {
            int segIdx = segmentIndices.values[idx];
            if (segments[segIdx].charAt(index) != '-') {
                return false;
            }
        }

        return true;
    }

    public AlignedSegment shiftSegment(int segmentIndex, int gapStartIndex, int gapRepositionStartIndex, int gapSize) {
        // gapRepositionStartIndex is an offset from gapStartIndex: gapStartIndex 50 with offset 3
        // slides the block to start at 53.
        return slideSegment(segmentIndex, gapStartIndex, gapStartIndex + gapRepositionStartIndex, gapSize);
    }

    public AlignedSegment slideSegment(int segmentIndex, int start, int newStart, int gapSize) {
        AlignedSegment segment = segments[segmentIndex];

        // Taken before the segment changes so updateBins can compare old and new bin spans.
        int startBin = getStartBin(segment);
        int endBin = getEndBin(segment);

        if (start == newStart) {
            return segment;
        } else if (start < newStart) {
            int shift = newStart - start;
            // Moving right, columns are taken from the right end of the block back to its left:
            // start 10, newStart 12, gapSize 3 moves 12 to 14, then 11 to 13, then 10 to 12.
            for (int i = 0; i < gapSize; i++) {
                int gapIndex = start + gapSize - 1 - i;
                int targetIndex = newStart + gapSize - 1 - i;
                if (segment.isGap(gapIndex)) {
                    // The gap is inserted at the target before being removed at the source.
                    segment.insertGap(targetIndex);
                    segment.removeGap(gapIndex);
                } else {
                    // A non-gap column at the segment's last position makes the segment end move
                    // back by shift, with shift gaps added through the gap list at the sequence's
                    // last index instead.
                    if (gapIndex == segment.getEnd() - 1) {
                        segment.end -= shift;
                        segment.gaps = segment.gaps.addGaps(segment.sequence.length() - 1, shift);
                        continue;
                    }
                    int ignored = shift;
                    // At the segment's first column, each following gap column lets start advance
                    // by one and drops one leading gap, using up one unit of shift per step.
                    while (ignored > 0 && gapIndex == segment.getStart()) {
                        if (segment.isGap(gapIndex + 1)) {
                            segment.start++;
                            segment.gaps = segment.gaps.dropGap(1);
                            ignored--;
                            gapIndex++;
                        } else {
                            break;
                        }
                    }
                    // Any shift not used up at the start edge is passed to the gap list's
                    // moveGapsForward.
                    if (ignored > 0) {
                        segment.gaps = segment.gaps.moveGapsForward(gapIndex - segment.start + ignored, ignored);
                    }
                }
            }
        } else if (start > newStart) {
            int shift = start - newStart;

            // Moving left, columns go from left to right: start 20, newStart 17, gapSize 2 moves
            // 20 to 17, then 21 to 18, removing before inserting.
            for (int i = 0; i < gapSize; i++) {
                int gapIndex = start + i;
                int targetIndex = newStart + i;
                if (segment.isGap(gapIndex)) {
                    segment.removeGap(gapIndex);
                    segment.insertGap(targetIndex);
                } else {
                    // A non-gap column at the segment start moves start back by shift and adds
                    // shift gaps at index 1 of the gap list.
                    if (gapIndex == segment.start) {
                        segment.start -= shift;
                        segment.gaps = segment.gaps.addGaps(1, shift);
                        continue;
                    }
                    int ignored = shift;
                    // At the segment's last column, each preceding gap column lets end grow by one
                    // and drops one gap, counting down the shift.
                    while (ignored > 0 && gapIndex == segment.getEnd() - 1) {
                        if (segment.isGap(gapIndex - 1)) {
                            segment.end++;
                            segment.gaps = segment.gaps.dropGap(segment.getAlignedLength() - segment.gaps.getGapCount() - 1);
                            ignored--;
                            gapIndex--;
                        } else {
                            break;
                        }
                    }
                    if (ignored > 0) {
                        segment.gaps = segment.gaps.moveGapsBackward(targetIndex - segment.start, ignored);
                    }
                }
            }
        }
        segments[segmentIndex] = segment;
        updateBins(segmentIndex, startBin, endBin);
        return segment;
    }


    public void setSegmentRange(int index, int position, int shift) {
        AlignedSegment segment = segments[index];
        int startBin = getStartBin(segment);
        int endBin = getEndBin(segment);
        // The old bins were captured above because insertGapRange can change the segment's start
        // and end.
        segments[index].insertGapRange(position, position + shift);
        updateBins(index, startBin, endBin);
    }

    /**
     * Applies the same gap insertion to every segment, updating bins for each in turn, so its cost
     * grows with the segment count.
     */
    public void shiftAll(int index, int shift) {
        for (int segment = 0; segment < segments.length; segment++) {
            setSegmentRange(segment, index, shift);
        }
    }

    /**
     * Only bins entering or leaving the span are touched. Example: old bins 2..5, new 4..7 removes
     * bins 2..3 and adds 6..7; the min and max clamps also handle spans that do not overlap, such
     * as old 2..3 and new 6..8.
     */
    private void updateBins(int segIndex, int oldStart, int oldEnd) {
        int start = getStartBin(segments[segIndex]);
        int end = getEndBin(segments[segIndex]);
        if (start < oldStart) {
            int maxBinIndex = Math.min(oldStart - 1, end);
            for (int binIndex = start; binIndex <= maxBinIndex; binIndex++) {
                addToBin(binIndex, segIndex);
            }
        }
        if (start > oldStart) {
            int maxBinIndex = Math.min(oldEnd, start - 1);
            for (int binIndex = oldStart; binIndex <= maxBinIndex; binIndex++) {
                removeFromBin(binIndex, segIndex);
            }
        }
        if (end > oldEnd) {
            int minBinIndex = Math.max(oldEnd + 1, start);
            for (int binIndex = minBinIndex; binIndex <= end; binIndex++) {
                addToBin(binIndex, segIndex);
            }
        }
        if (end < oldEnd) {
            int minBinIndex = Math.max(end + 1, oldStart);
            for (int binIndex = minBinIndex; binIndex <= oldEnd; binIndex++) {
                removeFromBin(binIndex, segIndex);
            }
        }
    }

    /**
     * Removes the first matching entry by overwriting it with the last entry and shrinking the
     * size, so bin order is not kept; an absent index leaves the bin unchanged.
     */
    private void removeFromBin(int binIndex, int segIndex) {
        IntList bin = bins.get(binIndex);
        for (int i = 0; i < bin.size; i++) {
            if (bin.values[i] == segIndex) {
                bin.values[i] = bin.values[bin.size - 1];
                bin.size--;
                break;
            }
        }
    }

    private void addToBin(int binIndex, int segIndex) {
        bins.get(binIndex).add(segIndex);
    }

    private int getStartBin(AlignedSegment segment) {
        return toBinIndex(segment.getStart());
    }

    private int getEndBin(AlignedSegment segment) {
        return toBinIndex(segment.getEnd() - 1);
    }

    private int toBinIndex(int position) {
        // Integer division truncates toward zero, so with binSize 100 position 250 maps to bin 2
        // and position -1 maps to bin 0.
        return position / binSize;
    }

}
