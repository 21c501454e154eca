/*
 * Menu operation that configures a sequence-search service. It needs no selected documents. Its
 * options list the setup pages of the available super services, optionally with one service placed
 * first, and running it applies the chosen page to that service. Nothing is generated, so
 * performOperation returns null.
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
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Allows the user to set up services for the sequence searching plugin.
 */
public class ServicesSetupOperation extends DocumentOperation{
    /**
     * Service ID to list first in the chooser; null keeps the default ordering with "Custom BLAST"
     * first.
     */
    private String superServiceUniqueId;

    public ServicesSetupOperation() {
    }

    public ServicesSetupOperation(String superServiceUniqueIdToLimitTo) {
        this.superServiceUniqueId = superServiceUniqueIdToLimitTo;

    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The entry sits in a submenu under SequenceSearchPlugin.addRemoveDatabasesAction, stays
        // out of the popup menu and cannot be used in workflows.
        GeneiousActionOptions setupPluginAction = new GeneiousActionOptions("Set Up BLAST Services...", "Set up new search services or change the options for existing services").setInPopupMenu(false, 0.8);
        return GeneiousActionOptions.createSubmenuActionOptions(SequenceSearchPlugin.addRemoveDatabasesAction, setupPluginAction).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty signature array lets the operation run with no documents selected.
        return new DocumentSelectionSignature[0];
    }

    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new ServicesSetupOptions(superServiceUniqueId);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ServicesSetupOptions matchedOptions = (ServicesSetupOptions)options;
        // The chosen page ID is also the service's unique ID, so the same value locates both the
        // options and the service.
        String serviceId = matchedOptions.getSelectedServiceId();
        Options selectedOptions = matchedOptions.getSelectedOptions();
        GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
        try {
            ((SequenceDatabaseSuperService)service).applySetupOptions(selectedOptions, progressListener);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Service set up failed: " + e.getMessage(), e);
        }
        return null;
    }
}
