/*
 * Registers a pro-only "Find Motifs..." annotation generator that searches selected sequences, or
 * one alignment, for user-entered motifs. getOptions checks that the selection has a single
 * alphabet and builds options for it. generate then searches each sequence, on the enabled
 * strands, with one shared searcher object. It returns one result per sequence, in input order,
 * either as plain annotations or as a new track with the chosen name.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Based on Fuzznuc and Fuzzpro
 */
public class FuzzAnnotationGenerator extends SequenceAnnotationGenerator{
    private static final String description = "Uses the EMBOSS tools fuzznuc and fuzzpro to search a sequence for motifs.";

    public GeneiousActionOptions getActionOptions() {
        return createActionOptions().setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.032);
    }

    private static GeneiousActionOptions createActionOptions() {
        return new GeneiousActionOptions("Find Motifs...", description).setProOnly(true);
    }

    public String getHelp() {
        return "Select any number of sequences or alignments of the same sequence type to search for PROSITE motifs in.\n\n" +
                "Select one sequence or alignment and any number of shorter sequences of the same sequence type " +
                "to search for occurrences of the shorter sequences in the longer sequence or alignment";
    }

    /**
     * Three accepted selections: exactly one alignment, one or more nucleotide sequences, or one
     * or more amino-acid sequences.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
        	createSignature(SequenceType.NUCLEOTIDE),
            createSignature(SequenceType.AMINO_ACID)
    	};
    }

    private static DocumentSelectionSignature createSignature(SequenceType type) {
    	return new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                getDocumentClass(type),
                1, Integer.MAX_VALUE));
    }
    /**
     * Any type other than amino acid maps to the nucleotide document class.
     */
    private static Class<? extends SequenceDocument> getDocumentClass(SequenceType type) {
        return type == SequenceType.AMINO_ACID ? AminoAcidSequenceDocument.class : NucleotideSequenceDocument.class;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectableRange) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(documents);
        // A null alphabet is treated as a mix of sequence types and rejected before any options
        // are built.
        if (alphabet == null) {
            throw new DocumentOperationException("Mixed sequence types not supported");
        }
        final FuzzOptions fuzzOptions = new FuzzOptions(alphabet);
        return fuzzOptions;
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // A null alphabet makes FuzzOptions build both the protein and the nucleotide motif lists
        // and the strand boxes, so the general options cover every case.
        return new FuzzOptions(null);
    }

    public List<AnnotationGeneratorResult> generate(
            AnnotatedPluginDocument[] annotatedDocuments,
            SelectionRange selectionRange,
            ProgressListener progressListener,
            Options _options) throws DocumentOperationException {
        // Annotations are computed before the cancel check, so cancelling mid-search discards
        // every partial result by throwing Canceled.
        List<List<SequenceAnnotation>> annotationsByInput = generateAnnotations(annotatedDocuments, selectionRange, progressListener, _options);
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        FuzzOptions options = (FuzzOptions) _options;
        String trackName = options.getTrackName();
        // A non-null name means "Add results to track" is ticked, so the annotations go into a new
        // track instead of being added directly.
        if(trackName != null) {
            return toTrackResults(trackName, annotationsByInput);
        }
        // Lists.transform returns a lazy view, so each result object is built when the caller
        // reads that index, not here. Reading the same index twice builds two separate result
        // objects.
        return Lists.transform(annotationsByInput, new Function<List<SequenceAnnotation>, AnnotationGeneratorResult>(){
            public AnnotationGeneratorResult wrapAnnotations(List<SequenceAnnotation> annotations){
                return new AnnotationGeneratorResult(annotations);
            }

            @Override public AnnotationGeneratorResult apply(List<SequenceAnnotation> input) {
                return wrapAnnotations(input);
            }
        });
    }

    /**
     * @return for each input, a result adding its annotations as a new annotation track of the given name
     */
    private static List<AnnotationGeneratorResult> toTrackResults(String trackName, List<List<SequenceAnnotation>> annotationsByInput) {
        // Gives one result per input, each with a fresh track of the same name holding that
        // input's annotations. A track is added even when its list is empty.
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        for (List<SequenceAnnotation> annotations : annotationsByInput) {
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            result.addSequenceTrackToAdd(new com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack(trackName).setAnnotations(annotations));
            results.add(result);
        }
        return results;
    }

    public List<List<SequenceAnnotation>> generateAnnotations(
                                                         AnnotatedPluginDocument[] annotatedDocuments,
                                                         SelectionRange selectionRange,
                                                         ProgressListener progressListener,
                                                         Options _options) throws DocumentOperationException {
    // The input wrapper turns the selected documents, including an alignment, into the list of
    // sequences to search.
    List<SequenceDocument> sequences = new SequenceInput(annotatedDocuments).getSequences();
    List<List<SequenceAnnotation>> allResults = new ArrayList<List<SequenceAnnotation>>();

    FuzzOptions options = (FuzzOptions) _options;
    // The first sequence's alphabet is used for the whole batch, which relies on getOptions having
    // rejected mixed sequence types.
    SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(sequences.get(0));

    // One searcher is built from the alphabet and options and reused for every sequence and both
    // strands.
    FuzzSearcher fuzzSearcher = new FuzzSearcher(alphabet, options);
    // Progress stays indeterminate for the whole run. The per-sequence prefix below is the only
    // position information shown.
    progressListener.setIndeterminateProgress();

    for (int i = 0; i < sequences.size(); i++) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        SequenceDocument sequence = sequences.get(i);
        String progressPrefix = "";
        // The prefix is added only when several sequences are searched; for example, the second of
        // three reads " (sequence 2 of 3)".
        if(sequences.size() > 1) {
            progressPrefix = " (sequence "+(i+1)+" of "+sequences.size()+")";
        }

        // Forward hits come first in each list, then reverse hits. With no strand boxes (protein),
        // forward counts as enabled and reverse as disabled.
        if(options.isForwardEnabled()){
            annotations.addAll(fuzzSearcher.findMotifs(sequence, false, progressListener, progressPrefix));
        }
        if(options.isReverseEnabled()){
            annotations.addAll(fuzzSearcher.findMotifs(sequence, true, progressListener, progressPrefix));
        }

        // Every sequence adds exactly one list, possibly empty, so output index i always belongs
        // to sequence i.
        allResults.add(annotations);
    }
    return allResults;
}
}
