/*
 * Menu operation in the databases submenu that lets the user set up search services. It declares
 * no selection signatures and generates no documents. getOptions builds a ServicesSetupOptions
 * that lists each available super service with setup options. performOperation looks up the chosen
 * service and applies that service's options to it. A DatabaseServiceException is rethrown as a
 * DocumentOperationException prefixed with "Service set up failed".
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
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

import jebl.util.ProgressListener;

public class ServicesSetupOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.databasesSubmenuOptions,
                new GeneiousActionOptions("Set Up Search Services...", "Set up new search services or change the options for existing services").setInPopupMenu(false, 0.8));
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No selection signatures are declared, and performOperation ignores the passed documents.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new ServicesSetupOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on the options having come from getOptions.
        ServicesSetupOptions searchOptions = (ServicesSetupOptions) options;
        String serviceId = searchOptions.getSelectedServiceId();
        Options serviceOptions = searchOptions.getSelectedServiceOptions();
        try {
            // The id comes from a chooser filled only with SequenceDatabaseSuperService ids, which
            // makes this cast hold.
            SequenceDatabaseSuperService service = (SequenceDatabaseSuperService) PluginUtilities.getGeneiousService(serviceId);
            service.applySetupOptions(serviceOptions, progressListener);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Service set up failed: " + e.getMessage(), e);
        }
        // Returns null rather than a list, in line with isDocumentGenerator returning false.
        return null;
    }
}
