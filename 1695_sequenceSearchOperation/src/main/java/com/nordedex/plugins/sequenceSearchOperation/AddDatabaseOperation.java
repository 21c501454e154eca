/*
 * Adds a BLAST database through the SequenceDatabaseSuperService chosen in AddDatabaseOptions,
 * which getOptions builds from the current selection. performOperation reads the service, database
 * name, child options and source choice from those options, then calls one of the service's
 * addDatabase overloads. The operation generates no documents and takes the selection without
 * loading it first.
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

public class AddDatabaseOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Add BLAST Database...", "Create a BLAST database from a list of sequences").setInPopupMenu(false, 0.2);
        // The action sits in the plugin's shared submenu and is excluded from workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.submenu, actionOptions).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Zero up to any number of PluginDocuments is accepted, so the action stays enabled with
        // nothing selected, as when building from a file.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    public boolean isDocumentGenerator() {
        // Nothing is generated, which matches performOperation returning null.
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument ... documents) throws DocumentOperationException {
        // The options receive the selection so they can offer building the database from those
        // documents.
        return new AddDatabaseOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on the options having come from getOptions above.
        AddDatabaseOptions addOptions = (AddDatabaseOptions)options;
        SequenceDatabaseSuperService service = addOptions.getSequenceDatabaseService();
        boolean creatingFromDocuments = addOptions.isCreatingFromDocuments();
        String databaseName = addOptions.getDatabaseName();
        Options childOptions = addOptions.getChildOptions();
        try {
            // A service that cannot build from documents or files gets an empty document array, so
            // the name and child options carry all its input.
            if(!service.supportsAddingDatabasesFromDocumentsOrFiles()) {
                service.addDatabase(new AnnotatedPluginDocument[0], databaseName, childOptions, progressListener);
            }
            else if(creatingFromDocuments) {
                service.addDatabase(annotatedDocuments, databaseName, childOptions, progressListener);
            }
            else {
                // In the file path the selected documents are ignored, and the file and query type
                // come from the options.
                service.addDatabase(addOptions.getDatabaseFile(), databaseName, childOptions, progressListener, addOptions.getSequenceSearchQueryType());
            }
        } catch (DatabaseServiceException e) {
            // The service's message is appended to the text and the original exception is kept as
            // the cause.
            throw new DocumentOperationException("Failed to add database: "+e.getMessage(), e);
        }
        return null;
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        // Selected documents reach performOperation unloaded, and the service receives them as
        // they are.
        return false;
    }
}
