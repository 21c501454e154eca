package com.nordedex.geneious.common.documents;

import com.nordedex.core.documents.DocumentTypeManager;

import javax.swing.Icon;

/**
 * Names and icons of document types.
 */
public final class DocumentTypeUtilities {
    private DocumentTypeUtilities() {
    }

    /**
     * @return the name of the document class's type, or null if it has no known type
     */
    public static String getTypeName(Class documentClass) {
        return DocumentTypeManager.getName(documentClass);
    }

    /**
     * @return the icon of the classes' common type, or the default document icon if they differ
     */
    @SuppressWarnings("unchecked")
    public static Icon getIcon(Class[] documentClasses) {
        return DocumentTypeManager.getIconForDocuments(documentClasses);
    }
}
