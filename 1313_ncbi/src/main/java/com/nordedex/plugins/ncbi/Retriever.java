/*
 * RetrieverFactory captures a service with either a query or a document array, and the returned
 * Retriever forwards each call, with the caller's callback and URNs, to the matching
 * service.retrieve overload after calling Utils.beforeBlockingCall. Callers can thus hold one
 * object and run the same retrieval for either kind of source.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.Utils;

/**
 * Encapsulates a call to retrieve(RetrieveCallback, URN[]) on a database service,
 * either for a query or for a set of documents.
 */
interface Retriever {
    /**
     * The urns array goes unchanged to the service alongside whatever query or documents the
     * factory captured.
     */
    void retrieve(RetrieveCallback callback, URN[] urns) throws DatabaseServiceException;

    class RetrieverFactory {
        public static Retriever forQuery(final DatabaseService service, final Query query) {
            return new Retriever() {
                public void retrieve(RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
                    Utils.beforeBlockingCall();
                    service.retrieve(query, callback, urns);
                }
            };
        }

        public static Retriever forDocuments(final DatabaseService service, final AnnotatedPluginDocument[] documents) {
            return new Retriever() {
                public void retrieve(RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
                    Utils.beforeBlockingCall();
                    service.retrieve(documents, callback, urns);
                }
            };
        }
    }
}
