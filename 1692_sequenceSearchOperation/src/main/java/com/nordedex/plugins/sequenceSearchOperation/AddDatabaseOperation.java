/*
 * Adds a sequence database to a search service chosen in AddDatabaseOptions. It appears as an
 * entry in the shared add/remove databases submenu and is kept out of workflows. getOptions builds
 * the options from the selected documents. performOperation reads the chosen service, name, type
 * options and source back from those options and calls one of the service's addDatabase overloads,
 * creating no documents itself.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions.AddDatabaseOptions;

import java.util.List;

import jebl.util.ProgressListener;

@SuppressWarnings("unchecked")
public class AddDatabaseOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.addRemoveDatabasesAction,
                new GeneiousActionOptions("Add Sequence Database...", "Add a sequence database to one of the available sequence search services").setInPopupMenu(false, 0.2))
                .setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    /**
     * Zero to Integer.MAX_VALUE plugin documents are accepted, so the entry can run with an empty
     * selection as well as with documents to build the database from.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new AddDatabaseOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast assumes the options came from getOptions above; any other Options type fails
        // with ClassCastException.
        AddDatabaseOptions addDbOptions = (AddDatabaseOptions) options;
        SequenceDatabaseSuperService selectedService = addDbOptions.getSelectedService();
        boolean fromDocuments = addDbOptions.isFromDocuments();
        String newServiceName = addDbOptions.getDatabaseName();
        Options serviceTypeNameOptions = addDbOptions.getCurrentTypeOptions();
        try {
            // A service that cannot build from documents or files always gets an empty document
            // array, whatever source was chosen. Otherwise the choice picks between the selected
            // documents and the selected file with its query type.
            if (!selectedService.supportsAddingDatabasesFromDocumentsOrFiles()) {
                selectedService.addDatabase(new AnnotatedPluginDocument[0], newServiceName, serviceTypeNameOptions, progressListener);
            } else if (fromDocuments) {
                selectedService.addDatabase(documents, newServiceName, serviceTypeNameOptions, progressListener);
            } else {
                selectedService.addDatabase(addDbOptions.getSelectedFile(), newServiceName, serviceTypeNameOptions, progressListener, addDbOptions.getSelectedQueryType());
            }
        } catch (DatabaseServiceException e) {
            // A service failure becomes the operation's checked exception, with the service
            // message appended to the text.
            throw new DocumentOperationException("Failed to add database: "+e.getMessage(), e);
        }

        // Null is returned because the database is created inside the service, not as new
        // documents.
        return null;
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
