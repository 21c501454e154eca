package com.nordedex.geneious.common.documents;

import com.nordedex.core.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The document types known to the application: the standard ones and those registered by plugins.
 */
public final class DocumentTypeRegistry {
    private static final List<DocumentType> types = new CopyOnWriteArrayList<DocumentType>(Arrays.<DocumentType>asList(
            DocumentType.SEQUENCE_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, DocumentType.AMINO_ACID_SEQUENCE_TYPE,
            DocumentType.OLIGO_DOC_TYPE, DocumentType.ALIGNMENT_TYPE, DocumentType.TREE_TYPE, DocumentType.TAXONOMY_TYPE,
            DocumentType.MOLECULAR_STRUCTURE_TYPE, DocumentType.PUBLICATION_TYPE, DocumentType.ARTICLE_TYPE,
            DocumentType.SEQUENCE_SEARCH_NUCLEOTIDE_HIT, DocumentType.SEQUENCE_SEARCH_AMINO_ACID_HIT));

    private DocumentTypeRegistry() {
    }

    /**
     * Adds a plugin's document type; its name and icon are also used for documents of subclasses.
     */
    public static void register(DocumentType type) {
        types.add(type);
        DocumentTypeManager.add(type);
    }

    public static void unregister(DocumentType type) {
        types.remove(type);
    }

    public static List<DocumentType> getDocumentTypes() {
        return new ArrayList<DocumentType>(types);
    }
}
