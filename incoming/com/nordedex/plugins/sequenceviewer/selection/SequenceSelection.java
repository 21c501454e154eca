package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.util.List;

/**
 * The selection of a sequence viewer panel, as the editor sees it.
 */
public interface SequenceSelection {

    boolean hasSelection();

    /** @return whether the selection can be edited, for example not in the consensus only */
    boolean hasEditableSelection();

    /** @return whether whole columns are selected in the sequence, or in any sequence for -1 */
    boolean hasColumnSelection(int sequenceIndex);

    boolean isColumnMode();

    boolean isSequenceSelected(int sequenceIndex);

    int getSelectedSequenceCount();

    /** @return whether whole sequences are selected */
    boolean isWholeSequenceSelection();

    /** @return the selected sequences; -1 to -1 when only the consensus is selected */
    Interval getSequenceInterval();

    List<SelectedRegion> getRegions();

    /** @return the selected annotation, or null */
    EditableAnnotation getSelectedAnnotation();

    SequenceViewerSelectionState getState();

    /** Selects what the state holds. */
    void restore(SequenceViewerSelectionState state);

    void clear();
}
