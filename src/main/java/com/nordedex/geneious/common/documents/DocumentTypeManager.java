package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

/**
 * The document type as a searchable field of documents.
 */
public final class DocumentTypeManager {
    private DocumentTypeManager() {
    }

    public static DocumentField getDocumentTypeField() {
        return DocumentType.DOCUMENT_TYPE_FIELD;
    }

    /**
     * @return the names of all known types the document belongs to, each followed by a comma, e.g.
     * "Sequence,Nucleotide Sequence," so that a search for any of these types finds it
     */
    public static String getValueToIndexForDocumentTypeField(AnnotatedPluginDocument document) {
        StringBuilder value = new StringBuilder();
        for (DocumentType type : DocumentTypeRegistry.getDocumentTypes()) {
            if (type.classOfDocument.isAssignableFrom(document.getDocumentClass())) {
                value.append(type.humanReadableName).append(',');
            }
        }
        return value.toString();
    }
}
