/*
 * Listens on the Deleted Items folder. On each document-moved event that carries a non-null
 * service, it writes that service's unique ID into the document's original-location field and
 * saves the document. A null service leaves the document unchanged.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

class DeletedItemsListener extends DatabaseServiceListener {

    final DeletedItemsInitThread initThread;

    DeletedItemsListener(DeletedItemsInitThread initThread) {
        this.initThread = initThread;
    }

    public void documentMoved(AnnotatedPluginDocument apd, DatabaseService service) {
        if(service != null) {
            apd.setFieldValue(DeletedItemsManager.ORIGINAL_LOCATION_FIELD, service.getUniqueID());
            apd.save();
        }
    }
}
