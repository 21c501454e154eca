/*
 * Holds one shared DocumentSearchCache for oligo sequence documents, created once when the class
 * loads and returned by a static getter; the private constructor stops the class from being
 * instantiated.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

class OligoDocumentCache {
    private static final DocumentSearchCache<OligoSequenceDocument> cache = DocumentSearchCache.getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);

    public static DocumentSearchCache<OligoSequenceDocument> getCache() {
        return cache;
    }

    private OligoDocumentCache() {

    }
}
