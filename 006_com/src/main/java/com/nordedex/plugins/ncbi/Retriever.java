/*
 * Puts a deferred database retrieval behind one retrieve method. The nested factory builds
 * implementations that capture a DatabaseService together with either a query or documents. When
 * called, they forward the callback and URNs to the matching retrieve overload on that service.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.Utils;

interface Retriever {
    public void retrieve(RetrieveCallback callback, URN[] urls) throws DatabaseServiceException;

    static class RetrieverFactory {
        public static Retriever forQuery(final DatabaseService databaseService, final Query query) {
            return new Retriever() {
                public void retrieve(RetrieveCallback callback, URN[] urls) throws DatabaseServiceException {
                    // Checks that the caller is not on the event dispatch thread before calling
                    // the service.
                    Utils.assertIsNotDispatchThread();
                    databaseService.retrieve(query, callback, urls);
                }
            };
        }

        /**
         * Works like forQuery, but passes the captured documents to the service instead of a
         * query.
         */
        public static Retriever forDocuments(final DatabaseService databaseService, final AnnotatedPluginDocument[] docsToFetchSequencesFor) {
            return new Retriever() {
                public void retrieve(RetrieveCallback callback, URN[] urls) throws DatabaseServiceException {
                    Utils.assertIsNotDispatchThread();
                    databaseService.retrieve(docsToFetchSequencesFor, callback, urls);
                }
            };
        }
    }
}
