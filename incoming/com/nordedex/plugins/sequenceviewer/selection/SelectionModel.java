package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.util.List;

/**
 * The selection of a viewer: what is selected, and moving it with the keys.
 */
public interface SelectionModel {

    /** Each move extends the selection when extend is set, and jumps further when far is set. */
    void moveLeft(boolean extend, boolean far);

    void moveRight(boolean extend, boolean far);

    void moveUp(boolean extend, boolean far);

    void moveDown(boolean extend, boolean far);

    void moveToStart(boolean extend, boolean far);

    void moveToEnd(boolean extend, boolean far);

    void pageUp(boolean extend, boolean far);

    void pageDown(boolean extend, boolean far);

    boolean hasSelection();

    /** @return whether a single range of residues is selected */
    boolean isSelectionSingleRange();

    List<SelectedRegion> getSelectedRegions();

    /** @return the selected residues, within the bounds of the sequences */
    Interval getConstrainedSelection();

    /** @return the selected sequences; -1 to -1 when none */
    Interval getSequenceSelection();

    boolean isSelected(EditableAnnotation annotation);

    void setSelection(SequenceViewerSelectionState selection);
}
