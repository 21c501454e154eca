/*
 * Holds one process-wide search cache for oligo documents. It is created when the class is first
 * loaded and the same instance is returned to every caller; the private constructor prevents
 * instances.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

public class OligoSearchCacheHolder {
    private static DocumentSearchCache<OligoSequenceDocument> oligoSearchCache = DocumentSearchCache.getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);

    public static DocumentSearchCache<OligoSequenceDocument> getOligoSearchCache() {
        return oligoSearchCache;
    }

    private OligoSearchCacheHolder() {
    }
}
