package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * Tells whether documents are still the selected ones, so a sequence selection made in them still
 * applies.
 */
public class SelectionMatcher {
    private SelectionMatcher() {
    }

    /**
     * @return true if the documents are those of the selection, in the same order; false when
     *         there is no selection
     */
    public static boolean matches(List<? extends AnnotatedPluginDocument> documents, DocumentSelection selection) {
        return DocumentListUtilities.containsSameDocuments(documents, selection);
    }
}
