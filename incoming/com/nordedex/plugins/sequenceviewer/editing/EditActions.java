package com.nordedex.plugins.sequenceviewer.editing;

/**
 * The edits made by typing in the viewer.
 */
public interface EditActions {

    /** Deletes the selection, or the residue before the caret. */
    void deleteBackward(boolean wholeWordOrGapRun, boolean fromKeyboard);

    /** Deletes the selection, or the residue after the caret. */
    void deleteForward(boolean wholeWordOrGapRun, boolean fromKeyboard);

    /** Types text at the caret, replacing the selection. */
    void insertText(String text, boolean asGaps);

    /** @return whether gaps were inserted at the caret */
    boolean tryInsertGaps(boolean extend, boolean fromKeyboard);
}
