/*
 * The two public constructors adapt two task types to one BooleanSupplier, so _isCanceled polls
 * either kind of task together with the progress frame. Retrieved annotated documents are written
 * straight into the map the caller passed in.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.BackgroundTask;
import unnamed.PrioritizedTask;

/**
 * Retrieve callback that collects the retrieved documents into a map by name; cancelled with its
 * task or its progress frame.
 */
public class MapCollectingCallback extends RetrieveCallback {
    private final BooleanSupplier taskCancelled;
    private final ProgressFrame progressFrame;
    private final Map<String, AnnotatedPluginDocument> nameToDocument;

    public MapCollectingCallback(BackgroundTask task, ProgressFrame progressFrame, Map<String, AnnotatedPluginDocument> nameToDocument) {
        this(task::isCancelled, progressFrame, nameToDocument);
    }

    public MapCollectingCallback(PrioritizedTask task, ProgressFrame progressFrame, Map<String, AnnotatedPluginDocument> nameToDocument) {
        this(task::isCancelRequested, progressFrame, nameToDocument);
    }

    private MapCollectingCallback(BooleanSupplier taskCancelled, ProgressFrame progressFrame, Map<String, AnnotatedPluginDocument> nameToDocument) {
        this.taskCancelled = taskCancelled;
        this.progressFrame = progressFrame;
        this.nameToDocument = nameToDocument;
    }

    @Override
    protected boolean _isCanceled() {
        // The task is checked first; the progress frame is asked only when the task is not
        // cancelled.
        return taskCancelled.getAsBoolean() || progressFrame.isCanceled();
    }

    @Override
    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        // Only the annotated overload collects; a bare PluginDocument delivered here throws.
        throw new UnsupportedOperationException("Can't add a PluginDocument");
    }

    @Override
    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        // Names are the keys, so a later document with the same name replaces the earlier one; the
        // map is the caller's own, not a copy.
        nameToDocument.put(document.getName(), document);
    }
}
