package com.nordedex.geneious.common.privateapi;

import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts documents on the system clipboard.
 */
public final class ClipboardUtilities {
    private ClipboardUtilities() {
    }

    /**
     * Puts the documents on the system clipboard.
     *
     * @param documents      the documents to copy
     * @param sequence       the sequence to offer as text and as a sequence, e.g. the gapped form of a copied
     *                       alignment row; null to use the single copied sequence, if there is one
     * @param selectedRegion the region of a stored document the documents were copied from, or null
     * @param selectAfterPaste whether the pasted documents become selected where they are pasted
     */
    public static void copyDocuments(List<AnnotatedPluginDocument> documents, SequenceDocument sequence,
                                     ClipboardReader.SelectedRegionFromDocument selectedRegion, boolean selectAfterPaste) {
        List<AnnotatedPluginDocument> copied = new ArrayList<AnnotatedPluginDocument>(documents);
        DocumentListSelection selection = sequence != null
                ? new DocumentListSelection(copied, "", null, selectedRegion, sequence)
                : new DocumentListSelection(copied, "", null, selectedRegion);
        selection.setSelectAfterTransfer(selectAfterPaste);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
}
