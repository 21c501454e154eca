/*
 * Holds the inputs of one workflow run in public final fields that the constructor sets once. The
 * constructor keeps the caller's lists, options, listener and callback by reference without
 * copying, so later changes to those lists show through this object.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.ProgressListener;

public class WorkflowRunContext {
    public final List<f> elements;
    public final ProgressListener progressListener;
    public final Options options;
    public final List<List<f>> groups;
    public final List<AnnotatedPluginDocument> documents;
    public final boolean replaceInput;
    public final DocumentOperation.OperationCallback callback;

    /**
     * No argument is checked for null here; each value is stored exactly as passed.
     */
    public WorkflowRunContext(List<f> elements, ProgressListener progressListener, Options options,
                              List<List<f>> groups, boolean replaceInput, DocumentOperation.OperationCallback callback,
                              List<AnnotatedPluginDocument> documents) {
        this.elements = elements;
        this.progressListener = progressListener;
        this.options = options;
        this.groups = groups;
        this.replaceInput = replaceInput;
        this.callback = callback;
        this.documents = documents;
    }
}
