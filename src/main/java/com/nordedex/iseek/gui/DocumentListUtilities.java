package com.nordedex.iseek.gui;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Naming and comparing lists of documents. The work is done by {@link DocumentLabels}.
 */
public class DocumentListUtilities {
    private DocumentListUtilities() {
    }

    /**
     * @return true if the documents are those of the list, in the same order; false when the list
     *         is null
     */
    public static boolean containsSameDocuments(List<? extends AnnotatedPluginDocument> documents, DocumentList documentList) {
        if (documentList == null) {
            return false;
        }
        return DocumentLabels.sameDocuments(documents, DocumentList.Copier.copy(documentList));
    }

    /**
     * @return a one line title for the documents, e.g. for a window
     */
    public static String getNameForDocuments(List<? extends AnnotatedDocument> documents) {
        return DocumentLabels.describeDocuments(new ArrayList<AnnotatedPluginDocument>(documents));
    }
}
