/*
 * Saves user-chosen binning parameters either onto selected local documents or onto the selected
 * writable folder. performOperation takes the XML from SetBinningParametersOptions. For a folder
 * target it first stores the XML as a hidden element on the folder's database service, then walks
 * every document that service retrieves. For a documents target it writes the XML into each
 * document and saves it. The operation produces no new documents and always returns null.
 */
package com.nordedex.plugins.alignment.binning;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A DocumentOperation that allows binning parameters to be set for either an entire folder or specific documents only.
 *
 */
public class SetBinningParametersOperation extends DocumentOperation{

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Set Binning Parameters...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return "Select a set of sequences or a local folder to set some binning parameters which apply to the selected folder or sequences only.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Zero documents are allowed, so the operation can run with only a folder selected.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
    }

    /**
     * Produces no documents; performOperation returns null.
     */
    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new SetBinningParametersOptions(annotatedDocuments);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        SetBinningParametersOptions binningOptions = (SetBinningParametersOptions)options;
        Element binningXml = binningOptions.getBinningXml();

        // Documents get the new XML directly unless the folder branch below turns this off.
        boolean overwriteExistingParameters = true;

        if(binningOptions.isFolderTarget()) {
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Scanning folders");
            // In folder mode documents keep any parameters of their own and are not given the new
            // XML.
            overwriteExistingParameters = false;

            // The selected service is checked again because it may no longer be writable since the
            // options were built.
            GeneiousService selectedService = ServiceUtilities.getSelectedService();

            WritableDatabaseService service = null;

            if(SetBinningParametersOptions.isWritableService(selectedService)) {
                service = (WritableDatabaseService) selectedService;
            }

            if(service == null) {
                throw new DocumentOperationException("The selected folder is no longer writable");
            }

            try {
                service.addHiddenElement("binningOptions", binningXml, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to write binning parameters to the database", e);
            }

            // The selection is replaced by the documents the folder service retrieves.
            annotatedDocuments = retrieveDocuments(service);
        }


        progressListener.setMessage("Saving binning parameters");
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        // Cancelling stops the loop; documents already saved keep their changes.
        if(compositeProgressListener.getRootProgressListener() instanceof ProgressFrame) {
            ((ProgressFrame)compositeProgressListener.getRootProgressListener()).setCancelButtonLabel("Stop");
        }
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            try {
                compositeProgressListener.beginSubtask();
                // Cancellation is checked before each document, and the operation returns null at
                // once.
                if(compositeProgressListener.isCanceled()) {
                    return null;
                }
                if(overwriteExistingParameters) {
                    document.setAdditionalXml("binningOptions", false, binningXml);
                    document.save();
                } else {
                    // In folder mode only documents without their own binning XML are saved again,
                    // and their XML is left unchanged.
                    if(document.getAdditionalXml("binningOptions", false) == null) {
                        document.save();
                    }
                }

            } catch (IOException e) {
                throw new DocumentOperationException("Failed to save binning options to document " + document.getName(), e);
            }
        }

        return null;
    }

    private static AnnotatedPluginDocument[] retrieveDocuments(WritableDatabaseService service) {
        List<AnnotatedPluginDocument> documents = service.retrieve("");
        return documents.toArray(new AnnotatedPluginDocument[documents.size()]);
    }
}
