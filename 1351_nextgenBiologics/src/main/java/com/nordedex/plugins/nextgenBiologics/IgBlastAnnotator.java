/*
 * Adds IgBLAST-derived antibody or TCR annotations to the selected nucleotide sequences. The
 * options object holds the species, the TCR-versus-Ig choice, the FR4 output format choice and a
 * type prefix. generate reads these once, then runs
 * NextgenBiologicsDatabaseCreatorStep2.runIgBlast on each sequence in turn. It copies the returned
 * annotations with prefixed types and remaps them when the run reports a reverse-strand match.
 * applySpecies lets the multi-algorithm annotator preset the species and TCR choice on this
 * options class.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class IgBlastAnnotator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Annotate via Ig BLAST","").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, so generate may receive a large batch
        // and handles each one independently.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE) };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new IgBlastOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new IgBlastOptions();
    }

    private static class IgBlastOptions extends BiologicsMultiAlgorithmAnnotator.GenericIgAnnotatorOptions {
        private final Options.ComboBoxOption<Options.OptionValue> speciesOption;
        private final Options.BooleanOption tcrOption;
        private final Options.StringOption prefixOption;
        private final Options.BooleanOption fr4Option;

        /**
         * Each value's name is passed to IgBLAST as the database label, and its label, lower-cased
         * with spaces turned to underscores, becomes the species name.
         */
        Options.OptionValue human = new Options.OptionValue("Homo_sapiens", "Human");
        Options.OptionValue mouse = new Options.OptionValue("Mus", "Mouse");
        Options.OptionValue rat = new Options.OptionValue("Rattus_norvegicus", "Rat");
        Options.OptionValue rabbit = new Options.OptionValue("Oryctolagus_cuniculus", "Rabbit");
        Options.OptionValue rhesusMonkey = new Options.OptionValue("Macaca_mulatta", "Rhesus monkey");

        public IgBlastOptions() {
            // Human is the default species, so an unchanged dialog runs against the human
            // database.
            speciesOption = addComboBoxOption("species", "Species", Arrays.asList(human, mouse, rat, rabbit, rhesusMonkey), human);
            tcrOption = addBooleanOption("tcr", "TCR (instead of Ig)", false);
            fr4Option = addBooleanOption("fr4Format", "Use output format which provides FR4, but only top gene hits", true);
            // The prefix is prepended to every returned annotation type, so a type T becomes
            // "IGBLAST_T" by default and can be told apart from other tools' annotations.
            prefixOption = addStringOption("annotationTypePrefix", "Annotation Type Prefix: ", "IGBLAST_");
        }

        @Override
        public String getToolName() {
            return "IGBLAST";
        }

        @Override
        public boolean applySpecies(BiologicsMultiAlgorithmAnnotator.Species species, boolean tcr, int igModuleVersion) {
            if(species == BiologicsMultiAlgorithmAnnotator.Species.HUMAN) {
                speciesOption.setValue(human);
            } else if(species == BiologicsMultiAlgorithmAnnotator.Species.MOUSE) {
                speciesOption.setValue(mouse);
            } else {
                return false;
            }
            tcrOption.setValue(tcr);
            return true;
        }
    }

    @Override
    public List<AnnotationGeneratorResult> generate(final AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // The cast relies on the options having come from getOptions or getGeneralOptions; any
        // other Options subclass throws ClassCastException here.
        IgBlastOptions options = (IgBlastOptions)_options;
        // For example, "Rhesus monkey" becomes "rhesus_monkey", while the database label stays
        // "Macaca_mulatta".
        String speciesName = options.speciesOption.getValue().getLabel().toLowerCase().replace(' ', '_');
        String speciesDatabaseLabel = options.speciesOption.getValue().getName();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // One subtask per sequence, so progress advances by an equal share as each sequence
        // starts.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, sequences.size());
        boolean isTcr = options.tcrOption.getValue();
        String prefix = options.prefixOption.getValue();

        List<AnnotationGeneratorResult> toReturn = new ArrayList<AnnotationGeneratorResult>();


        for(SequenceDocument nucleotideSequence : sequences) {
            subProgress.beginSubtask();
            // Cancellation is checked before each sequence, and the exception discards the results
            // already collected.
            if(subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A fresh flag per sequence; runIgBlast can set it, and it is read after the call to
            // decide whether the annotations need remapping.
            AtomicBoolean reverseStrand = new AtomicBoolean();
            try {
                List<SequenceAnnotation> annotations = NextgenBiologicsDatabaseCreatorStep2.runIgBlast(true, "", "", nucleotideSequence.getCharSequence(), isTcr, speciesName, speciesDatabaseLabel, false, reverseStrand, options.fr4Option.getValue());
                SequenceAnnotationGenerator.AnnotationGeneratorResult generatorResult = new SequenceAnnotationGenerator.AnnotationGeneratorResult();
                for (SequenceAnnotation annotation : annotations) {
                    // Working on a copy keeps the annotations returned by runIgBlast unchanged
                    // while the type is renamed and the copy possibly reversed.
                    SequenceAnnotation clonedAnnotation = new SequenceAnnotation(annotation);
                    clonedAnnotation.setType(prefix + clonedAnnotation.getType());
                    if(reverseStrand.get()) {
                        // reverse returns a new annotation mapped against this sequence's full
                        // length, and it replaces the clone before being added.
                        clonedAnnotation = clonedAnnotation.reverse(nucleotideSequence.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE);
                    }
                    generatorResult.addAnnotationToAdd(clonedAnnotation);
                }
                // Exactly one result is added per input sequence, even when IgBLAST returned no
                // annotations, so results stay aligned with the sequence order.
                toReturn.add(generatorResult);
            } catch (IOException e) {
                // A failure on any one sequence aborts the whole run rather than skipping that
                // sequence.
                throw new DocumentOperationException(e);
            }
        }

        return toReturn;
    }
}
