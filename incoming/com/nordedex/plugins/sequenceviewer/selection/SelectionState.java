package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.List;

/**
 * The selection of a viewer: regions of residues and annotations.
 */
public interface SelectionState {

    boolean hasSelection();

    /** @return whether the selection is a caret, covering no residues */
    boolean isCaret();

    List<SelectedRegion> getRegions();

    void setRegions(List<SelectedRegion> regions);

    /** @return the selected regions as residue intervals */
    List<Interval> getSelectedRanges();

    /** @return the selected columns */
    Interval getSelectedColumns();

    /** @return the residues spanned by the selection */
    Interval getSelectedInterval();

    List<SequenceAnnotationWrapper> getSelectedAnnotations();

    /** Sets the selection bounds: the residue range and the sequence range, each as anchor and end. */
    void setBounds(int residueAnchor, int residueEnd, int sequenceAnchor, int sequenceEnd);
}
