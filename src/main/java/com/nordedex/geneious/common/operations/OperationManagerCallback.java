package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.List;

/**
 * The callback of a document operation run by the application: besides receiving the results it knows the
 * operation, the documents it runs on and its progress window. Registered with {@link OperationManager}
 * while the operation runs, and saved as XML to be resumed after a restart. A subclass implements one of
 * {@link #getOperation()} and {@link #getDocumentOperation()}.
 */
public abstract class OperationManagerCallback extends DocumentOperation.OperationCallback implements XMLSerializable {

    /**
     * @return the window showing the operation's progress, through which it can be canceled
     */
    public abstract ProgressFrame getProgressFrame();

    /**
     * @return the documents the operation runs on
     */
    public abstract List<AnnotatedPluginDocument> getSelectedDocuments();

    public DocumentOperation getOperation() {
        return getDocumentOperation();
    }

    public DocumentOperation getDocumentOperation() {
        return getOperation();
    }

    public ProgressFrame getProgress() {
        return getProgressFrame();
    }

    public ProgressFrame getProgressListener() {
        return getProgressFrame();
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return getSelectedDocuments();
    }
}
