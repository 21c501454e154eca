/*
 * Adds annotations to protein or nucleotide sequences by matching them against a folder of
 * already-annotated sequences, with one instance per alphabet made by the two factory methods. The
 * host calls getOptions or getGeneralOptions to build options for that alphabet, then calls
 * generate with them. generate first may queue a one-time notice, then loads the selected
 * sequences and passes each one to a single DatabaseAnnotator with shared progress tracking. After
 * every sequence is done, it lets the options show any warning and store their settings.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.H;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.O;
import com.nordedex.utilities.w;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotates sequences based on BLAST-like searching against a folder of annotated sequences.
 */
class FeatureFinder extends SequenceAnnotationGenerator {
    public static final String annotateFromDatabaseLabel = "Annotate from Database";
    /**
     * Fixed per instance; it picks the options built, which sequences are pulled from the selected
     * documents, and the unique-id suffix.
     */
    private final SequenceDocument.Alphabet alphabet;
    private final DocumentSelectionSignature selectionSignature;

    /**
     * Private so that instances come only from createProteinFinder and createNucleotideFinder,
     * which pair a matching alphabet and selection signature.
     */
    private FeatureFinder(SequenceDocument.Alphabet alphabet, DocumentSelectionSignature selectionSignature) {
        this.alphabet = alphabet;
        this.selectionSignature = selectionSignature;
    }

