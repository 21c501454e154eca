/*
 * Wraps a list of annotated documents in an ordering option and builds the concatenated document
 * from the order chosen there, leaving all of the work to that option.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ApdConcatenationOptions extends ConcatenationOptions<ApdOrderingOption> {

    public ApdConcatenationOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The documents are copied into a new list, so the order the user sets never touches the
        // caller's list.
        super(new ApdOrderingOption("order", "", new ArrayList<AnnotatedPluginDocument>(documents)));
    }

    @Override
    public PluginDocument createDocument(ProgressListener progressListener) throws DocumentOperationException {
        return orderingOption.createDocument(progressListener);
    }
}
