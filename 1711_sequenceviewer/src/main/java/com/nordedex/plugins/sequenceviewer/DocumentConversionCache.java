package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.DocumentConversions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache to avoid unnecessarily recalculating common operations on AnnotatedPluginDocuments.
 */
public class DocumentConversionCache {
    /**
     * Either converted document may be null until that direction has been requested.
     */
    private static class Entry {
        private AnnotatedPluginDocument alignmentDocument, sequenceDocument;
    }

    private final int maxSize;
    /**
     * LinkedHashMap in insertion order: the first key is the oldest entry and is evicted first.
     * Hits do not refresh an entry's position.
     */
    private final Map<AnnotatedPluginDocument, Entry> cache = new LinkedHashMap<AnnotatedPluginDocument, Entry>();

    public DocumentConversionCache(int size) {
        this.maxSize = size;
    }

    /** Attempts to convert each document in the array using {@link #convert} and caches the result.
     * @see #convert
     * @see #convertDocument
     */
    public AnnotatedPluginDocument[] convertDocuments(AnnotatedPluginDocument[] documents, boolean asAlignments) {
        // Each element locks the cache separately, so the array as a whole is not converted
        // atomically.
        AnnotatedPluginDocument[] converted = new AnnotatedPluginDocument[documents.length];
        for(int i = 0; i < documents.length; i++) {
            converted[i] = convertDocument(documents[i], asAlignments);
        }
        return converted;
    }

    /** Attempts to convert the document using {@link #convert} and caches the result.
     * <br>
     * This method locks the cache during the conversion process.
     * @see #convert
     * @see #convertDocuments
     */
    public synchronized AnnotatedPluginDocument convertDocument(AnnotatedPluginDocument document, boolean asAlignment) {
        Entry entry = cache.get(document);
        if(entry != null) {
            if(asAlignment) {
                if(entry.alignmentDocument != null) {
                    return entry.alignmentDocument;
                }
            } else {
                if(entry.sequenceDocument != null) {
                    return entry.sequenceDocument;
                }
            }
        }

        AnnotatedPluginDocument converted = convert(document, asAlignment);
        // Documents that convert to themselves are not cached and are reconverted on each call.
        if(converted != document) {
            if(entry == null) {
                // With maxSize 3 and three entries, adding a fourth removes the first one
                // inserted. A maxSize of 0 calls next() on an empty map and throws.
                if(cache.size() >= maxSize) {
                    final Iterator<AnnotatedPluginDocument> iterator = cache.keySet().iterator();
                    iterator.next();
                    iterator.remove();
                }
                entry = new Entry();
                cache.put(document, entry);
            }
            if(asAlignment) {
                entry.alignmentDocument = converted;
            } else {
                entry.sequenceDocument = converted;
            }
        }

        return converted;
    }

    /** Completely clears the cache. */
    public synchronized void clear() {
        cache.clear();
    }

    /**
     *
     * @param document document to try to convert.
     * @param asAlignments true to attempt conversion to an alignment.
     *        false to attempt conversion to a (un-aligned) sequence.
     * @return the new document if successfully converted, otherwise the input document.
     */
    static AnnotatedPluginDocument convert(AnnotatedPluginDocument document, boolean asAlignments) {
        // A combined document is first split into its alignment or sequence part. If extraction
        // fails, the original is kept and still goes through the alignment check below.
        if(CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            try {
                CombinedAlignmentAndSequenceDocument combined =
                        (CombinedAlignmentAndSequenceDocument)document.getDocument();
                if(asAlignments) {
                    document = DocumentUtilities.createAnnotatedPluginDocument(combined.getAlignmentDocument());
                } else {
                    document = DocumentUtilities.createAnnotatedPluginDocument(combined.getSequenceDocument());
                }
            } catch (DocumentOperationException e) {
                // ignore
            }
        }
        if(isSequenceAlignmentClass(document.getDocumentClass())) {
            if(asAlignments) {
                document = DocumentConversions.toAlignment(document);
            } else {
                document = DocumentConversions.toSequences(document);
            }
        }
        return document;
    }

    /**
     *
     * @param documentClass the document class to check
     * @return true if the class is both a SequenceDocument and a SequenceAlignmentDocument
     */
    private static boolean isSequenceAlignmentClass(Class documentClass) {
        return SequenceDocument.class.isAssignableFrom(documentClass) &&
                SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
    }

}
