package com.nordedex.geneious.common.documents;

import com.nordedex.core.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import javax.swing.Icon;

/**
 * Names and icons of document classes.
 */
public final class DocumentClassUtilities {
    private DocumentClassUtilities() {
    }

    /**
     * @return the name of the document class's type, or null if it has no known type
     */
    public static String getDocumentTypeName(Class<? extends PluginDocument> documentClass) {
        return DocumentTypeManager.getName(documentClass);
    }

    /**
     * @return the icon of the classes' common type, or the default document icon if they differ
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Icon getIcon(Class<? extends PluginDocument>[] documentClasses) {
        return DocumentTypeManager.getIconForDocuments((Class[]) documentClasses);
    }
}
