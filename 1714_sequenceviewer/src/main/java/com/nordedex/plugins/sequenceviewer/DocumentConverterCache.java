/*
 * Converts documents to their alignment or sequence form and caches each result per input
 * document, keeping both forms in one entry. convert looks up the entry; on a miss it runs
 * convertDocument and stores the result only when it differs from the input, evicting the oldest
 * stored input when the map is full. Lookups and stores are synchronized on the cache, and
 * convertAll converts each element in turn.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.AlignmentConversions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache containing AnnotatedPluginDocument to AnnotatedPluginDocument mappings.
 */
public class DocumentConverterCache {
    /**
     * Maximum number of input documents kept; once reached, the first inserted key is removed
     * before a new input is added.
     */
    private final int cacheSize;

    private static class Entry {
        private AnnotatedPluginDocument alignmentDocument;
        private AnnotatedPluginDocument sequenceDocument;
    }
    /**
     * A LinkedHashMap in insertion order: reads do not reorder keys, so eviction drops the oldest
     * inserted input, not the least recently used one.
     */
    private final Map<AnnotatedPluginDocument, Entry> cache = new LinkedHashMap<AnnotatedPluginDocument, Entry>();

    public DocumentConverterCache(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public AnnotatedPluginDocument[] convertAll(AnnotatedPluginDocument[] input, boolean requireAlignment) {
        AnnotatedPluginDocument[] output = new AnnotatedPluginDocument[input.length];
        for (int i = 0; i < input.length; i++) {
            output[i] = convert(input[i], requireAlignment);
        }
        return output;
    }

    public synchronized AnnotatedPluginDocument convert(AnnotatedPluginDocument input, boolean alignment) {
        Entry entry = cache.get(input);
        if(entry != null) {
            if(alignment && entry.alignmentDocument != null) {
                return entry.alignmentDocument;
            }
            else if(!alignment && entry.sequenceDocument != null) {
                return entry.sequenceDocument;
            }
        }

        AnnotatedPluginDocument output = convertDocument(input, alignment);

        // Identity check: an input that needs no conversion is never cached and is run through
        // convertDocument again on each call, which returns the input itself.
        if(output != input) {
            if(entry == null) {
                if(cache.size() >= cacheSize) {
                    cache.remove(cache.keySet().iterator().next());
                }
                cache.put(input, entry = new Entry());
            }
            if(alignment) {
                entry.alignmentDocument = output;
            }
            else {
                entry.sequenceDocument = output;
            }
        }

        return output;
    }

    public synchronized void clearCache() {
        cache.clear();
    }

    /**
     * Unwraps a combined document into its alignment or sequence part, then converts any class
     * that is both a sequence and an alignment document; other inputs come back unchanged.
     */
    static AnnotatedPluginDocument convertDocument(AnnotatedPluginDocument input, boolean alignment) {
        if(CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(input.getDocumentClass())) {
            try {
                // If reading the combined document fails, the input is passed on unchanged to the
                // next check.
                CombinedAlignmentAndSequenceDocument combinedDocument = (CombinedAlignmentAndSequenceDocument)input.getDocument();
                if(alignment) {
                    input = DocumentUtilities.createAnnotatedPluginDocument(combinedDocument.getAlignmentDocument());
                }
                else {
                    input = DocumentUtilities.createAnnotatedPluginDocument(combinedDocument.getSequenceDocument());
                }
            } catch (DocumentOperationException ignored) {
            }
        }
        if(isSequenceAlignment(input.getDocumentClass())) {
            if(alignment) {
                input = AlignmentConversions.toAlignmentDocument(input);
            }
            else {
                input = AlignmentConversions.toSequenceDocument(input);
            }
        }
        return input;
    }

    private static boolean isSequenceAlignment(Class type) {
        return SequenceDocument.class.isAssignableFrom(type) && SequenceAlignmentDocument.class.isAssignableFrom(type);
    }
}
