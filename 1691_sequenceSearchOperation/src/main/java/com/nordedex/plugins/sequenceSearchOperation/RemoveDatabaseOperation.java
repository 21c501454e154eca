/*
 * Deletes a user-created BLAST database through a submenu action that needs no selected documents.
 * performOperation takes the service picked in RemoveDatabaseOptions, walks up its parent services
 * to the first SequenceDatabaseSuperService, and asks that service to remove the database by the
 * picked service's unique ID. It produces no documents.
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

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Not placed in the popup menu; it appears in the add/remove databases submenu and is not
        // offered to workflows.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Remove BLAST Database...", "Delete a BLAST database that you have created").setInPopupMenu(false, 0.4);
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.addRemoveDatabasesAction,
                actionOptions).setAvailableToWorkflows(false);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty signature list means the action does not depend on any document selection.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new RemoveDatabaseOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        RemoveDatabaseOptions removeDatabaseOptions = (RemoveDatabaseOptions)options;
        // When the options report cancellation, the operation returns without removing anything.
        if(removeDatabaseOptions.isCancelled()) {
            return null;
        }

        GeneiousService selectedService = removeDatabaseOptions.getSelectedService();

        // The ID comes from the selected service itself, while the removal is done by its ancestor
        // found below.
        String databaseId = selectedService.getUniqueID();

        SequenceDatabaseSuperService superService = null;
        GeneiousService service = selectedService;
        // Climbs parent by parent until a parent is a SequenceDatabaseSuperService; that super
        // service holds the databases and performs the removal.
        while (superService == null) {
            if (service.getParentService() instanceof SequenceDatabaseSuperService) {
                superService = (SequenceDatabaseSuperService) service.getParentService();
            } else {
                service = service.getParentService();
            }
        }

        try {
            superService.removeDatabase(databaseId, progressListener);
        } catch (DatabaseServiceException e) {
            // Service failures are rethrown as DocumentOperationException with the original cause
            // attached.
            throw new DocumentOperationException("Failed to remove database", e);
        }

        progressListener.setProgress(1.0);

        // Returns null because the operation creates no documents.
        return null;
    }
}
