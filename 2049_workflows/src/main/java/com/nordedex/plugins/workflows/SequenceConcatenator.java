/*
 * Joins the residues of every nucleotide sequence found in the input documents, in the order
 * SequenceUtilities returns them, into one new nucleotide sequence named "Concatenated Sequences",
 * and returns it as a single-element list.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Concatenates nucleotide sequences into a single sequence.
 */
public class SequenceConcatenator {
    public static List<AnnotatedPluginDocument> concatenateSequences(final List<AnnotatedPluginDocument> documents, Options options, ProgressListener progressListener) throws DocumentOperationException {

        StringBuilder concatenatedSequence = new StringBuilder();

        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, progressListener);
        for (SequenceDocument sequence : sequences) {
            // Pieces are joined with no separator, and no annotation marks where one ends. For
            // example, sequences of 4 and 6 bases give a 10-base result whose boundary is not
            // recorded.
            concatenatedSequence.append(sequence.getCharSequence());
        }

        DefaultNucleotideSequence newSeq = new DefaultNucleotideSequence("Concatenated Sequences", concatenatedSequence.toString());

        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(newSeq);
        // Collections.singletonList returns an unmodifiable list, so callers must copy it before
        // adding to it.
        return Collections.singletonList(annotatedDocument);
    }
}
