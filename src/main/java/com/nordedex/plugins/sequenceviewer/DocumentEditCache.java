/*
 * Hands out editable copies of read-only sequence documents, keyed by the source document, with up
 * to one alignment copy and one sequence copy per source. getEditableDocument checks the cache
 * first and otherwise calls createEditable, which may unwrap a combined document and then convert
 * it. A result is cached only when it is a different object from the input, so documents returned
 * unchanged are rebuilt by each call. The number of source entries is capped at maxCacheSize.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a cache of editable versions of read-only documents.
 * This allows us to ensure if the user creates an editable version
 * of a form and then goes back to the document list, selects the same
 * target document again and creates an editable version of that then
 * it is the same as the first version (so the undo stack can be preserved)
 */
public class DocumentEditCache {

    /**
     * Holds one source document's editable copies; each field stays null until that kind is first
     * requested.
     */
    private static class CachedDocuments {
        private AnnotatedPluginDocument alignment;
        private AnnotatedPluginDocument sequence;
    }

    /**
     * Keys rely on the documents' equals and hashCode, and each key can map to two cached copies.
     */
    private final Map<AnnotatedPluginDocument, CachedDocuments> cache = new HashMap<AnnotatedPluginDocument, CachedDocuments>();
    private final int maxCacheSize;

    public DocumentEditCache(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Returns results in input order, one per document; each lookup locks separately, so the cache
     * may change between elements.
     */
    public AnnotatedPluginDocument[] getEditableDocuments(AnnotatedPluginDocument[] annotatedDocuments, boolean asAlignments) {
        AnnotatedPluginDocument[] result = new AnnotatedPluginDocument[annotatedDocuments.length];
        for (int i = 0; i < annotatedDocuments.length; i++) {
            result[i] = getEditableDocument(annotatedDocuments[i], asAlignments);
        }
        return result;
    }

    /**
     * If a source has only the other kind cached, the lookup falls through and the new result
     * fills the empty slot of the same entry.
     */
    public synchronized AnnotatedPluginDocument getEditableDocument(AnnotatedPluginDocument annotatedDocument, boolean asAlignment) {
        CachedDocuments documentPair = cache.get(annotatedDocument);
        if (documentPair != null) {
            if (asAlignment) {
                if (documentPair.alignment != null) {
                    return documentPair.alignment;
                }
            } else {
                if (documentPair.sequence != null) {
                    return documentPair.sequence;
                }
            }
        }

        AnnotatedPluginDocument result = createEditable(annotatedDocument, asAlignment);

        // no point in caching if we don't need an editable version
        if(result != annotatedDocument) {
            // Eviction runs only when adding a new source. When the map is full, it removes the
            // first key the HashMap iterator yields, which follows hash order rather than age.
            if(documentPair == null) {
                if(cache.size() >= maxCacheSize) {
                    cache.remove(cache.keySet().iterator().next());
                }

                documentPair = new CachedDocuments();
                cache.put(annotatedDocument, documentPair);
            }

            if (asAlignment) {
                documentPair.alignment = result;
            }
            else {
                documentPair.sequence = result;
            }
        }

        return result;
    }

    public synchronized void clearCache() {
        cache.clear();
    }

    /**
     * If getDocument throws DocumentOperationException, the error is ignored and the original
     * wrapper goes on to the editable-type check.
     */
    static AnnotatedPluginDocument createEditable(AnnotatedPluginDocument annotatedDocument, boolean asAlignment) {
        if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
            try {
                CombinedAlignmentAndSequenceDocument doc = (CombinedAlignmentAndSequenceDocument)annotatedDocument.getDocument();
                if (asAlignment) {
                    annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(doc.getAlignmentDocument());
                } else {
                    annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(doc.getSequenceDocument());
                }
            } catch (DocumentOperationException e) {
                /* Do nothing */
            }
        }

        // When unwrapping succeeded, this checks the class of the extracted alignment or sequence,
        // not the combined document.
        if (isEditableType(annotatedDocument.getDocumentClass())) {
            if (asAlignment) {
                annotatedDocument = SequenceCreation.createEditableAlignment(annotatedDocument);
            }
            else {
                annotatedDocument = SequenceCreation.createEditableSequence(annotatedDocument);
            }
        }

        return annotatedDocument;
    }

    /**
     * True only when the type implements both SequenceDocument and SequenceAlignmentDocument.
     */
    private static boolean isEditableType(Class type) {
        return SequenceDocument.class.isAssignableFrom(type) &&
                SequenceAlignmentDocument.class.isAssignableFrom(type);
    }
}
