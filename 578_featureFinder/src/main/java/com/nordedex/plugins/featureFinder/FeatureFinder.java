/*
 * Provides the annotate-from-database operation as a sequence annotation generator, built in a
 * nucleotide and a protein variant by the two static factories, which differ only in alphabet,
 * help text and selection signature. The host reads the action, help and option methods, then
 * calls generate with a FeatureFinderOptions built for the same alphabet. generate pulls the
 * matching sequences out of the selected documents and passes each to one shared Annotator,
 * returning one result per sequence in input order. The alphabet is also appended to the unique
 * id, so the two variants stay apart.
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

    private final DocumentSelectionSignature selectionSignature;
    private final SequenceDocument.Alphabet alphabet;
    private final String helpText;

    /**
     * Private, so instances come only from the factories below, each fixing its alphabet, help
     * text and selection signature for its whole life.
     */
    private FeatureFinder(SequenceDocument.Alphabet alphabet, String helpText, DocumentSelectionSignature signature) {
        this.alphabet = alphabet;
        this.helpText = helpText;
        this.selectionSignature = signature;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Annotate from Database...", "Annotate sequence with specified annotations based on similarity")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.02)
                .setInPopupMenu(false)
                .setProOnly(true);
    }

    @Override
    public String getUniqueId() {
        // Both variants share this class, so appending the enum name keeps their ids distinct,
        // e.g. the base id plus "_PROTEIN" for the protein finder.
        return super.getUniqueId() + "_" + alphabet.name();
    }

    @Override
    public List<String> getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(Options options) {
        // The cast relies on the options having been created by getOptions or getGeneralOptions of
        // this class.
        FeatureFinderOptions options1 = (FeatureFinderOptions)options;
        // Only at the slider's maximum of 100 is the list empty; any lower setting shows the
        // "Transferred Similarity" qualifier after each real-time annotation name.
        if (options1.getSimilarity() == 100) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList("Transferred Similarity");
        }
    }

    @Override
    public String getHelp() {
        // Inside each option explanation the <br> tokens become spaces, so the text flows as one
        // paragraph, while the <br><br> separators between sections are kept. The same wording is
        // held in SIMILARITY_DESCRIPTION and WORD_SIZE_DESCRIPTION in FeatureFinderOptions, so an
        // edit must be made in both places.
        return "Annotates sequences with similar annotations from your database." +
                "<br><br>This uses a BLAST-like algorithm to search for annotations in the specified \"Source\"  folder that match your sequence by aligning it against the full length of each annotation. Annotations which match with the given similarity are copied to your sequence." +
                "<br><br>" + helpText + "<br><br>" +
                ("Similarity Slider: Sets the minimum percentage of sites covered by an annotation that must be identical in order to transfer the annotation.<br>" +
                "Insertions and deletions count as mismatched sites. Ambiguous matches are counted as partial mismatches. For example, for<br>" +
                "nucleotides, N versus A is 0.75 of a mismatch. Similarity is calculated along the full length of the annotation. For example,<br>" +
                "if your sequence is only half the length of the annotation, it can have a maximum similarity of 50%").replace("<br>", " ") + "<br><br>" +
                ("Index Sequence Length: Specifies the size of words (number of consecutive bases) in each sequence to put into an index for quickly finding all other sequences containing the same word.<br>" +
                "A higher index sequence length is faster but uses more memory and is less sensitive. An annotation must have a sub-sequence of at least the index sequence length<br>" +
                "which matches perfectly with the target sequence in order to produce a result.").replace("<br>", " ") +
                "<br><br>";
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Annotate from...";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] { selectionSignature };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // A fresh options object is built on every call; its ranges and defaults depend on this
        // variant's alphabet.
        return new FeatureFinderOptions(alphabet);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new FeatureFinderOptions(alphabet);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        FeatureFinderOptions options1 = (FeatureFinderOptions)options;

        // Progress is split in two subtasks: the first 20% for extracting sequences, the remaining
        // 80% for annotating them.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, .2, .8);
        progress.beginSubtask();
        // One Annotator serves every sequence in the run, so whatever it builds from the options
        // is reused across sequences.
        Annotator annotator = new Annotator(options1);
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, progress);
        progress.beginSubtask();
        // The 80% share is divided evenly among the sequences, e.g. with 4 sequences each gets 0.2
        // of the overall progress.
        CompositeProgressListener composite = new CompositeProgressListener(progress, sequences.size());
        for (SequenceDocument sequence : sequences) {
            composite.beginSubtask();
            // Results are appended in the same order as the extracted sequences, one per sequence.
            results.add(annotator.annotate(sequence, composite));
        }
        return results;
    }

    static FeatureFinder proteinFinder() {
        // The signature accepts one or more protein sequences, with no practical upper bound.
        return new FeatureFinder(SequenceDocument.Alphabet.PROTEIN, "The score matrix used is Blosum62.", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false));
    }

    static FeatureFinder nucleotideFinder() {
        // The help names the default source folder that FeatureFinderOptions looks up for
        // nucleotides, and notes that recombination-site search is on by default, matching the
        // gateway option's default there.
        return new FeatureFinder(SequenceDocument.Alphabet.NUCLEOTIDE,
                "The default annotation folder is \"PlasMapper Features\" which contains features from the database used by " +
                        "<a href=\"http://www.ncbi.nlm.nih.gov/pmc/articles/PMC441548/?tool=pubmed/\">PlasMapper</a>." +
                        "<br><br>By default this also annotates Gateway recombination sites. " +
                        "This can be turned off in the Advanced options.",
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false));
    }
}
