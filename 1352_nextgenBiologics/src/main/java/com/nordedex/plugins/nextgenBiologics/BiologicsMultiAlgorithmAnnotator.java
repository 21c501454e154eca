/*
 * Runs several Ig/TCR annotators over the selected nucleotide sequences in one operation. Each
 * annotator's annotations go into its own track on the matching sequence result. collectAnnotators
 * keeps only the candidates whose options are GenericIgAnnotatorOptions, and MultiAlgorithmOptions
 * nests those options under each one's prefix beside an on/off checkbox, with species and TCR
 * choices above them. generate visits the kept generators in the same order and skips any that are
 * switched off or unavailable for the chosen species and receptor type. It runs the rest through
 * addAnnotations, which strips the prefix from annotation types. The NextgenBiologics annotator
 * may run a second time for a second version number.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BiologicsMultiAlgorithmAnnotator extends SequenceAnnotationGenerator {
    public static final String annotatorName =  "Biologics - Annotation via All Algorithms";

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(annotatorName, "").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents.
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // Built with no documents, so each annotator builds its options without a selection.
        return new MultiAlgorithmOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return new MultiAlgorithmOptions(annotatedDocuments);
    }

    public static class Species extends Options.OptionValue {
        public Species(String name, String label) {
            super(name, label);
        }

        public static final Species human = new Species("human", "Human");
        public static final Species mouse = new Species("mouse", "Mouse");
    }

    private static class MultiAlgorithmOptions extends Options {
        public MultiAlgorithmOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
            // Human is the default species.
            speciesOption = addComboBoxOption("species", "Species", Arrays.asList(Species.human, Species.mouse), Species.human);
            tcrOption = addBooleanOption("tcr", "TCR (instead of Ig)", false);
            // Iterates in the LinkedHashMap order of collectAnnotators. The generators list keeps
            // that order, and each annotator's options are stored under its prefix as child
            // options, with a "_on" checkbox for that prefix, which is the key generate reads them
            // back by.
            for(var e : collectAnnotators(annotatedDocuments).entrySet()) {
                generators.add(e.getKey());

                var options = e.getValue();
                String key = options.getOptionPrefix();
                beginAlignHorizontally();
                addBooleanOption(key + "_on", "", true);
                addChildOptions(key, key, "", options, true);
                addButtonOption(key, "", key).addDependentChildOptions(options, key);

                endAlignHorizontally();
            }
        }

        private final ComboBoxOption<OptionValue> speciesOption;
        private final BooleanOption tcrOption;
        private final List<SequenceAnnotationGenerator> generators = new ArrayList<>();
    }

    /**
     * The prefix is used as an option key, as a track name and as the text stripped from
     * annotation types. generate calls isAvailableFor through ThreadUtilities.invokeNowOrWait.
     */
    public static abstract class GenericIgAnnotatorOptions extends Options {
        abstract String getOptionPrefix();
        abstract boolean isAvailableFor(Species species, boolean tcr, int version);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options generalOptions) throws DocumentOperationException {
        // The cast holds only for options built by this class's getOptions or getGeneralOptions.
        MultiAlgorithmOptions options = (MultiAlgorithmOptions)generalOptions;
        Species species = (Species)options.speciesOption.getValue();
        boolean tcr = options.tcrOption.getValue();
        // Reserves one progress subtask per generator, plus one more.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, options.generators.size() + 1);

        List<AnnotationGeneratorResult> results = new ArrayList<>();
        // Creates one empty result per nucleotide sequence across all documents. addAnnotations
        // writes the j-th result of each generator into results.get(j), so every generator must
        // return results in the same sequence order and count.
        var sequenceList = SequenceUtilities.getNumberOfSequences(Arrays.asList(annotatedDocuments), SequenceDocument.Alphabet.NUCLEOTIDE);
        for (int i = 0; i < sequenceList; i++) {
            results.add(new AnnotationGeneratorResult());
        }

        for(var generator : options.generators) {
            // The general options are fetched only to get the prefix key. The options actually
            // passed to the generator are the nested child options stored under that key.
            String key = ((GenericIgAnnotatorOptions)generator.getGeneralOptions()).getOptionPrefix();
            Options option = (Options)((MultiAlgorithmOptions)options).getChildOptions().get(key);
            boolean on = (Boolean)options.getOption(key + "_on").getValue();
            if (!on) {
                continue;
            }

            GenericIgAnnotatorOptions o = (GenericIgAnnotatorOptions)option;
            String prefix = o.getOptionPrefix();

            // The subtask begins before the availability check, so a generator that is skipped
            // there still uses up a progress slot.
            compositeProgressListener.beginSubtask(prefix);

            int v1 = 2019;
            int v2 = 2022;
            // invokeNowOrWait returns an Object, hence the cast to boolean.
            boolean available = (boolean)ThreadUtilities.invokeNowOrWait(() -> o.isAvailableFor(species, tcr, v1));
            if (!available) {
                continue;
            }

            boolean nextgenbiologics = o instanceof NextgenBiologicsAnnotatorOptions;
            if(nextgenbiologics) {
                // Switches the NextgenBiologics options to non-interactive before they run inside
                // this combined operation.
                NextgenBiologicsAnnotatorOptions nextgenBiologicsOptions = (NextgenBiologicsAnnotatorOptions)o;
                ThreadUtilities.invokeNowOrWait(() -> nextgenBiologicsOptions.setInteractive(false));
            }

            // Names the track after the prefix. For the NextgenBiologics annotator the v1 number
            // is appended, for example prefix plus "2019".
            addAnnotations(annotatedDocuments, selectionRange, compositeProgressListener, results, generator, option, prefix + (nextgenbiologics ? "" + v1 : ""));

            // Runs the same generator and options again under the v2 name, but only when the
            // annotator reports availability for v2.
            if(nextgenbiologics && (boolean)ThreadUtilities.invokeNowOrWait(() -> o.isAvailableFor(species, tcr, v2))) {
                compositeProgressListener.beginSubtask(prefix + v2);
                addAnnotations(annotatedDocuments, selectionRange, compositeProgressListener, results, generator, option, prefix + v2);
            }
        }

        return results;
    }

    /**
     * Runs the generator on all documents with the nested options. For each returned result, it
     * renames the annotation types and collects them into a SequenceTrack named by prefix, then
     * adds that track to the result at the same index. The annotations are changed in place with
     * setType.
     */
    private void addAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, CompositeProgressListener progressListener, List<AnnotationGeneratorResult> results, SequenceAnnotationGenerator generator, Options options, String prefix) throws DocumentOperationException {
        List<AnnotationGeneratorResult> generatorResults = generator.generate(annotatedDocuments, selectionRange, progressListener, options);
        for (int j = 0; j < generatorResults.size(); j++) {
            AnnotationGeneratorResult generatorResult = generatorResults.get(j);
            List<SequenceAnnotation> annotations = new ArrayList<>();
            for (SequenceAnnotation annotation : generatorResult.getAnnotationsToAdd()) {
                String strippedPrefix = prefix + "_";
                String strippedPrefix2 = prefix + "-";
                String type = annotation.getType();
                // Matching ignores case, and both separators are one character long, so cutting at
                // the length of prefix plus "_" works for either. For example, with prefix
                // "P2019", "p2019-CDR3" becomes "CDR3".
                if(type.toLowerCase().startsWith(strippedPrefix.toLowerCase()) || type.toLowerCase().startsWith(strippedPrefix2.toLowerCase())) {
                    type = type.substring(strippedPrefix.length());
                }
                // Normalises any casing of "gene" to the single spelling held in geneKey.
                if(type.equalsIgnoreCase(BiologicsConstants.geneKey)) {
                    type = BiologicsConstants.geneKey;
                }
                // The CDS check matches case exactly and runs after prefix stripping, so
                // "P2019_CDS" is also dropped.
                if(type.equals("CDS")) {
                    continue;
                }
                annotation.setType(type);
                annotations.add(annotation);
            }
            // A result with no annotations left gets no track at all.
            if(!annotations.isEmpty()) {
                SequenceTrack track = new SequenceTrack(prefix);
                track.setAnnotations(annotations);
                AnnotationGeneratorResult r = results.get(j);
                r.addSequenceTrackToAdd(track);
            }
        }
    }

    /**
     * Asks four new annotator instances for options, using the given documents and no selection
     * range, and keeps only those whose options are GenericIgAnnotatorOptions. Insertion order
     * fixes both the layout order of the options and the run order.
     */
    private static Map<SequenceAnnotationGenerator, GenericIgAnnotatorOptions> collectAnnotators(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        Map<SequenceAnnotationGenerator, GenericIgAnnotatorOptions> map = new LinkedHashMap<>();
        List<SequenceAnnotationGenerator> generators = Arrays.asList(new NextgenBiologicsGeneiousAnnotator(), new IgBlastAnnotator(), new MixcrAnnotator(), new ImgtVQuestAnnotator());
        for (SequenceAnnotationGenerator generator : generators) {
            Options options = generator.getOptions(annotatedDocuments, null);
            if (options instanceof GenericIgAnnotatorOptions) {
                map.put(generator, (GenericIgAnnotatorOptions)options);
            }
        }
        return map;
    }
}
