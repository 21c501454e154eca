package com.nordedex.plugins.sequenceviewer;

/**
 * Turns the viewer's edited sequences into the on-disk form they are saved in.
 */
public final class DiskConverter {
    private DiskConverter() {
    }

    /** @return false if building the sequence list failed or was cancelled */
    public static boolean convertToSequenceListOnDisk(SequenceViewerManager manager) {
        return DocumentSaver.saveSequenceDocument(manager);
    }

    /** @return false if building the alignment failed or was cancelled */
    public static boolean convertToAlignmentOnDisk(SequenceViewerManager manager) {
        return DocumentSaver.saveAlignmentData(manager);
    }
}
