package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

/**
 * The sizes and display settings the sequence layout is computed from.
 */
public abstract class ViewOptions {
    /** Key of the option holding the annotation search text. */
    public static final String ANNOTATION_SEARCH_FILTER_TEXT = "annotationSearchFilterText";

    /** Whether annotation groups reserved for internal use are shown; for debugging. */
    public static boolean showInternalTypes = false;

    /** Width of one residue column, in pixels. */
    public double cellWidth;
    /** Space left of the residues, in pixels. */
    public int leftMargin;
    /** Height of one residue row, in pixels. */
    public int rowHeight;
    /** Space between rows, in pixels. */
    public int rowPadding;
    /** Whether room is left for the sequence names. */
    public boolean showNameGap;

    public abstract int getResiduesPerRow();

    /** @return the width of a sequence in columns, or of the widest for -1 */
    public abstract int getSequenceWidth(int sequenceIndex);

    public abstract int getWrapRowHeight();

    public abstract int getRowHeight(int sequenceIndex);

    public abstract int getHeaderHeight();

    public abstract boolean isTranslationShown(SequenceViewerTranslationFrame translationFrame);

    public abstract boolean isRowVisible(int sequenceIndex);

    public abstract int getTopGap();

    public abstract int getBottomGap();

    public abstract int getRowTop(int sequenceIndex);

    public abstract int getRowCount();

    /** @return the width of a group of sequences, in pixels */
    public abstract int getGroupWidth(int groupIndex);

    public abstract int getFrameHeight();

    public abstract int getColumnOffset(int sequenceIndex);

    /** @return the space below a sequence, in pixels */
    public abstract int getGapAfter(int sequenceIndex);

    public abstract boolean isStackedMode();

    public abstract boolean isReverseComplementShown();

    public abstract boolean isColumnMode();
}
