package com.nordedex.geneious.common.privateapi;

import javax.swing.Action;

import org.virion.jam.util.SimpleListener;

/**
 * Keeps paste actions in step with the system clipboard.
 */
public final class ClipboardMonitor {
    private ClipboardMonitor() {
    }

    public static void addClipboardListener(SimpleListener listener) {
        ClipboardReader.addClipboardListener(listener);
    }

    /**
     * Enables the paste actions if pasting is possible here and the clipboard holds documents.
     *
     * @param canPasteHere whether the component the actions belong to accepts pasted documents
     */
    public static void updatePasteActions(Action pasteWithoutAnnotations, Action pasteReverseComplement, boolean canPasteHere) {
        boolean enabled = canPasteHere && ClipboardReader.hasDocuments();
        pasteWithoutAnnotations.setEnabled(enabled);
        pasteReverseComplement.setEnabled(enabled);
    }
}
