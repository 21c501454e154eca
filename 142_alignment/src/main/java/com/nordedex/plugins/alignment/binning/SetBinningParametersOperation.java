/*
 * Lets the user store binning parameters either on each selected local document or on the selected
 * writable folder. performOperation takes the parameter XML from SetBinningParametersOptions. In
 * folder mode it first writes that XML as a hidden element on the folder, then walks the folder's
 * documents and re-saves those that carry no parameters of their own. In document mode it attaches
 * the XML to each selected document and saves it. Progress is split into one subtask per document,
 * and cancelling returns early.
 */
package com.nordedex.plugins.alignment.binning;

import com.nordedex.geneious.common.privateapi.p;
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
 * Operation to set per-folder/selection parameters for binning
 */
public class SetBinningParametersOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Set Binning Parameters...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return "Select a set of sequences or a local folder to set some binning parameters which apply to the selected folder or sequences only." ;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Zero documents are allowed, so the operation stays available when only a folder is
        // selected.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE) };
    }

    /**
     * No output documents are produced, which matches performOperation always returning null.
     */
    public boolean isDocumentGenerator() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SetBinningParametersOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progress, Options o) throws DocumentOperationException {
        SetBinningParametersOptions options = (SetBinningParametersOptions) o;
        Element binningOptionsXml = options.getBinningXml();

        // Starts as the user's selection and is replaced by the folder's documents when the folder
        // target is chosen.
        AnnotatedPluginDocument[] binDocuments = docs;
        boolean perDoc = true;

        if(options.isFolderTarget()) {
            progress.setIndeterminateProgress();
            progress.setMessage("Scanning folders");
            perDoc = false;
            WritableDatabaseService folder = null;
            // The selected service is read again here rather than taken from the options, so a
            // folder that stopped being writable after the dialog opened is reported instead of
            // written to.
            GeneiousService service = ServiceUtilities.getSelectedService();
            if(SetBinningParametersOptions.isWritableService(service)) {
                folder = (WritableDatabaseService)service;
            }
            if(folder == null) {
                throw new DocumentOperationException("The selected folder is no longer writable");
            }
            if (p.b(folder)) {
                throw new DocumentOperationException("Per folder binning parameters are not supported on Cloud");
            }
            try {
                // The folder element is written before any document is touched, so a database
                // failure aborts the run with no document saved.
                folder.addHiddenElement("binningOptions", binningOptionsXml, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to write binning parameters to the database", e);
            }
            // The documents returned for the folder become the loop targets in place of the
            // selection.
            binDocuments = retrieveDocuments(folder);
        }

        progress.setMessage("Saving binning parameters");
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, binDocuments.length);
        // Stopping leaves documents already saved as they are, because nothing saved earlier in
        // the loop is undone.
        if(compositeProgress.getRootProgressListener() instanceof ProgressFrame) {
            ((ProgressFrame)compositeProgress.getRootProgressListener()).setCancelButtonLabel("Stop");
        }
        for(AnnotatedPluginDocument doc : binDocuments) {
            try {
                compositeProgress.beginSubtask();
                // Checked after beginSubtask so a cancel takes effect before the next document is
                // written. Documents saved so far keep their new parameters.
                if(compositeProgress.isCanceled()) {
                    return null;
                }
                if(perDoc) {
                    // The per-document XML is attached before saving, because the save is what
                    // persists it.
                    doc.setAdditionalXml("binningOptions", false, binningOptionsXml);
                    doc.saveDocument();
                }
                else {
                    //for folders, only re-save documents that have no binning parameters of their own
                    if(doc.getAdditionalXml("binningOptions", false) == null) {
                        doc.saveDocument();
                    }
                }
            } catch (IOException e) {
                // The first failing document ends the whole run, and any documents after it are
                // not processed.
                throw new DocumentOperationException("Failed to save binning options to document " + doc.getName(), e);
            }
        }
        


        return null;
    }

    /**
     * Converts the folder's retrieved list to the array type the save loop iterates over.
     */
    private static AnnotatedPluginDocument[] retrieveDocuments(WritableDatabaseService folder) {
        List<AnnotatedPluginDocument> allDocs = folder.retrieve("");
        return allDocs.toArray(new AnnotatedPluginDocument[allDocs.size()]);
    }
}
