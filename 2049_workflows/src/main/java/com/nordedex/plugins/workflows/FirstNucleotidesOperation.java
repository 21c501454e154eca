/*
 * Takes the first N nucleotides of every nucleotide sequence in the input, with N from the
 * options, and joins them end to end into one new nucleotide sequence. Each piece is marked by a
 * "Source" annotation named after the sequence it came from, so the origin of each stretch stays
 * visible. The result is always a single document, however many inputs there are.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Generates a sequence of the first nucleotides for each sequence
 */
public class FirstNucleotidesOperation {
    private static Class getPluginClass() {
        return FirstNucleotidesOperation.class;
    }


    public static Options createOptions() throws DocumentOperationException {
        Options options = new Options(getPluginClass());
        // The default is 3 and the allowed range is 1 to 1000, so this option never supplies a
        // count below one.
        options.addIntegerOption("numberOfNucleotides", "Number of nucleotides to take from each sequence:", 3, 1, 1000);
        return options;
    }


    public static List<AnnotatedPluginDocument> extractFirstNucleotides(final List<AnnotatedPluginDocument> documents, Options options, ProgressListener progressListener) throws DocumentOperationException {
        StringBuilder concatenatedSequence = new StringBuilder();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

        // The key must match the one created in createOptions.
        int numberOfNucleotides = (Integer) ((Options.IntegerOption)options.getOption("numberOfNucleotides")).getValue();

        // The order of this list sets the order of the pieces in the joined result.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, progressListener);

        for (SequenceDocument sequence : sequences) {
            // A sequence shorter than the requested count contributes all of its residues. For
            // example, a 2-base sequence with N = 3 gives a length of 2.
            int length = Math.min(numberOfNucleotides, sequence.getSequenceLength());
            String startOfThisSequence = sequence.getCharSequence().subSequence(0, length).toString();

            // Coordinates are 1-based and inclusive. With 6 bases already joined and a length of
            // 3, the interval is 7 to 9. It must be built before the append below changes the
            // builder's length.
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(
                    concatenatedSequence.length()+1, concatenatedSequence.length()+length);

            SequenceAnnotation annotation = new SequenceAnnotation(sequence.getName(), "Source", new SequenceAnnotationInterval[]{interval});
            annotations.add(annotation);

            concatenatedSequence.append(startOfThisSequence);
        }

        // The name reports the requested count, not the shorter lengths actually taken from short
        // sequences.
        String newDocumentName = "First " + numberOfNucleotides + " Nucleotides";
        DefaultNucleotideSequence newSeq = new DefaultNucleotideSequence(newDocumentName, concatenatedSequence.toString());
        newSeq.setAnnotations(annotations);

        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(newSeq);
        return Collections.singletonList(annotatedDocument);
    }
}
