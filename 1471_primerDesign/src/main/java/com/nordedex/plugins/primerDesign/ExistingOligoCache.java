package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the search cache of oligo sequence documents.
 * <p/>
 * This also contains static utility methods for getting the list of existing oligos as Option Values.
 */
public class ExistingOligoCache {
    /**
     * One cache for the whole plugin, created when the class loads and shared by every caller of
     * getOligoDocumentCache.
     */
    private static DocumentSearchCache<OligoSequenceDocument> oligoDocumentCache =
        DocumentSearchCache.getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);

    private ExistingOligoCache() {

    }

    public static DocumentSearchCache<OligoSequenceDocument> getOligoDocumentCache() {
        return oligoDocumentCache;
    }

    /**
     * Returns null until the entire database has been searched.
     */
    public static List<ExistingOligoOptionValue> getExistingOligoOptions() {
        // Callers tell a partial result from a finished one by the null return, so no list is
        // built from a cache that is still filling.
        if(oligoDocumentCache.hasSearchedEntireDatabase()) {
            List<AnnotatedPluginDocument> documents = oligoDocumentCache.getDocuments();
            List<ExistingOligoOptionValue> optionValues = new ArrayList<ExistingOligoOptionValue>();
            for(AnnotatedPluginDocument document : documents) {
                addExistingOligoOption(optionValues, document);
            }
            return optionValues;
        } else {
            return null;
        }

    }

    /**
     * Create an ExistingOligoOptionValue from the Oligo Document and add it to the list of options.
     */
    public static void addExistingOligoOption(List<ExistingOligoOptionValue> options,
                                               AnnotatedPluginDocument oligoDoc) {
        try {
            // The null annotation makes create look for a whole-sequence primer or probe
            // annotation on the document itself. Documents it rejects return null, and that null
            // is still added to the list.
            options.add(ExistingOligoOptionValue.create(oligoDoc.getName(), new SequenceDocumentWrapper(oligoDoc), null));
        } catch (DocumentOperationException e) {
            // Failure to wrap or read an oligo document is treated as impossible, so with
            // assertions off the document is skipped silently.
            assert false;
        }
    }
}
