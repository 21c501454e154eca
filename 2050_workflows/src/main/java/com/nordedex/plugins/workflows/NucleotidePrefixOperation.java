/*
 * Concatenates the first N bases of each nucleotide sequence in the input into one new nucleotide
 * sequence, where N comes from the integer option built by createOptions.
 * extractLeadingNucleotides reads that option, walks the sequences in order, appends each prefix
 * to one shared builder, and records an annotation named after the source sequence covering where
 * that prefix landed. The combined sequence is returned as the only document in a one-element
 * list.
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

public class NucleotidePrefixOperation {
    private static Class getOwnerClass() {
        return NucleotidePrefixOperation.class;
    }


    public static Options createOptions() throws DocumentOperationException {
        final Options options = new Options(getOwnerClass());

        // The key must match the one read in extractLeadingNucleotides; the default is 3 and the
        // allowed range is 1 to 1000.
        options.addIntegerOption("numberOfNucleotides", "Number of nucleotides to take from each sequence:", 3, 1, 1000);
        return options;
    }

    public static List<AnnotatedPluginDocument> extractLeadingNucleotides(List<AnnotatedPluginDocument> annotatedDocuments, Options options, ProgressListener progress) throws DocumentOperationException {
        StringBuilder resultBuilder = new StringBuilder();
        List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        int leadingLength = ((Integer) options.getOption("numberOfNucleotides").getValue());
        for(SequenceDocument doc : SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, progress)) {
            // A sequence shorter than the requested count contributes all of its bases; with N=3,
            // a 2-base sequence adds only 2.
            int length = Math.min(leadingLength, doc.getSequenceLength());
            String prefix = doc.getCharSequence().subSequence(0, length).toString();
            // The interval is 1-based and inclusive, and it is computed before the append: with
            // "ACG" already in the builder and a 3-base prefix, it spans 4 to 6.
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(resultBuilder.length() + 1, resultBuilder.length() + length);
            SequenceAnnotation annotation = new SequenceAnnotation(doc.getName(), "Source", interval);
            sequenceAnnotations.add(annotation);
            resultBuilder.append(prefix);
        }
        // The name uses the requested count even where shorter sequences gave fewer bases.
        String name = "First "+leadingLength+" Nucleotides";
        DefaultNucleotideSequence resultSequence = new DefaultNucleotideSequence(name, resultBuilder.toString());
        resultSequence.setAnnotations(sequenceAnnotations);
        // When the loop ran zero times, the single result is an empty sequence with no
        // annotations.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(resultSequence));
    }
}
