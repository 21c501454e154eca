/*
 * Test operation that delivers its results through the operation callback instead of a returned
 * list. When createActiveLinks is on, it first registers the options XML and the selected inputs
 * for actively linked descendants. It then concatenates and adds each resulting document to the
 * callback.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.Arrays;
import java.util.Collections;

import jebl.util.ProgressListener;

class TestConcatenateOperationThatUsesCallback extends TestConcatenateOperation {
    TestConcatenateOperationThatUsesCallback(String uniqueId) {
        super(uniqueId);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                 Options options_, SequenceSelection sequenceSelection, DocumentOperation.OperationCallback callback)
            throws DocumentOperationException
    {
        TestOptions options = ((TestOptions) options_);
        // Registration happens before any document is added, and the third list passed is always
        // empty.
        if(options.createActiveLinks.getValue()) {
            callback.setOptionsForActivelyLinkedDescendants(
                    options.valuesToXML("x"),
                    Arrays.asList(documents),
                    Collections.<AnnotatedPluginDocument>emptyList()
            );
        }
        // If concatenate throws, no document reaches the callback, although the active-link
        // options may already have been set.
        for(AnnotatedPluginDocument d : concatenate(documents, options_)) {
            callback.addDocument(d, true, ProgressListener.EMPTY);
        }
    }
}
