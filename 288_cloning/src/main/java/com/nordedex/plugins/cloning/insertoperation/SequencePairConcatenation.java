/*
 * Joins a vector fragment and its parent sequence into one circular sequence. The constructor
 * wraps both as annotated documents, vector first. concatenate then builds concatenation options
 * for them, marks the result circular, sets the parent as reference document and returns the
 * joined sequence as a new annotated document.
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

class SequencePairConcatenation {
    private AnnotatedPluginDocument[] documents;

    SequencePairConcatenation(SequenceDocument vectorFragment, SequenceDocument parent){
        documents = wrapDocuments(vectorFragment, parent);

    }

    AnnotatedPluginDocument concatenate() throws DocumentOperationException {
        // The cast assumes the factory returns SequenceConcatenationOptions for this document
        // list.
        SequenceConcatenationOptions options = (SequenceConcatenationOptions) ConcatenationOptionsFactory.createOptions(Arrays.asList(documents), false);
        options.setCircular(true);
        // Index 1 is the parent, following the order fixed in wrapDocuments.
        options.setReferenceDocument(documents[1]);
        return DocumentUtilities.createAnnotatedPluginDocument(options.concatenate(ProgressListener.EMPTY));
    }

    private AnnotatedPluginDocument[] wrapDocuments(SequenceDocument vectorFragment, SequenceDocument parent) {
        return new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(vectorFragment), DocumentUtilities.createAnnotatedPluginDocument(parent)};
    }
}
