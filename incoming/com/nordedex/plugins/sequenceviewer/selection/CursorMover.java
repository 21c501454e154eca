package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.List;

/**
 * Moves the cursor and selection of the viewer in response to keys, and gives the selected
 * regions.
 */
public interface CursorMover {

    /** Each move extends the selection when extend is set, and jumps further when far is set. */
    void moveLeft(boolean extend, boolean far);

    void moveRight(boolean extend, boolean far);

    void moveUp(boolean extend, boolean far);

    void moveDown(boolean extend, boolean far);

    void moveHome(boolean extend, boolean far);

    void moveEnd(boolean extend, boolean far);

    void pageUp(boolean extend, boolean far);

    void pageDown(boolean extend, boolean far);

    List<SelectedRegion> getRegions();

    void setRegions(List<SelectedRegion> regions);

    /** @return the residues selected, end exclusive */
    Interval getResidueRange();

    /** @return the sequences selected */
    Interval getSequenceRange();

    boolean hasSelection();

    /** @return whether the selection covers no residues (a caret) */
    boolean isEmpty();

    /** Puts the caret at a residue of a sequence; -1, -1 clears it. */
    void select(int sequenceIndex, int residueIndex);

    void clearSelection();

    /** Sets the selection bounds: the residue range and the sequence range, each as anchor and end. */
    void setBounds(int residueAnchor, int residueEnd, int sequenceAnchor, int sequenceEnd);
}
