package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

/**
 * Matches documents against the selected documents (see {@link DocumentLabels}).
 */
public class ViewerNameFormatter {
    private ViewerNameFormatter() {
    }

    /**
     * @return true if the documents are those of the selection, in the same order; false when
     *         there is no selection
     */
    public static boolean matchesDocuments(List<? extends AnnotatedPluginDocument> documents, DocumentSelection selection) {
        return DocumentListUtilities.containsSameDocuments(documents, selection);
    }
}
