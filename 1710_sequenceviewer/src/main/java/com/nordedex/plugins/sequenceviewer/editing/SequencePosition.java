/*
 * Immutable value naming a location in a sequence view: track and line indices, an offset, the
 * sequence at that point, and flags for which edits are permitted. Changes are made by copy
 * methods that return a new position with one aspect altered. toSelectedRegion turns a position
 * into a region covering the sequence's length from the offset.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

/**
 * Specifies a location and sequence within an alignment (or copied sequence).
 *
 */
public class SequencePosition {
    public final int trackIndex;
    public final int lineIndex;
    public final int offset;
    public final SequenceCharSequence sequence;
    public final boolean insertAllowed;
    public final boolean deleteAllowed;
    public final boolean replaceAllowed;
    public final boolean gapsIgnored;

    SequencePosition(int trackIndex, int lineIndex, int offset, SequenceCharSequence s, boolean insertAllowed, boolean deleteAllowed, boolean replaceAllowed)
    {
        this(trackIndex, lineIndex, offset, s, insertAllowed, deleteAllowed, replaceAllowed, false);
    }

    SequencePosition(int trackIndex, int lineIndex, int offset, SequenceCharSequence s, boolean insertAllowed, boolean deleteAllowed, boolean replaceAllowed, boolean ignoreGaps) {
        this.trackIndex = trackIndex;
        this.lineIndex = lineIndex;        
        this.offset = offset;
        this.sequence = s;
        this.insertAllowed = insertAllowed;
        this.deleteAllowed = deleteAllowed;
        this.replaceAllowed = replaceAllowed;
        this.gapsIgnored = ignoreGaps;
    }

    /**
     * Track and line become -1, while the offset, sequence and flags are kept.
     */
    public SequencePosition clearPosition() {
        return new SequencePosition(-1, -1, this.offset, this.sequence, this.insertAllowed, this.deleteAllowed, this.replaceAllowed, this.gapsIgnored);
    }
    
    /**
     * For example, offset 10 shifted by -3 gives 7; no bounds are checked.
     */
    public SequencePosition shiftOffset(int bases) {
        return new SequencePosition(this.trackIndex, this.lineIndex, this.offset + bases, this.sequence, this.insertAllowed, this.deleteAllowed, this.replaceAllowed, this.gapsIgnored);
    }

    public SequencePosition withGapsIgnored() {
        return new SequencePosition(this.trackIndex, this.lineIndex, this.offset, this.sequence, this.insertAllowed, this.deleteAllowed, this.replaceAllowed, true);
    }

    /**
     * lineIndex is used for both track and line; insert and replace are allowed, but delete is
     * not.
     */
    public SequencePosition(int lineIndex, int offset, String dna) {
        this(lineIndex, lineIndex, offset, SequenceCharSequence.valueOf(dna), true, false, true, false);
    }

    SelectedRegion toSelectedRegion() {
        return new SelectedRegion(this.trackIndex, this.lineIndex + 1, this.offset, this.offset + this.sequence.length());
    }
}
