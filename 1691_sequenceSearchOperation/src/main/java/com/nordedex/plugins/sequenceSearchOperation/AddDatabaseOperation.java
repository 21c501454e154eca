/*
 * Adds a new BLAST database to a sequence database service that the user picks in the options
 * dialog. getOptions builds AddDatabaseOptions from the selected documents. performOperation reads
 * the service, the source, the location and the addition options back from that object and passes
 * them to one of the service's addDatabase overloads. The operation creates no documents and does
 * not load the selected documents before it runs.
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
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Add BLAST Database...","Create a BLAST database from a list of sequences")
                .setInPopupMenu(false, 0.2);
        // The action sits inside the plugin's shared add/remove databases submenu and is kept out
        // of workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.addRemoveDatabasesAction, actionOptions)
                .setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The minimum count is zero, so the operation can run with nothing selected, for example
        // when the database is built from files.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new AddDatabaseOptions(documents);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The options must be the AddDatabaseOptions instance that getOptions returned, or the
        // cast fails.
        AddDatabaseOptions o = (AddDatabaseOptions) options;
        SequenceDatabaseSuperService databaseService = o.getDatabaseService();
        boolean fromDocuments = o.isFromDocuments();
        String databaseLocation = o.getDatabaseLocation();
        Options databaseAdditionOptions = o.getDatabaseAdditionOptions();

        try {
            // A service that cannot build databases from documents or files gets an empty array,
            // so both the selection and any chosen files are ignored.
            if (!databaseService.supportsAddingDatabasesFromDocumentsOrFiles()) {
                databaseService.addDatabase(new AnnotatedPluginDocument[0], databaseLocation, databaseAdditionOptions, progressListener);
            } else if (fromDocuments) {
                databaseService.addDatabase(annotatedDocuments, databaseLocation, databaseAdditionOptions, progressListener);
            } else {
                // The file route also passes the import setting that the service uses to read
                // those files.
                databaseService.addDatabase(o.getFiles(), databaseLocation, databaseAdditionOptions, progressListener, o.getFileImportSetting());
            }
        } catch (DatabaseServiceException ex) {
            // The service failure is rethrown with a readable prefix, and the original exception
            // is kept as its cause.
            throw new DocumentOperationException("Failed to add database: " + ex.getMessage(), ex);
        }
        // Nothing is returned because the operation is declared as not generating documents.
        return null;
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
