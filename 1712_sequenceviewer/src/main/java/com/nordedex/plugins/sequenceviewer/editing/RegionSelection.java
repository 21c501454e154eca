/*
 * An immutable description of a region to edit, holding an anchor track index and row, a start
 * offset, the characters to place there and flags for strand, wrapping, gaps and extension. Every
 * field is final, so withoutAnchor, shiftStart and extend each build a new instance with one part
 * changed and every other value carried over. toSelectedRegion turns the region into a
 * SelectedRegion that covers exactly the characters held.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

/**
        * Represents a selected region to edit
        */
public class RegionSelection
{

    /**
     * Leaves extended false; the occupyAllRows argument is stored as includeGaps.
     */
    RegionSelection(int anchorTrack, int anchorRow, int start, SequenceCharSequence characters, boolean forwardStrand, boolean wrapping, boolean occupyAllRows)
    {
        this(anchorTrack, anchorRow, start, characters, forwardStrand, wrapping, occupyAllRows, false);
    }

    RegionSelection(int anchorTrack, int anchorRow, int start, SequenceCharSequence characters, boolean forwardStrand, boolean wrapping, boolean occupyAllRows, boolean isExtended)
    {
        this.trackIndex = anchorTrack;
        this.row = anchorRow;
        this.start = start;
        this.sequence = characters;
        this.forwardStrand = forwardStrand;
        this.wrapping = wrapping;
        this.includeGaps = occupyAllRows;
        this.extended = isExtended;
    }

    /**
     * Sets both track index and row to -1; with row -1, toSelectedRegion passes row 0.
     */
    public RegionSelection withoutAnchor()
    {
        return new RegionSelection(-1, -1, start, sequence, forwardStrand, wrapping, includeGaps, extended);
    }

    /**
     * For example, start 10 and shiftBy -3 give start 7, and since the sequence is unchanged the
     * end moves back by 3 as well.
     */
    public RegionSelection shiftStart(int shiftBy)
    {
        return new RegionSelection(trackIndex, row, start + shiftBy, sequence, forwardStrand, wrapping, includeGaps, extended);
    }

    public RegionSelection extend()
    {
        return new RegionSelection(trackIndex, row, start, sequence, forwardStrand, wrapping, includeGaps, true);
    }

        /**
         * Uses track as both the track index and the row, with forward strand, no wrapping,
         * includeGaps true and extended false.
         */
        RegionSelection(int track, int start, String content)
        {
            this(track, track, start, SequenceCharSequence.valueOf(content), true, false, true, false);
        }

        /**
         * Passes row plus one and an end of start plus sequence length, so start 5 with three
         * characters gives 5 and 8.
         */
        SelectedRegion toSelectedRegion()
        {
            return new SelectedRegion(trackIndex, row + 1, start, start + sequence.length());
        }

        public final int trackIndex;
        public final int row;
        public final int start;
        public final SequenceCharSequence sequence;
        public final boolean forwardStrand;
        public final boolean wrapping;
        public final boolean includeGaps;
        public final boolean extended;
    }
