/*
 * Deletes a sequence database picked in RemoveDatabaseOptions. It appears as a non-workflow entry
 * in the same add/remove databases submenu as AddDatabaseOperation. performOperation finds the
 * super service that owns the picked service by walking up the parent services. It then asks that
 * super service to remove the database by the picked service's unique ID.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.ProgressListener;

public class RemoveDatabaseOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.addRemoveDatabasesAction,
                new GeneiousActionOptions("Remove Sequence Database...", "Delete a sequence database from one of the available sequence search services").setInPopupMenu(false, 0.4))
                .setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Returns an empty signature array, unlike the add operation, which declares zero to any
        // number of plugin documents.
        return new DocumentSelectionSignature[0];
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new RemoveDatabaseOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        RemoveDatabaseOptions removeOptions = (RemoveDatabaseOptions)options;
        // With nothing picked, the operation returns null and removes nothing.
        if(removeOptions.isNothingSelected()) {
            return null;
        }

        GeneiousService service = removeOptions.getService();
        // The ID is read before the loop below because the loop reassigns service as it climbs.
        // The removal therefore targets the originally picked service, not an ancestor.
        String theId = service.getUniqueID();
        SequenceDatabaseSuperService databaseSuperService = null;
        // Climbs one parent at a time until the immediate parent is a
        // SequenceDatabaseSuperService. For example, for a service two levels below the super
        // service, the first pass moves to its parent and the second pass finds the super service.
        while(databaseSuperService == null) {
            if (service.getParentService() instanceof SequenceDatabaseSuperService) {
                databaseSuperService = (SequenceDatabaseSuperService)service.getParentService();
            } else {
                service = service.getParentService();    
            }
        }

        try {
            databaseSuperService.removeDatabase(theId, progressListener);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to remove database", e);
        }
        // Progress is set to complete only after removeDatabase returns without error.
        progressListener.setProgress(1.0);
        return null;
    }

}
