/*
 * Annotates nucleotide or protein sequences with the plugin's own annotation pipeline and returns
 * only the annotations it adds. generate runs NextgenBiologicsAnnotator.annotateSequences on all
 * selected documents and pairs each annotated sequence with its original by position. It undoes a
 * reverse complement when the annotated copy carries the reversed name, then keeps the visible
 * annotations that are not already on the original.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class NextgenBiologicsGeneiousAnnotator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics - Annotate via Geneious", "");
        actionOptions = actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
        return actionOptions;
    }


    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Either alphabet is accepted; generate treats the selection as protein only when it holds
        // no nucleotide sequences.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)};
    }


    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new NextgenBiologicsAnnotatorOptions(true);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Both entry points use the same options type, so the cast in generate holds.
        return getGeneralOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options baseOptions) throws DocumentOperationException {

        NextgenBiologicsAnnotatorOptions options = (NextgenBiologicsAnnotatorOptions) baseOptions;

        AnnotatorInsights insights = new AnnotatorInsights(progressListener, options.getInsightsOption(), NextgenBiologicsAnnotationStage.Normal.getDescription(), true);

        DefaultSequenceListDocument annotatedSeqs = NextgenBiologicsAnnotator.annotateSequences(insights, Arrays.asList(documents), options, progressListener, false, false);

        // A mixed selection counts as nucleotide, so only its nucleotide sequences are paired with
        // results.
        boolean protein = SequenceUtilities.getNumberOfSequences(List.of(documents), SequenceDocument.Alphabet.NUCLEOTIDE) == 0;

        List<SequenceDocument> originalSequences = SequenceUtilities.getSequences(documents, protein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<? extends SequenceDocument> sequences = protein ? annotatedSeqs.getAminoAcidSequences() : annotatedSeqs.getNucleotideSequences();

        List<AnnotationGeneratorResult> results = new ArrayList<>();

        // Annotated and original sequences are paired by index, so both lists must share one
        // order; the loop runs over the annotated count.
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument originalSequence = originalSequences.get(i);
            SequenceDocument sequence = sequences.get(i);
            // An annotated copy named as the reversed original is reverse-complemented back, so
            // its annotation coordinates refer to the original orientation.
            if (sequence.getName().equals(SequenceExtractionUtilities.getReversedSequenceName(originalSequence.getName()))) {
                sequence = SequenceExtractionUtilities.reverseComplement(sequence);
            }
            List<SequenceAnnotation> originalSequenceAnnotations = originalSequence.getSequenceAnnotations();

            // The LinkedHashSet keeps the annotator's order and drops duplicates; hidden
            // annotations are skipped, and any equal to one already on the original is removed.
            Set<SequenceAnnotation> newAnnotations = new LinkedHashSet<>();
            for (SequenceAnnotation annotation1 : sequence.getSequenceAnnotations()) {
                if (!annotation1.isInvisible()) {
                    newAnnotations.add(annotation1);
                }
            }
            for (SequenceAnnotation annotation1 : originalSequenceAnnotations) {
                newAnnotations.remove(annotation1);
            }

            AnnotationGeneratorResult annotationResult = new AnnotationGeneratorResult(new ArrayList<>(newAnnotations));


            results.add(annotationResult);

        }

        return results;
    }
}
