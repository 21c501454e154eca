package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * What {@link OperationPerformerUtilities} runs: an operation on documents, with its options dialog shown over an
 * owner component.
 */
public class OperationPerformerConfig {
    private final DocumentOperation operation;
    private final List<AnnotatedPluginDocument> documents;
    private JComponent dialogOwner;

    public OperationPerformerConfig(DocumentOperation operation, List<AnnotatedPluginDocument> documents) {
        this.operation = operation;
        this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
    }

    /**
     * @param dialogOwner the component the options dialog is shown over; null for the main window
     * @return this
     */
    public OperationPerformerConfig withDialogOwner(JComponent dialogOwner) {
        this.dialogOwner = dialogOwner;
        return this;
    }

    public DocumentOperation getOperation() {
        return operation;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public JComponent getDialogOwner() {
        return dialogOwner;
    }
}
