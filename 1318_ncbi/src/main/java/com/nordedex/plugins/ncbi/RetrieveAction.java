/*
 * Wraps a database retrieval as one call taking a callback and URNs. The nested factory builds one
 * implementation from a query and another from existing documents. Each passes its captured input
 * to the matching DatabaseService.retrieve overload, after asserting that it is not on the event
 * thread.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.utilities.Utils;

interface RetrieveAction {
    public void retrieve2(RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException;

    static class RetrieveActions {
        /**
         * The service and query are captured here, so the same query runs again on each call.
         */
        public static RetrieveAction ofQuery(final DatabaseService service, final Query q) {
            return new RetrieveAction() {
                @Override
                public void retrieve2(RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException {
                    Utils.assertNotEventThread();
                    service.retrieve(q, callback, urnsToRetrieve);
                }
            };
        }

        /**
         * Retrieves using documents already in hand rather than a query; the array is captured as
         * given.
         */
        public static RetrieveAction ofDocuments(final DatabaseService service, final AnnotatedPluginDocument[] originalDocuments) {
            return new RetrieveAction() {
                @Override
                public void retrieve2(RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException {
                    Utils.assertNotEventThread();
                    service.retrieve(originalDocuments, callback, urnsToRetrieve);
                }
            };
        }
    }
}