    public GeneiousActionOptions getActionOptions() {
        // Kept out of the popup menu; the main-menu position value orders the entry among others
        // in the same menu.
        return new GeneiousActionOptions("Annotate from Database...", "Annotate sequence with specified annotations based on similarity").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.021).setInPopupMenu(false).setProOnly(true);
    }

    @Override
    public String getUniqueId() {
        // The protein and nucleotide instances share a class, so the alphabet name is appended to
        // keep their ids distinct, for example a base id followed by "_PROTEIN".
        return super.getUniqueId() + "_" + alphabet.name();
    }

    @Override
    public List<String> getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(Options _options) {
        FeatureFinderOptions options = (FeatureFinderOptions) _options;
        if(options.getSimilarity() == 100) {
            // Only exact matches are found, so no similarity qualifiers are shown
            return Collections.emptyList();
        }
        // Each enabled search mode adds its own qualifier, so both, one or none may be shown; with
        // neither enabled the list is empty.
        List<String> qualifiersToShow = new ArrayList<>();
        if(options.isNucleotideSearchEnabled()) {
            qualifiersToShow.add("Transferred Similarity");
        }
        if(options.isProteinSearchEnabled()) {
            qualifiersToShow.add("Transferred Translation Similarity");
        }
        return qualifiersToShow;
    }

    public String getHelp() {
        // The last section reuses the overlap help text from FeatureFinderOptions, so both places
        // show the same wording.
        return
                "Annotates sequences with similar annotations from the specified <b>Source</b> folder " +
                        "using a BLAST-like algorithm to search for annotations that match your sequence, by aligning it against the full length of each annotation.<br>" +
                        "<br>" +
                        "Use the <b>Apply</b> button to add found annotations to the sequence.  Selected annotations will be applied, or all annotations will be applied if none are selected.<br>" +
                        "<br>" +
                        "<b>Source</b>: Select any folder in your local or shared database to use as the reference database. By default, both protein and nucleotide sequences will be used as reference annotations, including those in subfolders.  " +
                        "When annotating a nucleotide sequence against protein sequences in your database, the nucleotide will be translated and searched in all six frames. " +
                        "You can adjust what is included as source in the <b>Advanced options.</b><br>" +
                        "<br>" +
                        "The default annotation folder is <b>Reference Features</b>, which contains the read-only <b>Geneious Plasmid Features</b> database of standard features. " +
                        "To add additional features, create an additional subfolder and add your own annotated sequences to it, or select an alternative folder to use as source. " +
                        "The <b>Reference Features</b> folder can be hidden via <b>Tools -> Preferences -> Appearance and Behaviour</b>.<br>" +
                        "<br>" +
                        "<b>Similarity Slider</b>: Sets the minimum percentage of sites covered by an annotation that must be identical in order to transfer the annotation." +
                        "<br><br>" +
                        "Insertions and deletions count as mismatched sites. Ambiguous matches are counted as partial mismatches. " +
                        "For example, for nucleotides, N versus A is 0.75 of a mismatch. Similarity is calculated along the full length of the annotation. " +
                        "For example, if your sequence is only half the length of the annotation, it can have a maximum similarity of 50%<br>" +
                        "<br>" +
                        "<b>Find Best Match</b>: " + FeatureFinderOptions.OVERLAP_HELP;
    }

   public String getNameInSequenceViewer() {
        return "Annotate from...";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{selectionSignature};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] seqs, SelectionRange selectionInterval) throws DocumentOperationException {
        // The selected documents and range are not used; each call returns new options for this
        // instance's alphabet.
        return new FeatureFinderOptions(alphabet);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new FeatureFinderOptions(alphabet);
    }

    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionInterval, ProgressListener progressListener, Options _options) throws DocumentOperationException {
        // Runs before any work, and its dialog is queued, so annotation proceeds without waiting
        // for the user.
        showNewDatabaseNotice();
        FeatureFinderOptions options = (FeatureFinderOptions) _options;

        // The first subtask, loading sequences, takes 20% of the progress bar and the second,
        // annotating, takes 80%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.2, 0.8);
        compositeProgressListener.beginSubtask(); // Loading sequences
        DatabaseAnnotator annotator = new DatabaseAnnotator(options);
        List<AnnotationGeneratorResult> results = new ArrayList<>();

        // Only sequences of this instance's alphabet are returned, so the results list matches
        // this list, not the input document count.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, compositeProgressListener);
        compositeProgressListener.beginSubtask(); // Annotating
        // The annotating share is split evenly per sequence; with 4 sequences each gets a quarter
        // of the 80%, so 20% of the whole bar.
        CompositeProgressListener subProgress = new CompositeProgressListener(compositeProgressListener, sequences.size());
        for(SequenceDocument sq : sequences) {
            subProgress.beginSubtask();
            // One annotator is reused for all sequences, and results stay in the same order as the
            // sequences.
            results.add(annotator.annotate(sq, subProgress));
        }
        // Called once after the loop, so any warning and the stored settings cover the whole run,
        // not each sequence.
        options.showWarningIfNeeded();
        options.recordSettings();
        return results;
    }

    private void showNewDatabaseNotice() {
        Preferences preferences = Preferences.userNodeForPackage(FeatureFinder.class);
        String key = "notifiedAboutNewDatabase4";
        // The flag lives in the user preferences node for this package, so it persists across
        // sessions.
        if(preferences.getBoolean(key, false)) {
            return;
        }
        // Set before the version check, so the notice is considered once only, even when that
        // check then skips it.
        preferences.putBoolean(key, true);
        String lastInstalledVersion = w.j();
        // The message appears only when a non-null value compares at or below "2020.1.0"; a null
        // value or a later one returns silently.
        if(lastInstalledVersion == null || O.compare(lastInstalledVersion, "2020.1.0") > 0) {
            return;
        }
        String message =
                "<b>The source database has been reset to <i>" + "Reference Features" + "</i>.</b>" +
                "<br><br>" +
                "The bundled source database for '" + getActionOptions().getName() + "' has been significantly improved in " +
                        H.d() + " 2020.1.0 and moved to a new folder called <i>" + "Geneious Plasmid Features" + "</i> inside " +
                        "<i>" + "Reference Features" + "</i>. " +
                "<a href=\""+ "https://support.example/hc/en-us/articles/229767227-Annotating-your-sequence-from-a-custom-annotation-database" +"\">" +
                        "Information on setting up your own database</a>.";
        // Queued with invokeLater so the modal dialog opens on the UI thread later instead of
        // blocking generate.
        ThreadUtilities.invokeLater(() -> Dialogs.showMessageDialog(message, "New Reference Database"));
    }

    static FeatureFinder createProteinFinder() {
        // Accepts from one to Integer.MAX_VALUE protein sequence documents.
        return new FeatureFinder(SequenceDocument.Alphabet.PROTEIN, DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false));
    }

    static FeatureFinder createNucleotideFinder() {
        // Accepts from one to Integer.MAX_VALUE nucleotide sequence documents.
        return new FeatureFinder(SequenceDocument.Alphabet.NUCLEOTIDE, DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false));
    }
}
