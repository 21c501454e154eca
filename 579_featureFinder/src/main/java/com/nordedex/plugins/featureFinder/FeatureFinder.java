/*
 * Defines an annotation generator that annotates sequences from a source database, with each
 * instance bound to one alphabet. The two static factories are the only way to get an instance,
 * and they give one for protein and one for nucleotide. The alphabet sets the unique id, the
 * options objects, the selection signature and which sequences are pulled from the selected
 * documents. generate shows a one-time notice, builds one annotator from the options, runs it on
 * each extracted sequence in turn and collects one result per sequence. It then calls two methods
 * on the options once the loop has finished.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.common.F;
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
 * Plugin via which features in the database are used to annotate !
 */

class FeatureFinder extends SequenceAnnotationGenerator {

    /**
     * The action name is built from this text plus an ellipsis, and the one-time notice reads it
     * back through getActionOptions().getName().
     */
    public static final String ANNOTATE_FROM_DATABASE = "Annotate from Database";
    /**
     * The alphabet is fixed at construction and used in getUniqueId, in both options factories and
     * as the filter in generate, so one instance never mixes protein and nucleotide work.
     */
    private final SequenceDocument.Alphabet alphabet;
    private final DocumentSelectionSignature selectionSignature;

    /**
     * The constructor is private, so proteinFinder and nucleotideFinder are the only ways to
     * create an instance and each always pairs a matching alphabet and signature.
     */
    private FeatureFinder(SequenceDocument.Alphabet alphabet, DocumentSelectionSignature selectionSignature) {
        this.alphabet = alphabet;
        this.selectionSignature = selectionSignature;
    }

    public GeneiousActionOptions getActionOptions() {
        // The action sits in the main Annotate and Predict menu at position 0.021, is kept out of
        // the popup menu and is marked licensed only.
        return new GeneiousActionOptions(ANNOTATE_FROM_DATABASE + "...", "Annotate sequence with specified annotations based on similarity").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.021).setInPopupMenu(false).setLicensedOnly(true);
    }

    @Override
    public String getUniqueId() {
        // The alphabet name is appended so the two instances get different ids; for example, the
        // protein instance ends in "_PROTEIN".
        return super.getUniqueId() + "_" + alphabet.name();
    }

    @Override
    public List<String> getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(Options options) {
        FeatureFinderOptions o = (FeatureFinderOptions)options;
        // When b() returns exactly 100, the method returns the shared immutable empty list, so
        // callers must not add to it.
        if(o.b() == 100) {
            return Collections.emptyList();
        }
        // Either, both or neither qualifier may be listed, in this fixed order, depending on k()
        // and l().
        List<String> toShow = new ArrayList<String>();
        if(o.k()) {
            toShow.add("Transferred Similarity");
        }
        if(o.l()) {
            toShow.add("Transferred Translation Similarity");
        }
        return toShow;
    }

    @Override
    public String getHelp() {
        // The help text ends with the text held in FeatureFinderOptions.h.
        return "Annotates sequences with similar annotations from the specified <b>Source</b> folder using a BLAST-like algorithm to search for annotations that match your sequence, by aligning it against the full length of each annotation." +
               "<br><br>Use the <b>Apply</b> button to add found annotations to the sequence.  Selected annotations will be applied, or all annotations will be applied if none are selected." +
               "<br><br><b>Source</b>: Select any folder in your local or shared database to use as the reference database. By default, both protein and nucleotide sequences will be used as reference annotations, including those in subfolders.  When annotating a nucleotide sequence against protein sequences in your database, the nucleotide will be translated and searched in all six frames. You can adjust what is included as source in the <b>Advanced options.</b>" +
               "<br><br>The default annotation folder is <b>Reference Features</b>, which contains the read-only <b>Geneious Plasmid Features</b> database of standard features. To add additional features, create an additional subfolder and add your own annotated sequences to it, or select an alternative folder to use as source. The <b>Reference Features</b> folder can be hidden via <b>Tools -> Preferences -> Appearance and Behaviour</b>." +
               "<br><br><b>Similarity Slider</b>: Sets the minimum percentage of sites covered by an annotation that must be identical in order to transfer the annotation." +
               "<br><br>Insertions and deletions count as mismatched sites. Ambiguous matches are counted as partial mismatches. For example, for nucleotides, N versus A is 0.75 of a mismatch. Similarity is calculated along the full length of the annotation. For example, if your sequence is only half the length of the annotation, it can have a maximum similarity of 50%" +
               "<br><br><b>Find Best Match</b>: " + FeatureFinderOptions.h;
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
        // Each call returns a new options object for this alphabet, so no option state is shared
        // between calls here.
        return new FeatureFinderOptions(alphabet);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new FeatureFinderOptions(alphabet);
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        notifyAboutNewDatabase();
        FeatureFinderOptions o = (FeatureFinderOptions) options;
        // The outer progress is split into two subtasks weighted 0.2 and 0.8, so loading takes the
        // first 20% and searching the last 80%.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.2, 0.8);
        progress.beginSubtask(); // Loading DB
        // The annotator is built once, inside the loading subtask, and reused for every sequence.
        a annotator = new a(o);

        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>();
        // Sequence extraction reports progress under the loading subtask, so it shares the first
        // 20%.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, progress);
        progress.beginSubtask(); // Searching
        // The search share is split evenly by sequence count; with 4 sequences, each one covers a
        // quarter of the 80%.
        progress = new CompositeProgressListener(progress, sequences.size());
        for (SequenceDocument sequence : sequences) {
            progress.beginSubtask();
            // Results are added in the same order as the sequences, one result per sequence.
            results.add(annotator.a(sequence, progress));
        }
        // These two calls are made only after every sequence has been annotated, and they are
        // skipped if annotation throws.
        o.i();
        o.n();
        return results;
    }

    private void notifyAboutNewDatabase() {
        // The flag is stored in the user preferences node for this class's package, so it persists
        // across sessions.
        Preferences prefs = Preferences.userNodeForPackage(FeatureFinder.class);
        String prefName = "notifiedAboutNewDatabase4";
        if (prefs.getBoolean(prefName, false)) {
            return;
        }
        // The flag is set before the version check, so the check runs at most once, even when no
        // dialog is shown.
        prefs.putBoolean(prefName, true);
        String previousVersionUsedWithoutUpgradeString = w.o();
        // The notice is shown only when w.o() returns a non-null string that compares at or below
        // the version named in the message.
        if (previousVersionUsedWithoutUpgradeString != null && O.compare(previousVersionUsedWithoutUpgradeString, "2020.1.0") <= 0) {
            // notify
            ThreadUtilities.invokeLater(() ->
                    Dialogs.showMessageDialog("" +
                    "<b>The source database has been reset to <i>Reference Features</i>.</b><br><br>" +
                    "The bundled source database for '" + getActionOptions().getName() + "' " + "has been significantly improved in " + F.d() + " 2020.1.0 and moved to a new folder called <i>Geneious Plasmid Features</i> " + "inside <i>Reference Features</i>. " +
                    "<a href=\"https://docs.example/custom-annotation-database\">Information on setting up your own database</a>.", "New Reference Database"));
        }
    }

    static FeatureFinder proteinFinder() {
        // The signature accepts one up to Integer.MAX_VALUE protein sequences.
        return new FeatureFinder(SequenceDocument.Alphabet.PROTEIN, DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false));
    }

    static FeatureFinder nucleotideFinder() {
        // This is the nucleotide counterpart, with the same range of one up to Integer.MAX_VALUE
        // sequences.
        return new FeatureFinder(SequenceDocument.Alphabet.NUCLEOTIDE, DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false));
    }
}
