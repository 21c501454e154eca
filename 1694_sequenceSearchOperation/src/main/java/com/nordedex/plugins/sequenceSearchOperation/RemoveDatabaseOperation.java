/*
 * Adds the menu action that deletes an installed sequence database. RemoveDatabaseOptions lists
 * the databases that can be chosen. performOperation takes the chosen database's unique id and
 * walks up its parent services until it reaches the SequenceDatabaseSuperService that owns it. It
 * then asks that super service to remove the database by id. A service failure is rethrown as
 * DocumentOperationException; on success the progress listener is set to complete.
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

/**
 * Operation that allows the user to remove installed database
 */
public class RemoveDatabaseOperation extends DocumentOperation {


    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new
                GeneiousActionOptions("Remove Sequence Database...", "Delete a sequence database from one of the available sequence search services").setInPopupMenu(false, 0.4);
        // Shares the databases submenu with the add action; its ordering value 0.4 is given
        // alongside the add action's 0.2.
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.databasesSubmenuOptions, actionOptions);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        return new RemoveDatabaseOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {

        // The cast holds because getOptions always returns a RemoveDatabaseOptions.
        RemoveDatabaseOptions removeDatabaseOptions = (RemoveDatabaseOptions) options;
        GeneiousService selectedDatabase = removeDatabaseOptions.getSelectedDatabase();

        // The id is read before the loop below reassigns selectedDatabase, so it is the id of the
        // database the user chose and not of a parent found on the way.
        String databaseId =  selectedDatabase.getUniqueID();
        SequenceDatabaseSuperService searchService = null;

        // Climbs the service tree one parent per pass: a parent that is a super service becomes
        // the target, and any other parent becomes the next starting point. Example: database,
        // then a plain parent, then the super service takes two passes.
        do {
            GeneiousService parentService = selectedDatabase.getParentService();
            if (parentService instanceof SequenceDatabaseSuperService) {
                searchService = (SequenceDatabaseSuperService) parentService;
            }
            else {
                selectedDatabase = parentService;
            }
        } while (searchService == null);


        try {
            // Removal goes to the owning super service by id, not to the database service itself.
            searchService.removeDatabase(databaseId, progress);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to remove database", e);
        }
        progress.setProgress(1.0);
        return null;
    }


}
