package com.nordedex.geneious.common.documents;

import com.nordedex.core.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

/**
 * Finds the document type of a document class: the most specific known type it belongs to.
 */
public final class DocumentTypeLookup {
    private DocumentTypeLookup() {
    }

    public static DocumentType forDocument(AnnotatedPluginDocument document) {
        return forClass(document.getDocumentClass());
    }

    /**
     * @return the most specific known type of the class; always has an icon. A class of no known type gets a
     * type named after the class's type name (or "Document") with the default document icon.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DocumentType forClass(Class<? extends PluginDocument> documentClass) {
        DocumentType best = null;
        for (DocumentType type : DocumentTypeRegistry.getDocumentTypes()) {
            if (type.classOfDocument.isAssignableFrom(documentClass)
                    && (best == null || best.classOfDocument.isAssignableFrom(type.classOfDocument))) {
                best = type;
            }
        }
        if (best != null && best.documentIcon != null) {
            return best;
        }
        String name = best != null ? best.humanReadableName : DocumentTypeManager.getName(documentClass);
        Class typeClass = best != null ? best.classOfDocument : documentClass;
        return new DocumentType(name != null ? name : "Document", typeClass, DocumentTypeManager.getIcons(documentClass));
    }
}
