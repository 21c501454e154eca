/*
 * Converts documents between alignment and sequence forms and caches the results per source
 * document, up to maxSize source documents. convert checks the document's entry, which holds at
 * most one result for each direction. On a miss it calls convertDocument, and it stores the result
 * only when conversion returned a different document. convertAll runs convert on each element in
 * order. When the cache is full, the oldest entry is evicted. convert and clear both synchronize
 * on the cache instance.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.SequenceAlignmentConverter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentCache {
    private final int maxSize;

    private static class CacheEntry {
        private AnnotatedPluginDocument alignmentDocument;
        private AnnotatedPluginDocument sequenceDocument;
    }

    /**
     * Keys are kept in insertion order, so the first key in iteration is the oldest inserted.
     * Lookups do not reorder the map, so eviction is first-in first-out rather than
     * least-recently-used.
     */
    private final Map<AnnotatedPluginDocument, CacheEntry> cache = new LinkedHashMap<AnnotatedPluginDocument, CacheEntry>();

    public DocumentCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public AnnotatedPluginDocument[] convertAll(AnnotatedPluginDocument[] docs, boolean toAlignments) {
        AnnotatedPluginDocument[] result = new AnnotatedPluginDocument[docs.length];
        for (int i = 0; i < docs.length; i++) {
            result[i] = convert(docs[i], toAlignments);
        }
        return result;
    }

    public synchronized AnnotatedPluginDocument convert(AnnotatedPluginDocument doc, boolean toAlignment) {
        CacheEntry entry = cache.get(doc);
        if (entry != null) {
            if (toAlignment) {
                if (entry.alignmentDocument != null) {
                    return entry.alignmentDocument;
                }
            } else {
                if (entry.sequenceDocument != null) {
                    return entry.sequenceDocument;
                }
            }
        }
        AnnotatedPluginDocument converted = convertDocument(doc, toAlignment);
        // Documents that come back unchanged are not cached, so a document that needs no
        // conversion is checked again on every call instead of taking a slot.
        if (converted != doc) {
            if (entry == null) {
                // Eviction happens only when a new entry is added. With maxSize 2 and entries A
                // then B, converting C removes A before C is inserted.
                if (cache.size() >= maxSize) {
                    cache.remove(cache.keySet().iterator().next());
                }
                cache.put(doc, entry = new CacheEntry());
            }

            if (toAlignment) {
                entry.alignmentDocument = converted;
            } else {
                entry.sequenceDocument = converted;
            }
        }
        return converted;
    }

    public synchronized void clear() {
        cache.clear();
    }

    /**
     * First unwraps a combined document into its alignment or sequence part. Then converts a
     * document that is both a sequence and an alignment into the requested form. If reading the
     * combined document fails, the original goes on to the second step.
     */
    static AnnotatedPluginDocument convertDocument(AnnotatedPluginDocument doc, boolean forAlignment) {
        if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            try {
                CombinedAlignmentAndSequenceDocument dualDocument = (CombinedAlignmentAndSequenceDocument)doc.getDocument();
                if(forAlignment)  {
                    doc = DocumentUtilities.createAnnotatedPluginDocument(dualDocument.getAlignmentDocument());
                } else {
                    doc = DocumentUtilities.createAnnotatedPluginDocument(dualDocument.getSequenceDocument());
                }
            } catch (DocumentOperationException e) {
                // keep the original document
            }
        }
        if (isSequenceAlignment(doc.getDocumentClass())) {
            if(forAlignment) {
                doc = SequenceAlignmentConverter.toAlignment(doc);
            } else {
                doc = SequenceAlignmentConverter.toSequence(doc);
            }
        }
        return doc;
    }

    /**
     * True only for classes that implement both the sequence and the alignment document
     * interfaces.
     */
    private static boolean isSequenceAlignment(Class c) {
        return SequenceDocument.class.isAssignableFrom(c) && SequenceAlignmentDocument.class.isAssignableFrom(c);
    }

}
