/*
 * Deletes a database that the user picks in RemoveDatabaseOptions, which also reports whether the
 * confirmation dialog was declined. performOperation walks up the parent chain of the chosen
 * service to the first SequenceDatabaseSuperService. It then asks that service to remove the
 * database by the chosen service's unique ID.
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
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Remove BLAST Database...", "Delete a BLAST database that you have created").setInPopupMenu(false, 0.4);
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.submenu, actionOptions).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // With no signatures the action needs no document selection.
        return new DocumentSelectionSignature[0];
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new RemoveDatabaseOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        RemoveDatabaseOptions removeOptions = (RemoveDatabaseOptions)options;
        // The user declined the confirmation in verifyOptionsAreValid, so nothing is removed.
        if(removeOptions.isCancelled()) return null;
        GeneiousService service = removeOptions.getSelectedService();
        // The ID is captured before service is reassigned during the walk, so removal targets the
        // selected database and not an intermediate parent.
        String serviceID = service.getUniqueID();
        SequenceDatabaseSuperService superService = null;
        // Each pass either finds the super service or moves up one level. For example, with
        // database A, parent P that is not a super service and grandparent S that is, the first
        // pass moves to P and the second finds S.
        while(superService == null ) {
            if(service.getParentService() instanceof SequenceDatabaseSuperService) {
                superService = (SequenceDatabaseSuperService) service.getParentService();
            }
            else {
                service = service.getParentService();
            }
        }
        try {
            superService.removeDatabase(serviceID, progressListener);
        } catch (DatabaseServiceException e) {
            // The cause is kept, but unlike the add operation its message is not copied into the
            // text.
            throw new DocumentOperationException("Failed to remove database", e);
        }
        progressListener.setProgress(1.0);
        return null;
    }
}
