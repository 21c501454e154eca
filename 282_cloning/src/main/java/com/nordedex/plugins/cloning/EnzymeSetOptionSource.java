/*
 * Static, non-instantiable source of enzyme set option values drawn from one shared search cache
 * for the enzyme set document type. EnzymeSetDocumentOption reads its list and subscribes to that
 * same cache for updates.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;

import java.util.LinkedList;
import java.util.List;

/**
 * A data source for EnzymeSetDocumentOptions.
 *
 * These will be fetched from the search database.
 */
public class EnzymeSetOptionSource {

    /**
     * Created once at class load and shared by every caller and listener.
     */
    private static DocumentSearchCache<EnzymeSetDocument> searchCache =
            DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.DOCUMENT_TYPE);


    public static DocumentSearchCache<EnzymeSetDocument> getSearchCache() {
        return searchCache;
    }

    private EnzymeSetOptionSource(){
    }

    public static List<EnzymeSetDocumentOptionValue> listEnzymeSetOptions() {
        List<EnzymeSetDocumentOptionValue> singletonList = new LinkedList<EnzymeSetDocumentOptionValue>();

        // Null, rather than a partial list, tells callers the search is incomplete so they can
        // fall back to the defaults.
        if(searchCache.hasSearchedEntireDatabase()) {
            List<AnnotatedPluginDocument> docs = searchCache.getDocuments();
            for (AnnotatedPluginDocument doc : docs) {
                // Documents deleted from a writable database service are skipped.
                if(!doc.isDeletedFromWritableDatabaseService()) {
                    singletonList.add(EnzymeSetDocumentOptionValue.forDocument(doc, (EnzymeSetDocument) doc.getDocumentOrCrash()));
                }
            }
            // The result is the documents, then a separator, then the defaults; with no documents,
            // the result is only the defaults and has no separator.
            if (!singletonList.isEmpty()) {
                singletonList.add(EnzymeSetDocumentOptionValue.SEPARATOR);
            }
            singletonList.addAll(EnzymeSetDocumentOptionValue.DEFAULT_VALUES);
            return singletonList;
        } else {
            return null;
        }
    }
}
