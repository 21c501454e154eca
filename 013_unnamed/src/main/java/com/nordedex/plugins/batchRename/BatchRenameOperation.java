/*
 * Adds a pro-only Edit-menu action that renames the selected documents and then saves each one.
 * Options are built by getOptions from the selected documents, and performOperation receives those
 * options back. The renaming work is delegated to BatchRenamer. Progress is shared between the
 * rename step and the save loop.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.RenameSources;

class BatchRenameOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Rename...", "Permanently rename sets of documents using the values from another column such as Organism").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to rename them using values from another column such as Organism";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type, with no practical upper limit.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        try {
            return new BatchRenameOptions<>(RenameSources.createRenameSources(Arrays.asList(annotatedDocuments)));
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged, while checked ones are wrapped so the
            // message and cause still reach the caller.
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isDocumentGenerator() {
        // False matches performOperation returning null, since existing documents are changed in
        // place and no new ones are produced.
        return false;
    }

    @Override
    public String getUniqueId() {
        return "batchRename";
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The unchecked cast relies on options being the BatchRenameOptions object created by
        // getOptions.
        BatchRenameOptions<AnnotatedPluginDocument> renameOptions = (BatchRenameOptions<AnnotatedPluginDocument>)options;

        // The rename subtask gets 70% of the overall progress and saving gets the remaining 30%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.7, 0.3);

        compositeProgressListener.beginSubtask();
        BatchRenamer.performBatchRename(compositeProgressListener, renameOptions);

        List<AnnotatedPluginDocument> toSave = Arrays.asList(annotatedDocuments);

        compositeProgressListener.beginSubtask("Saving documents...");
        for(int i = 0; i < toSave.size(); i++) {
            AnnotatedPluginDocument doc = toSave.get(i);

            // A true result means the user cancelled, so the document at this index and any after
            // it are not saved. For example, with 4 documents, progress steps through 1/4 up to
            // 4/4 of the saving share.
            if(compositeProgressListener.setProgress(i + 1, toSave.size())) {
                throw new DocumentOperationException.Canceled();
            }
            doc.saveDocument();
        }
        return null;
    }
}
