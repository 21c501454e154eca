/*
 * Adds a menu action, under the shared Add/Remove Databases submenu, that adds a sequence database
 * to a search service the user picks. getOptions builds an AddDatabaseOptions from the selected
 * documents. performOperation reads the chosen service, database name, service-specific options
 * and source back out of it and passes them to that service's addDatabase. The operation makes no
 * documents; its only effect is the new database held by the service.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions.AddDatabaseOptions;

import java.util.List;

import jebl.util.ProgressListener;

public class AddDatabaseOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new
        GeneiousActionOptions("Add Sequence Database...", "Add a sequence database to one of the available sequence search services")
                .setInPopupMenu(false, 0.2);
        // Wraps the action in SequenceSearchPlugin.databasesSubmenuOptions, so it appears inside
        // that shared submenu and not as a menu entry of its own.
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.databasesSubmenuOptions, actionOptions);
    }

    public String getHelp(){
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty signature array places no demand on the current selection, so the action is
        // offered even with nothing selected.
        return new DocumentSelectionSignature[0];
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new AddDatabaseOptions(annotatedDocuments);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        // The cast holds because getOptions for this operation always returns an
        // AddDatabaseOptions.
        AddDatabaseOptions addOptions = (AddDatabaseOptions)options;

        SequenceDatabaseSuperService dbService = addOptions.getSelectedService();
        boolean useDocuments = addOptions.isUseSelectedDocuments();
        String name = addOptions.getDatabaseName();
        Options dbOptions = addOptions.getAddDatabaseOptions();
        try {
            // A service that cannot build a database from documents or files gets an empty
            // document array, so for it the selection and any chosen file are ignored.
            if(!dbService.supportsAddingDatabasesFromDocumentsOrFiles()) {
                dbService.addDatabase(new AnnotatedPluginDocument[0], name, dbOptions, progress);
            }
            else{
                if(useDocuments){
                    dbService.addDatabase(annotatedDocuments, name, dbOptions, progress);
                }
                else{
                    // File path: the chosen file is passed together with the database type the
                    // user picked for it.
                    dbService.addDatabase(addOptions.getSelectedFile(), name, dbOptions, progress, addOptions.getSelectedDatabaseType());
                }
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to add database: "+e.getMessage(), e);
        }
        // A null result adds nothing to the document list.
        return null;
    }
}
