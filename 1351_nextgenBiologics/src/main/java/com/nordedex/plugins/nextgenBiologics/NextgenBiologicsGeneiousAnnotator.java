/*
 * Adds an Annotate and Predict menu action that annotates the selected nucleotide or protein
 * sequences through NextgenBiologicsAnnotator. For each sequence it reports only the annotations
 * the run added. Options always come from a NextgenBiologicsAnnotatorOptions, whatever is
 * selected. generate pairs each annotated result with the original at the same index and undoes a
 * reverse complement detected by name. It then subtracts the original annotations from the
 * result's visible ones.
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
        return new GeneiousActionOptions("Biologics - Annotate via Geneious", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts either one or more nucleotide sequences or one or more protein sequences.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new NextgenBiologicsAnnotatorOptions(true);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // The same options are offered for every selection; neither the documents nor
        // selectionRange are consulted.
        return getGeneralOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {

        // The cast holds only for options produced by getOptions or getGeneralOptions here.
        NextgenBiologicsAnnotatorOptions annotatorOptions = (NextgenBiologicsAnnotatorOptions)options;

        // Annotated copies of every selected document, gathered into one sequence list.
        DefaultSequenceListDocument inputSequences = NextgenBiologicsAnnotator.annotateDocuments(Arrays.asList(annotatedPluginDocuments), annotatorOptions, progressListener, false, false);
        // Protein is chosen only when the selection has no nucleotide sequences. A mixed selection
        // is therefore handled as nucleotide, and its protein documents are neither fetched nor
        // paired.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getNumberOfSequences(List.of(annotatedPluginDocuments), SequenceDocument.Alphabet.NUCLEOTIDE) == 0 ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
        // Originals of the chosen alphabet, read without progress reporting; their annotations are
        // the baseline subtracted below.
        List<SequenceDocument> original = SequenceUtilities.getSequences(annotatedPluginDocuments, alphabet, ProgressListener.EMPTY);

        boolean hasAa = alphabet == SequenceDocument.Alphabet.PROTEIN;

        List<? extends SequenceDocument> documents = hasAa ? inputSequences.getAminoAcidSequences() : inputSequences.getNucleotideSequences();

        List<AnnotationGeneratorResult> toReturn = new ArrayList<AnnotationGeneratorResult>();
        // Pairs by index, so results must keep the originals' order, and original must have at
        // least as many entries as documents or get throws IndexOutOfBoundsException.
        for(int i = 0; i < documents.size(); i++) {
            SequenceDocument originalSequence = original.get(i);
            SequenceDocument resultSequence = documents.get(i);
            // if a result sequence came back reverse complemented it must be flipped back to its original state to map the annotations properly
            if(resultSequence.getName().equals(SequenceExtractionUtilities.getReversedSequenceName(originalSequence.getName()))){
                resultSequence = SequenceExtractionUtilities.reverseComplement(resultSequence);
            }

            List<SequenceAnnotation> originalAnnotations = originalSequence.getSequenceAnnotations();

            List<SequenceAnnotation> resultAnnotations = resultSequence.getSequenceAnnotations();
            // LinkedHashSet keeps the result's annotation order, drops duplicates under
            // SequenceAnnotation.equals, and lets originals be removed by equality.
            Set<SequenceAnnotation> setOfNewAnnotations = new LinkedHashSet<SequenceAnnotation>();
            for(SequenceAnnotation annotation : resultAnnotations) {
                // Invisible annotations are never returned.
                if(!annotation.isInvisible()) {
                    setOfNewAnnotations.add(annotation);
                }
            }
            // Only annotations equal to an original are removed. An original annotation that came
            // back changed in any compared property therefore stays in the set as a new one.
            for(SequenceAnnotation originalAnnotation : originalAnnotations) {
                setOfNewAnnotations.remove(originalAnnotation);
            }
            List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(setOfNewAnnotations);

            // Exactly one result per paired sequence, in order; its list may be empty.
            toReturn.add(new AnnotationGeneratorResult(newAnnotations));

        }

        return toReturn;
    }

}
