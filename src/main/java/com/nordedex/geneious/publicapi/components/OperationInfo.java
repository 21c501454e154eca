/*
 * Holds one pending run of either a document operation or a sequence annotation generator,
 * together with the documents, options and selection it was set up with. The constructor used
 * decides which one is set; every method checks operation first and otherwise uses the generator.
 * fetchOptions asks that one for fresh options, while getCurrentOptions returns the options given
 * at construction.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.List;

class OperationInfo {
    private final DocumentOperation operation;
    private final SequenceAnnotationGenerator annotationGenerator;
    private final List<AnnotatedPluginDocument> documents;
    private final Options options;
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    private final SequenceSelection selection;


    enum OperationType {
        Operation, AnnotationGenerator
    }

    /**
     * Operation form: keeps a SequenceSelection and leaves annotationGenerator and selectionRange
     * null.
     */
    OperationInfo(DocumentOperation operation, List<AnnotatedPluginDocument> documents, Options options, SequenceSelection selection) {
        this.operation = operation;
        this.options = options;
        this.annotationGenerator = null;
        this.documents = documents;
        this.selection = selection;
        this.selectionRange = null;
    }

    /**
     * Generator form: keeps a SelectionRange and leaves operation and selection null.
     */
    OperationInfo(SequenceAnnotationGenerator annotationGenerator, List<AnnotatedPluginDocument> documents, Options options, SequenceAnnotationGenerator.SelectionRange selectionRange) {
        this.options = options;
        this.operation = null;
        this.annotationGenerator = annotationGenerator;
        this.documents = documents;
        this.selectionRange = selectionRange;
        this.selection = null;
    }

    String getIdentifier() {
        if(operation != null) {
            return operation.getUniqueId();
        }else {
            return annotationGenerator.getUniqueId();
        }
    }

    /**
     * The type is derived from which field is set, so it always matches the identifier and options
     * source chosen below.
     */
    OperationType getType() {
        if(operation != null) {
            return OperationType.Operation;
        }else {
            return OperationType.AnnotationGenerator;
        }
    }

    public Options getCurrentOptions() {
        return options;
    }

    Options fetchOptions() throws DocumentOperationException {
        if(operation != null) {
            // The operation takes an array, so the list is copied into one of the same size; the
            // generator takes the list itself.
            return operation.getOptions(selection, documents.toArray(new AnnotatedPluginDocument[documents.size()]));
        }else {
            return annotationGenerator.getOptions(selectionRange, documents);
        }
    }
}
