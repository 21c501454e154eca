/*
 * Joins two sequence fragments into one circular sequence document. It wraps each fragment in an
 * annotated document and makes the second fragment the reference for the concatenation options.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptionsFactory;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Arrays;

import jebl.util.ProgressListener;

/**
 * Concatenates two sequence fragments into one document.
 */
 class SequenceConcatenator {

    private AnnotatedPluginDocument[] documents;

    SequenceConcatenator(SequenceDocument fragment1, SequenceDocument fragment2) {
        documents = toAnnotatedDocuments(fragment1, fragment2);
    }

    /**
     * fragment1 comes first in the input list and fragment2 is the reference. The result is marked
     * circular and concatenated without progress reporting, then wrapped as a new annotated
     * document.
     */
    AnnotatedPluginDocument concatenate() throws DocumentOperationException {
        SequenceConcatenationOptions options = (SequenceConcatenationOptions)
                ConcatenationOptionsFactory.createOptions(Arrays.asList(documents), false);
        options.setCircular(true);
        options.setReferenceDocument(documents[1]);
        return DocumentUtilities.createAnnotatedPluginDocument(options.concatenate(ProgressListener.EMPTY));
    }

    private AnnotatedPluginDocument[] toAnnotatedDocuments(SequenceDocument fragment, SequenceDocument other) {
        return new AnnotatedPluginDocument[] { DocumentUtilities.createAnnotatedPluginDocument(fragment), DocumentUtilities.createAnnotatedPluginDocument(other) };
    }
}
