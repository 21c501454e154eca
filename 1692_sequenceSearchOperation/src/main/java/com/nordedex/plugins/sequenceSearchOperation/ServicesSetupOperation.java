/*
 * Menu operation that applies setup options to a sequence database service. It appears as a
 * submenu entry under the plugin's add/remove databases action and needs no selected documents.
 * getOptions supplies a ServicesSetupOptions panel. performOperation reads the chosen service id
 * from it, looks that service up and hands it the service-specific setup options.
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
    public GeneiousActionOptions getActionOptions() {
        // Kept out of the popup menu and, through setAvailableToWorkflows(false), out of
        // workflows.
        GeneiousActionOptions menuOptions = new GeneiousActionOptions("Set Up Search Services...", "Set up new search services or change the options for existing services").setInPopupMenu(false, 0.8);
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.addRemoveDatabasesAction, menuOptions).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    /**
     * An empty signature array, so the operation is not tied to any document selection.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new ServicesSetupOptions();
    }

    /**
     * The options must be the ServicesSetupOptions created by getOptions, and the looked-up
     * service must be a SequenceDatabaseSuperService, or the casts fail. A database error becomes
     * a DocumentOperationException whose message starts with "Service set up failed: ". Returns
     * null because the operation produces no documents.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {
        ServicesSetupOptions setupOptions = (ServicesSetupOptions) options;
        String serviceUrl = setupOptions.getServiceId();
        Options serviceOptions = setupOptions.getSetupOptions();
        try {
            SequenceDatabaseSuperService service = (SequenceDatabaseSuperService) PluginUtilities.getGeneiousService(serviceUrl);
            service.applySetupOptions(serviceOptions, progress);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Service set up failed: " + e.getMessage(), e);
        }
        return null;
    }
}
