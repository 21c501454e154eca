package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

/**
 * Copies documents to the system clipboard for the sequence viewer.
 */
public final class ClipboardHelper {
    private ClipboardHelper() {
    }

    /**
     * Copies the documents to the clipboard, leaving the selection alone when they are pasted; see
     * {@link ClipboardUtilities#copyDocuments}.
     */
    public static void copyToClipboard(List<AnnotatedPluginDocument> documents, SequenceDocument sequence,
                                       ClipboardReader.SelectedRegionFromDocument selectedRegion) {
        ClipboardUtilities.copyDocuments(documents, sequence, selectedRegion, false);
    }
}
