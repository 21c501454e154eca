/*
 * Annotates sequences by copying similar annotations from a source database, with one generator
 * per alphabet (nucleotide or protein). Instances come only from the two static factories, which
 * pair the alphabet with alphabet-specific help text and a selection signature for sequences of
 * that alphabet. The alphabet then sets the unique id, the options built, part of the help and
 * which sequences are taken from the selected documents. generate runs one shared
 * FeatureFinderRunner over each extracted sequence in turn, collects one result per sequence and
 * finally asks the options to report ignored features.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FeatureFinder extends SequenceAnnotationGenerator {
    /**
     * Alphabet used as the unique-id suffix, passed to every FeatureFinderOptions built here and
     * used to filter the sequences taken from the selected documents.
     */
    private final SequenceDocument.Alphabet alphabet;
    /**
     * HTML fragment spliced into getHelp between the general description and the slider section.
     */
    private final String alphabetHelp;
    private final DocumentSelectionSignature selectionSignature;

    /**
     * Private, so only createProteinFinder and createNucleotideFinder can build instances.
     */
    private FeatureFinder(SequenceDocument.Alphabet alphabet, String alphabetSpecificHelp,
                          DocumentSelectionSignature selectionSignature) {
        this.alphabet = alphabet;
        this.alphabetHelp = alphabetSpecificHelp;
        this.selectionSignature = selectionSignature;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Annotate from Database...", "Annotate sequence with specified annotations based on similarity").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.02).
                setInPopupMenu(false).
                setProOnly(true);
    }

    @Override
    public String getUniqueId() {
        // Appends the alphabet's enum name so the nucleotide and protein generators get distinct
        // ids, for example a suffix of "_PROTEIN".
        return super.getUniqueId() + "_" + alphabet.name();
    }

    @Override
    public List<String> getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(Options options) {
        // Assumes the options came from getOptions or getGeneralOptions, which always build
        // FeatureFinderOptions; any other type throws ClassCastException.
        FeatureFinderOptions findOptions = (FeatureFinderOptions) options;
        // At a threshold of exactly 100 no qualifiers are shown, whatever searches are enabled.
        if(findOptions.getSimilarityThreshold() == 100) {
            return Collections.emptyList();
        }
        // Otherwise there is one qualifier per enabled search, nucleotide first: both enabled
        // gives two names, neither gives an empty list.
        List<String> list = new ArrayList<String>();
        if(findOptions.isNucleotideSearchEnabled()) {
            list.add("Transferred Similarity");
        }
        if(findOptions.isProteinSearchEnabled()) {
            list.add("Transferred Translation Similarity");
        }
        return list;
    }

    public String getHelp() {
        // Help is HTML; the slider and index-length descriptions have their breaks replaced by
        // spaces so each reads as one paragraph, and the index-length text varies with the
        // alphabet.
        return "Annotates sequences with similar annotations from your database." +
                "<br><br>This uses a BLAST-like algorithm to search for annotations in the specified \"Source\"" +
                "  folder that match your sequence by aligning it against the full length of each annotation." +
                " Annotations which match with the given similarity are copied to your sequence.<br><br>" + alphabetHelp +
                "<br><br>" +
                "Similarity Slider: " + FeatureFinderOptions.SIMILARITY_DESCRIPTION.replace("<br>", " ") +
                "<br><br>" +
                "Index Length: " + FeatureFinderOptions.getWordSizeDescription(alphabet).replace("<br>", " ") +
                "<br><br>" +
                "Translation Search: Nucleotide sequences are also translated in all six frames and aligned against protein sequences in your database." +
                "<br><br>" +
                "Merge matches with same type and region:" +
                " If the multiple annotations in the source database of the same type are similar to the same region on the target sequence then these are merged into a single annotation on the target sequence. Merged annotations have their property values copied from each source and may have a <i>" + "Transferred Similarity" + "</i> property that has a range of values (e.g. 100.0% -&gt; 99.2%). Even if this setting is off, annotations with exactly the same type and properties will still be merged and may have a range of <i>" + "Transferred Similarity" + "</i> values.";
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Annotate from...";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { selectionSignature };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents,
                              SelectionRange selectedAnnotationInterval) throws DocumentOperationException {
        // The selected documents and interval are ignored; the options depend only on the
        // alphabet.
        return new FeatureFinderOptions(alphabet);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new FeatureFinderOptions(alphabet);
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents,
                                                    SelectionRange selectedAnnotationInterval, ProgressListener progressListener,
                                                    Options serializableOptions) throws DocumentOperationException {
        FeatureFinderOptions options = (FeatureFinderOptions)serializableOptions;
        // Progress is split 20% for pulling sequences out of the documents and 80% for searching
        // them.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, new double[]{0.2, 0.8});
        mainProgress.beginSubtask();
        // One runner, built from these options, is reused for every sequence in this call.
        FeatureFinderRunner runner = new FeatureFinderRunner(options);
        List<AnnotationGeneratorResult> ret = new ArrayList<AnnotationGeneratorResult>();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, mainProgress);
        mainProgress.beginSubtask();
        // The searching share is divided equally among the sequences.
        CompositeProgressListener progress = new CompositeProgressListener(mainProgress, sequences.size());
        // Results keep the order of the extracted sequences; with no matching sequences the
        // returned list is empty.
        for(SequenceDocument sequence : sequences) {
            progress.beginSubtask();
            AnnotationGeneratorResult result = runner.findFeatures(sequence, progress, options.shouldMergeMatches());
            ret.add(result);
        }
        // Runs once, after all sequences are processed.
        options.warnIfFeaturesIgnored();

        return ret;
    }

    /**
     * Protein generator, with help naming the Blosum62 score matrix and a signature for one or
     * more protein sequences.
     */
    static FeatureFinder createProteinFinder() {
        return new FeatureFinder(SequenceDocument.Alphabet.PROTEIN, "The score matrix used is Blosum62.",
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false));
    }

    static FeatureFinder createNucleotideFinder() {
        // Nucleotide generator, with help on the default source folder and the recombination sites
        // it also annotates.
        return new FeatureFinder(SequenceDocument.Alphabet.NUCLEOTIDE, "The default annotation folder is " +
                "\"PlasMapper Features\" which contains features from the database used by " +
                "<a href=\"http://www.ncbi.nlm.nih.gov/pmc/articles/PMC441548/?tool=pubmed/\">PlasMapper</a>." +
                "<br><br>By default this also annotates Gateway recombination sites. This can be turned off in the Advanced options.",
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false));
    }


}
