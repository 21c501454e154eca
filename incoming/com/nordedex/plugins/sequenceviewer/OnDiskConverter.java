package com.nordedex.plugins.sequenceviewer;

/**
 * Turns the edited sequences of a viewer panel into the on-disk form they are saved in.
 */
public final class OnDiskConverter {
    private OnDiskConverter() {
    }

    /** @return false if building the sequence list failed or was cancelled */
    public static boolean convertToSequenceList(SequenceViewerPanel panel) {
        return DocumentSaver.saveSequenceDocument(panel.getManager());
    }

    /** @return false if building the alignment failed or was cancelled */
    public static boolean convertToAlignment(SequenceViewerPanel panel) {
        return DocumentSaver.saveAlignmentData(panel.getManager());
    }
}
