/*
 * Test operation that returns its results directly. performOperation passes the selected sequences
 * and options to concatenate and returns both new documents, or lets the
 * DocumentOperationException propagate when the operation is set to fail. The progress listener is
 * not used.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.ProgressListener;

class TestConcatenateOperationThatReturnsDocuments extends TestConcatenateOperation {
    TestConcatenateOperationThatReturnsDocuments(String id) {
        super(id);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException
    {
        return concatenate(documents, options);
    }
}
