/*
 * Runs sequence annotation generators from the sequence viewer and turns their output into edits.
 * getGeneratorActions groups the generators by action name into GeneratorAction objects. Each
 * action enables itself when some generator's selection signature accepts the viewer's documents,
 * and when performed it picks one generator and calls run2. run2 checks editability and filters,
 * collects the input documents, turns the selected regions into a chain of SelectionRange objects,
 * and hands these to runGenerator. runGenerator obtains the options and starts a background
 * thread, and results come back through a ResultsCallback as either annotation results or a whole
 * new sequence list document. The static optionOverrides map is shared by every instance and, once
 * set, replaces the options dialog.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.ErrorHandler;
import com.nordedex.geneious.common.operations.Operations;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEdit2;
import com.nordedex.plugins.sequenceviewer.editing.DocumentEdit;
import com.nordedex.plugins.sequenceviewer.editing.EditTarget;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.EdtUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.log4j.Logger;

import unnamed.AppLogger;
import unnamed.LoggerFactory;

/**
 * Provides actions for the SequenceAnnotationGenerator plugins.
 * <p/>
 * When the action is performed we gather the document(s) to run on, run the generator and store the
 * results.
 */
public class AnnotationGeneratorRunner {
    private static final Logger LOG = LoggerFactory.getLogger();
    /**
     * run2 passes isRenamingBlock as true to editor.canApply for every generator except the one
     * with this id.
     */
    public static final String RESTRICTION_SITE_GENERATOR_ID = "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator";

    /**
     * Null by default. When non-null, runGenerator writes each entry into the options instead of
     * showing the dialog, and any key the options reject stops the run with an
     * IllegalStateException. The LinkedHashMap applies the values in the order they were first
     * set.
     */
    static Map<String, String> optionOverrides = null;

    /**
     * Creates the map on first use; setting the same key again replaces its value but keeps its
     * original position.
     */
    static void setOptionOverride(String key, String value) {
        if(optionOverrides == null) {
            optionOverrides = new LinkedHashMap<String, String>();
        }
        optionOverrides.put(key, value);
    }

    /**
     * Everything up to the thread start runs on the calling thread. A null range means no regions
     * were selected. The method returns without starting any work if computing the options fails
     * or the options dialog is cancelled.
     */
    private static void runGenerator(
            final SequenceViewer2 viewer,
            final SequenceAnnotationGenerator generator,
            final AnnotatedPluginDocument[] documents,
            final SequenceAnnotationGenerator.SelectionRange range,
            final ResultsCallback callback) {
        EdtUtilities.ensureStarted();

        Operations.begin("Operation_" + generator.getUniqueId());

        Options optionsTmp;
        // Computed once and reused for three things: choosing how to get the options, sizing the
        // progress listener, and passing to GeneratorRunnable.
        final boolean matches = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents));

        try {
            // A DocumentOperationException thrown while computing the options is reported, and the
            // run then ends without starting a thread.
            optionsTmp = new Operations.Operation<Options>() {
                @Override
                public Options doCompute() throws DocumentOperationException {
                    // if the documents as a whole don't match the signature, get the options
                    // from a single document that does.

                    if (matches) {
                        return generator.getOptions(documents, range);
                    }

                    // A one-element array that is refilled with each candidate document in turn.
                    // For a single document, options are requested with a null range.
                    AnnotatedPluginDocument[] optionDocs = new AnnotatedPluginDocument[]{null};

                    // The first document the signature accepts on its own supplies the options.
                    // For example, with inputs [A, B, C] where only B matches, the options come
                    // from B alone.
                    for (int i = 0; i < documents.length; i++) {
                        optionDocs[0] = documents[i];
                        if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(optionDocs))) {
                            return generator.getOptions(optionDocs, null);
                        }
                    }

                    // no success, keep trying the document for the current selection
                    while (true) {
                        // This loop ends only by returning options for the target document or by
                        // throwing when the viewer has no sequence list document.
                        if (viewer.getSequenceListDocument() == null) {
                            throw new IllegalStateException("Didn't find any documents matching selection signature for "
                                    + generator.getNameInSequenceViewer());
                        }

                        optionDocs[0] = getTargetDocument(viewer);
                        if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(optionDocs))) {
                            return generator.getOptions(optionDocs, null);
                        }
                    }
                }
            }.execute();
        } catch (DocumentOperationException e0) {
            ErrorHandler.report(e0, true);
            return;
        }

        // Override path: no dialog is shown. If setStringValue returns false for a key, the full
        // options state is logged before the exception names that key.
        if(optionOverrides != null) {
            for (Map.Entry<String, String> entry : optionOverrides.entrySet()) {
                if(!optionsTmp.setStringValue(entry.getKey(), entry.getValue())) {
                    AppLogger.debug("options:\n" + optionsTmp.getDescriptionAndState());
                    throw new IllegalStateException("key " + entry.getKey() + " isn't valid");
                }
            }
        }
        else {
            // showOptionsDialog returns false when the user cancels. The dialog is shown over the
            // viewer's owner window.
            final boolean cancel = !PublicApiComponentsAccessor.showOptionsDialog(optionsTmp, generator.getActionOptions().getName(), generator, Arrays.asList(documents), range, null, true, viewer.ownerWindow);
            if(cancel) {
                return;
            }
        }

        LOG.info("annotationGeneratorRunUniqueId=" + generator.getUniqueId());

        final Options finalOptions = optionsTmp;

        // run the generator.
        final String name = generator.getActionOptions().getName();
        // The frame is added to the viewer's progress panel here, and GeneratorRunnable removes it
        // on the event thread when the work ends.
        final ProgressFrame frame = new ProgressFrame(name, "Performing " + name);
        viewer.progressPanel.tasks.frames.add(frame);
        // The listener has one subtask when the whole array matched and one per document
        // otherwise. For example, four documents that only match one at a time give four subtasks.
        final CompositeProgressListener listener = new CompositeProgressListener(frame, matches ? 1 : documents.length);
        // The matches flag fills the constructor parameter that GeneratorRunnable stores as
        // nucleotide.
        Runnable runnable = new GeneratorRunnable(viewer, generator, frame, finalOptions, callback, matches,
                documents, range, listener);

        // The work runs on its own thread, so this method returns at once and the callback
        // receives the results later.
        Thread thread = new Thread(runnable, ".Run annotation generator '" + name + "'");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * cancelAll calls cancel on each frame held in this list.
     */
    List<ProgressFrame> progressFrames = new ArrayList<>();

    public void cancelAll() {
        for (ProgressFrame fame : progressFrames) {
            fame.cancel();
        }
    }

    /**
     * Builds a new DefaultSequenceListDocument with the generator's results applied, then passes
     * it to callback.onDocument on the event thread unless the frame was cancelled first. It uses
     * one of two strategies: a per-sequence transform, or a single generate call on the whole
     * list. Cancellation and generator failures surface as exceptions, and in that case the
     * callback is not called.
     */
    static void runAndCollect(
            final SequenceViewer2 viewer,
            final boolean nucleotide,
            final DefaultSequenceListDocument document,
            final SequenceAnnotationGenerator generator,
            final ProgressFrame frame,
            final Options options, final ResultsCallback callback) throws DocumentOperationException {

        final DefaultSequenceListDocument resultDocument;
        SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGenerator;

        // A null return means the generator offers no per-sequence generator for these options.
        singleSequenceGenerator = generator.getSingleSequenceGenerator(options);

        // when the generator doesn't accept the whole list, run it on each sequence separately.
        if (singleSequenceGenerator == null
                && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(),
                Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(document)))) {
            // Fallback used only when the generator has no single-sequence generator and its
            // signature rejects the whole list as one document. In that case each sequence is
            // wrapped and passed to generate on its own.
            singleSequenceGenerator = new SequenceAnnotationGenerator.SingleSequenceResultGenerator() {
                @Override
                public SequenceAnnotationGenerator.AnnotationGeneratorResult generate(PluginDocument sequence, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener listener) throws DocumentOperationException {
                    AnnotatedPluginDocument sequence2 = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> result = generator.generate(new AnnotatedPluginDocument[]{sequence2}, null, listener, options);
                    // Exactly one result is expected for a one-document input. Any other count
                    // throws and names the generator's id.
                    if (result.size() != 1) {
                        throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected 1 but got " + result.size());
                    }
                    return result.get(0);
                }
            };
        }

        // Shared by every transformer call. Calls made from the transformer lock the summary
        // first, while the whole-list branch adds to it without locking.
        final ResultSummary summary = new ResultSummary();

        if (singleSequenceGenerator != null) {
            // one result per sequence; output an SLD

            final SequenceAnnotationGenerator.SingleSequenceResultGenerator sequenceGenerator = singleSequenceGenerator;

            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    // Each sequence is generated with no selection range and no progress of its
                    // own. Overall progress comes from the frame passed to
                    // createNewDocumentByTransformingSequences.
                    SequenceAnnotationGenerator.AnnotationGeneratorResult results = sequenceGenerator.generate(sequence, null, ProgressListener.EMPTY);

                    // handle tracks
                    if (!results.getSequenceTracksToAdd().isEmpty()) {
                        // Tracks are attached to the input sequence before applyResult builds the
                        // new one from it.
                        AnnotationEdit2.addTracksTo(sequence, results.getSequenceTracksToAdd());
                    }
                    synchronized (summary) {
                        summary.addResult(results);
                    }
                    return applyResult(sequence, results);
                }
            };
            // The sequence each transformer call returns becomes that sequence's entry in the new
            // document, and the nucleotide flag picks the alphabet.
            resultDocument = document.createNewDocumentByTransformingSequences((nucleotide ?
                    SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN), transformer, frame);
        } else {
            // one result for the document
            AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(document)};

            // The subtask weights are 10, 10 and 1 out of 21. generate reports into the first
            // subtask (about 48% of the frame), applying the results into the second (about 48%),
            // and building the document into the last (about 5%).
            CompositeProgressListener listener = new CompositeProgressListener(frame, new double[]{10, 10, 1});

            // The whole list is passed as one document with a null selection range.
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(documents, null, listener, options);

            // The results must line up by index with the sequences of the chosen alphabet, so
            // result i is applied to sequence i.
            List<? extends SequenceDocument> sequences = (nucleotide ? document.getNucleotideSequences() : document.getAminoAcidSequences());


            // A count mismatch throws before anything is built. For example, 3 sequences with 2
            // results fails here.
            if (results.size() != sequences.size()) {
                throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected " + sequences.size() + " but got " + results.size());
            }

            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);

            listener.beginNextSubtask();
            // Called once with all the results before any of them is applied.
            AnnotationEdit2.prepareFor(viewer, results);

            for (int i = 0; i < sequences.size(); i++) {
                // setProgress returns true when the run has been cancelled. The Canceled exception
                // then aborts the run before any document is built or passed to the callback.
                if (listener.setProgress(i, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }

                SequenceDocument sequence = sequences.get(i);
                SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(i);
                // Every result is counted, including empty ones; addResult decides whether it adds
                // to sequencesWithResults.
                summary.addResult(result);

                builder.addSequence(applyResult(sequence, result), ProgressListener.EMPTY);
            }

            listener.beginNextSubtask();
            resultDocument = builder.toSequenceListDocument(listener);
        }

        // The callback is run on the event thread. A cancel that happens after the document was
        // built still suppresses it.
        EdtUtilities.runOnEdt(new Runnable() {
            @Override
            public void run() {
                if (!frame.isCanceled()) {
                    callback.onDocument(resultDocument, summary);
                }
            }
        });
    }

    /**
     * Shared by both branches of runAndCollect: asks the result for the new sequence it produces
     * when applied to the input sequence.
     */
    private static SequenceDocument applyResult(SequenceDocument sequence, SequenceAnnotationGenerator.AnnotationGeneratorResult results) {
        return results.createNewSequenceWhenAppliedTo(sequence);
    }

    /**
     * Used by every instance method and by the inner GeneratorAction class.
     */
    private SequenceViewer2 sequenceViewer;

    /**
     * One action per action name, shared by all generators with that name
     */
    public List<GeneratorAction> getGeneratorActions() {
        List<GeneratorAction> actions = new ArrayList<GeneratorAction>();
        // Each key maps to an ArrayList of generators in the order PluginUtilities lists them. For
        // example, two generators with the same action name end up as one action holding a list of
        // two.
        Multimap<String, SequenceAnnotationGenerator> actionsToGenerators = ArrayListMultimap.create();
        List<SequenceAnnotationGenerator> generators = PluginUtilities.getSequenceAnnotationGenerators();
        for (SequenceAnnotationGenerator generator : generators) {
            actionsToGenerators.put(generator.getActionOptions().getName(), generator);
        }
        for (String actionName : actionsToGenerators.keySet()) {
            ArrayList<SequenceAnnotationGenerator> generatorsList = new ArrayList<SequenceAnnotationGenerator>(actionsToGenerators.get(actionName));
            actions.add(new GeneratorAction(generatorsList));
        }
        return actions;
    }

    public AnnotationGeneratorRunner(SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * An inner class, so it reads the enclosing runner's sequenceViewer. The first generator
     * supplies the action's options, and the enabled state is computed at construction and again
     * on each checkEnabled call.
     */
    public class GeneratorAction extends NordedexAction {
        private final List<SequenceAnnotationGenerator> generators;

        public GeneratorAction(List<SequenceAnnotationGenerator> generators) {
            // The list must not be empty, because get(0) on an empty list throws
            // IndexOutOfBoundsException before the name check runs.
            super(generators.get(0).getActionOptions());
            for (SequenceAnnotationGenerator generator : generators) {
                if (!generator.getActionOptions().getName().equals(generators.get(0).getActionOptions().getName()))
                    throw new IllegalArgumentException("Shared generators must have the same action option name");
            }
            this.generators = generators;
            checkEnabled();
        }

        public void checkEnabled() {
            // The action is enabled if any generator passes. The loop does not stop early, so
            // testEnabled runs for every generator.
            boolean foundEnabledGenerator = false;
            for (SequenceAnnotationGenerator generator : generators) {
                if (testEnabled(generator)) {
                    foundEnabledGenerator = true;
                }
            }
            setEnabled(foundEnabledGenerator);
        }

        /**
         * Taken from the first generator only, even when the action holds several.
         */
        public String getGeneratorClassName() {
            return generators.get(0).getClass().getName();
        }

        private boolean signatureAccepts(SequenceAnnotationGenerator generator, AnnotatedPluginDocument... selectedDocs) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocs));
        }

        /**
         * In single-document mode, the viewer's document 0 is tried first and then the target
         * placeholder. Otherwise, the selected documents are tested together first; if that fails,
         * document 0 is tested, replaced by the target placeholder when it is a sequence list, and
         * converted before the test.
         */
        private boolean testEnabled(SequenceAnnotationGenerator generator) {
            if (sequenceViewer.isSingleDocumentMode()) {
                AnnotatedPluginDocument asd = sequenceViewer.documentProvider.toAnnotated(sequenceViewer.getDocument(0, false, true), true);
                if(signatureAccepts(generator, asd)) {
                    return true;
                }
                AnnotatedPluginDocument target = getTargetDocument(sequenceViewer);
                return signatureAccepts(generator, target);
            }



            if (signatureAccepts(generator, sequenceViewer.documentProvider.toAnnotatedDocuments(sequenceViewer.getSelectedDocuments(), false))) {
                return true;
            }

            // for a sequence list, test the document for the current selection instead

            AnnotatedPluginDocument asd = sequenceViewer.getDocument(0, false, true);

            // For a sequence list, the selection's placeholder is tested instead of the list as a
            // whole.
            if (SequenceListDocument.class.isAssignableFrom(asd.getDocumentClass())) {
                AnnotatedPluginDocument target = getTargetDocument(sequenceViewer);
                asd = target;
            }

            AnnotatedPluginDocument selDoc = sequenceViewer.documentProvider.toAnnotated(asd, false);
            return signatureAccepts(generator, selDoc);
        }

        /**
         * Outside single-document mode, the first generator whose signature accepts the target
         * placeholder wins. Otherwise the first generator that passes testEnabled runs. For
         * example, with generators [G1, G2] where only G2 accepts the target, G2 runs. If none
         * qualifies, an IllegalStateException is thrown.
         */
        public void actionDone(ActionEvent e) {
            if (!sequenceViewer.isSingleDocumentMode()) {
                for (SequenceAnnotationGenerator generator : generators) {
                    // prefer a generator that accepts the document for the current selection
                    if (signatureAccepts(generator, getTargetDocument(sequenceViewer))) {
                        run2(generator);
                        return;
                    }
                }
            }

            for (SequenceAnnotationGenerator generator : generators) {
                if (testEnabled(generator)) {
                    run2(generator);
                    return;
                }
            }
            throw new IllegalStateException("generator isn't enabled");
        }
    }

    /**
     * Used for signature tests and for looking up options. It returns the empty placeholder when
     * nothing is selected, and otherwise a placeholder built from the selected sequence document.
     */
    private static AnnotatedPluginDocument getTargetDocument(SequenceViewer2 sequenceViewer) {
        if (sequenceViewer.selectionState.isEmpty()) {
            return PlaceholderDocuments.empty();
        }
        return PlaceholderDocuments.forDocument(sequenceViewer.getSelectedSequenceDocument());
    }

    /**
     * Each failed check below returns silently or after a dialog, and nothing is run. Only when
     * every check passes does the generator start, through runGenerator.
     */
    public void run2(final SequenceAnnotationGenerator generator) {

        if (!sequenceViewer.editor.checkEditable(false)) return;

        boolean filteredOut = sequenceViewer.sidebar.generatorFilter.isExcluded(generator) || sequenceViewer.sidebar.blockFilter.isExcluded(generator);
        if (filteredOut) {
            return;
        }

        // Captured once. Both callbacks compare the viewer's current count against it to catch
        // sequences added or removed while the generator ran.
        final int count = sequenceViewer.getSequenceCount();

        boolean isRenamingBlock = !generator.getUniqueId().equals(RESTRICTION_SITE_GENERATOR_ID);
        // canApply over rows 0 to count only decides the run when the viewer has neither a
        // selected folder nor a sequence list document.
        if (sequenceViewer.getSelectedFolder() == null
                && sequenceViewer.getSequenceListDocument() == null
                && !sequenceViewer.editor.canApply(0, count, isRenamingBlock)) {
            return;
        }

        // Returns true only when the user picked Cancel in the single-sequence notice.
        if (confirmSingleSequence()) return;

        AnnotatedPluginDocument[] documents = null;
        // true for stuff coming out of the aligned version of a multiple alignment.
        boolean doingPerSequence = false;
        // The selected document comes from the list when a selection list exists, and otherwise
        // from single document 0. It is used only if the generator's signature accepts it.
        if (sequenceViewer.isSingleDocumentMode()) {
            AnnotatedPluginDocument selectedDoc = sequenceViewer.listPanel.getSelectionList() != null
                    ? sequenceViewer.getSelectedDocumentInList()
                    : sequenceViewer.getSingleDocument(0);

            boolean selectionMatches = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(selectedDoc));

            if (selectionMatches) {
                documents = new AnnotatedPluginDocument[]{sequenceViewer.documentProvider.toAnnotated(selectedDoc, true)};
            }
        }

        if (documents == null) { // not single document mode, or SD mode selection didn't match
            documents = new AnnotatedPluginDocument[count];
            AppLogger.info("About to run " + generator.getActionOptions().getName() + " on " + count + " sequences");

            // Alignment path: each aligned row becomes its own document with gaps removed, and
            // doingPerSequence makes the selection split per row. The warning appears above 10000
            // sequences or when the first sequence is longer than 100000000. For example, 20000
            // sequences warns of "slow", and 200000 warns of "very slow".
            if (sequenceViewer.isAlignment()) {
                // warn before running separately on a very large alignment
                if(count > 10000 || sequenceViewer.getSequenceAt(0).getSize() > 100000000L) {
                    String type = sequenceViewer.isContig() ? "contig" : "alignment";
                    String message =
                    "'" + generator.getActionOptions().getName() + "' is not designed to work on " + type + "s." +
                    "<br><br>" +
                    " If you continue it will be invoked separately on each of the individual sequences in the " +
                            type + ". With " + StringUtilities.commaFormat(count) + " sequences this is <b>likely to be " + (count > 100000 ? "very " : "") + "slow" +
                            " and may cause Geneious to stop responding</b>." +
                    "<br><br>" +
                    " Are you sure you want to continue anyway?";

                    String continueAnswer = "Continue";
                    String cancelAnswer = "Cancel";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{continueAnswer, cancelAnswer},
                            "Not designed for " + type + "s", sequenceViewer.ownerWindow, Dialogs.DialogIcon.WARNING);
                    // Cancel is the default button, so pressing Enter does not start the run.
                    dialogOptions.setDefaultButton(cancelAnswer);
                    Object result = Dialogs.showDialog(dialogOptions, message);
                    // Any answer other than Continue, including closing the dialog, ends the run.
                    if(result != continueAnswer) {
                        return;
                    } else {
                        // On Continue, the event is recorded and the full warning text is logged
                        // before the loop below runs.
                        TalkbackClient.recordEvent("PotentialHangRunningAnnotationGeneratorOnBigAlignment");
                        AppLogger.warn("Continuing anyway, despite this warning: " + message);
                    }
                }

                for (int i = 0; i < documents.length; i++) {
                    // Memory is checked at rows 0, 100, 200 and so on, with a threshold of 100. If
                    // it is low, the whole run stops with a dialog.
                    if (i % 100 == 0 && SystemUtilities.isAvailableMemoryLessThan(100)) {
                        Dialogs.showMessageDialog("There isn't enough free memory to run on these " +
                                count + " sequences. " + ErrorHandler.SUPPORT_MESSAGE);
                        return;
                    }
                    SequenceDocument sequence = SequenceExtractionUtilities.removeGaps(sequenceViewer.getAlignedSequence(i));

                    doingPerSequence = true;
                    // box it up

                    AnnotatedPluginDocument adoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    // documents[i] corresponds to alignment row i, which onResults relies on when
                    // it compares result counts with count.
                    documents[i] = sequenceViewer.documentProvider.toAnnotated(adoc, false);
                }
            } else if (sequenceViewer.getSelectedIndex() < 0
                    && canRunPerSequence(generator)
                    && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getSelectedDocuments()))) {

                // run independently on each document if the generator can handle it

                if (sequenceViewer.getSequenceListDocument() != null) {

                    // This branch runs when no single sequence is selected, the generator can run
                    // per document, and its signature accepts the selected documents. With a
                    // sequence list document, the selected documents are passed as they are.
                    documents = sequenceViewer.getSelectedDocuments();
                } else {
                    // The LinkedHashSet keeps first-seen order and drops duplicates, so rows from
                    // the same document give one entry. For example, 5 rows from 2 documents give
                    // 2 documents, which is fewer than count.
                    Set<AnnotatedPluginDocument> uniqueDocs = new LinkedHashSet<AnnotatedPluginDocument>();
                    for (int index = 0; index < count; index++) {
                        AnnotatedPluginDocument doc = sequenceViewer.getDocument(index, false, false);
                        AnnotatedPluginDocument documentOrCopy = sequenceViewer.documentProvider.toAnnotated(doc, false);
                        uniqueDocs.add(documentOrCopy);
                    }
                    documents = uniqueDocs.toArray(new AnnotatedPluginDocument[uniqueDocs.size()]);
                }

            } else {
                ProgressTask<AnnotatedPluginDocument[]> populateTask;
                // Runs on a single sequence list document when the viewer already has one, or when
                // one can be made and the generator accepts the selected documents.
                if (sequenceViewer.getSequenceListDocument() != null || (sequenceViewer.isSequenceListAvailable(true) && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getSelectedDocuments())))) {
                    // run on a single sequence list document
                    populateTask = new ProgressTask<AnnotatedPluginDocument[]>() {
                        @Override
                        public AnnotatedPluginDocument[] compute(ProgressListener progressListener) {
                            // Two subtasks: gathering the sequences, then wrapping the list in an
                            // annotated document.
                            CompositeProgressListener listener = new CompositeProgressListener(progressListener, 2);

                            DefaultSequenceListDocument sld = sequenceViewer.getSequenceListDocument();
                            if (sld == null) {
                                // no sequence list document, so build one from the sequences
                                List<SequenceDocument> sequenceList = new ArrayList<SequenceDocument>();
                                for (int i = 0; i < count; i++) {
                                    SequenceDocument sequence = sequenceViewer.getSequence(i, true);
                                    // A missing sequence or a cancel returns null, which makes
                                    // run2 return without running the generator.
                                    if (sequence == null) {
                                        return null;
                                    } else {
                                        sequenceList.add(sequence);
                                    }
                                    if (listener.setProgress(i, count)) {
                                        return null;
                                    }
                                }
                                sld = DefaultSequenceListDocument.forBothSequenceTypes(sequenceList, ProgressListener.EMPTY);
                            }

                            listener.beginNextSubtask();
                            if (listener.isCanceled()) return null;
                            AnnotatedPluginDocument docTmp = DocumentUtilities.createAnnotatedPluginDocument(sld, listener);
                            if (listener.isCanceled()) return null;
                            return new AnnotatedPluginDocument[] {docTmp};
                        }
                    };
                } else {
                    // Otherwise there is one converted document per row, in row order.
                    populateTask = new ProgressTask<AnnotatedPluginDocument[]>() {
                        @Override
                        public AnnotatedPluginDocument[] compute(ProgressListener listener) {
                            AnnotatedPluginDocument[] selectedDocs = new AnnotatedPluginDocument[count];
                            for (int i = 0; i < count; i++) {
                                if (listener.setProgress(i, count)) {
                                    return null;
                                }
                                // Memory is checked every 100 rows after the first. The message
                                // suggests saving when the editor has unsaved changes.
                                if (i > 0 && i % 100 == 0 && SystemUtilities.isAvailableMemoryLessThan(100)) {
                                    String errorMessage = "There is not enough free memory to run this operation on all these sequences.";
                                    if (sequenceViewer.editor.isModified()) {
                                        errorMessage += " Try saving changes first to reduce memory usage and improve performance.";
                                    }
                                    Dialogs.showMessageDialog(errorMessage);
                                    return null;
                                }
                                AnnotatedPluginDocument asd = sequenceViewer.getDocumentAt(i);
                                if (asd == null) {
                                    return null;
                                }
                                selectedDocs[i] = sequenceViewer.documentProvider.toAnnotated(asd, false);
                            }
                            if (listener.isCanceled()) return null;
                            return selectedDocs;
                        }
                    };
                }
                documents = sequenceViewer.taskRunner.runTask("Preparing documents for operation...", true, false, populateTask);
                // A null result means the task was cancelled or gave up, so nothing runs.
                if(documents == null) return;
            }

        }

        // Each new SelectionRange takes the previous one as its last argument, so the range built
        // last is the one passed on. Reversing the regions makes that last-built range come from
        // the first region.
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>(sequenceViewer.selection.getRegions().asList());
        Collections.reverse(regions);

        // if this is null, there are no regions.
        SequenceAnnotationGenerator.SelectionRange selection = null;

        for (SelectedRegion selectedRegion : regions) {
            Interval selectedColInterval = selectedRegion.getColumnRange();
            Interval selectedRowInterval = selectedRegion.getRowRange();

            // Each row from max down to min gets its own range, with the column bounds translated
            // for that row. For example, rows 2 to 3 and columns 10 to 19 give a range for row 3
            // and then one for row 2, each from translate(row, 10) to translate(row, 19). A row
            // with a negative translation is skipped.
            if (doingPerSequence) {
                // split the selection up so we get a new range for each sequence
                // in the case of a single-sequence selection, min == max for rows.
                for (int i = selectedRowInterval.getMaxInclusive(); i >= selectedRowInterval.getMin(); i--) {
                    // A negative row index is skipped.
                    if (i < 0) continue;
                    int cs = selectedColInterval.getMin();
                    int ce = selectedColInterval.getMaxExclusive() - 1;
                    int start = sequenceViewer.coordinates.translate(i, cs, null);
                    int end = sequenceViewer.coordinates.translate(i, ce, null);
                    if (start < 0 || end < 0) {
                        continue;
                    }

                    // add this as another selection range for this sequence.
                    selection = new SequenceAnnotationGenerator.SelectionRange(i, i, start, end, selection);
                }
            } else {
                // Rows and columns become inclusive bounds. For example, rows with min 0 and
                // maxExclusive 3 give rows 0 to 2.
                selection = new SequenceAnnotationGenerator.SelectionRange(
                        selectedRowInterval.getMin(),
                        selectedRowInterval.getMaxExclusive() - 1,
                        selectedColInterval.getMin(),
                        selectedColInterval.getMaxExclusive() - 1,
                        selection);
            }
        }

        final AnnotatedPluginDocument[] finalDocuments = documents;
        final boolean finalPerSequence = doingPerSequence;

        // onResults turns per-sequence annotation results into an AnnotationEdit2. onDocument
        // applies a whole new sequence list document.
        runGenerator(sequenceViewer, generator, documents, selection, new ResultsCallback() {
            @Override
            public void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
                // check expectations for the generator

                if(count != sequenceViewer.getSequenceCount()) {
                    // The sequence count changed since the run started, so the results are dropped
                    // and the user is told.
                    Dialogs.showMessageDialog(
                            "The number of sequences changed while the operation was in progress. Expected " +
                                    count + " but sequence viewer now has " + sequenceViewer.getSequenceCount()
                    );
                    return;
                }

                // Accepts exactly count results, or count + 1 when the viewer shows an alignment.
                // For example, an alignment of 5 accepts 5 or 6 results, while a plain list of 5
                // accepts only 5.
                if (results == null ||
                        (results.size() != count && !(sequenceViewer.isAlignment() && results.size() == count + 1))) {
                    String message;
                    if (results == null) {
                        message = "The operation called " + generator.getUniqueId() + " returned null from generateAnnotations.";
                    } else {
                        message = "The operation called " + generator.getUniqueId() + " returned the wrong number of results. It should have returned results for " +
                                count + " sequences but it returned " + results.size() + ".";
                    }
                    // Built-in generators throw with the viewer's debug info; third-party
                    // generators get a message dialog instead.
                    if (isBuiltIn(generator)) {
                        throw new RuntimeException(message + sequenceViewer.getDebugInfo());
                    }
                    Dialogs.showMessageDialog(message);
                    return;
                }

                ResultSummary summary = new ResultSummary();
                // For a single-sequence wrapper, only the result at its index is checked,
                // summarised and has its tracks retargeted. The edit below still receives the full
                // list.
                for (SequenceAnnotationGenerator.AnnotationGeneratorResult result : unwrapResults(results)) {
                    if (result == null) {
                        String message = "There is a bug in the plugin " + generator.getUniqueId() + ". " + "It returned a null entry in its list of results from generateAnnotations.";
                        if (isBuiltIn(generator)) {
                            throw new RuntimeException(message + sequenceViewer.getDebugInfo());
                        }
                        Dialogs.showMessageDialog(message);
                        return;
                    }
                    summary.addResult(result);
                    applyTracks(finalDocuments, result);
                }
                AnnotationEdit2 edit = new AnnotationEdit2(results, finalPerSequence, generator.getUniqueId());
                // Batch mode applies the edit through EditTarget for count sequences. Otherwise
                // the edit must pass canApplyTo before the editor adds it, and then the status bar
                // shows the summary and the annotations section is expanded.
                if(sequenceViewer.isInBatchMode()) {
                    EditTarget.apply(sequenceViewer.getEditTarget(), edit, count);
                }
                else {
                    if (!edit.canApplyTo(sequenceViewer)) {
                        return;
                    }

                    // success, add the edit to apply to the current doc:
                    sequenceViewer.editor.addEdit(edit);
                    sequenceViewer.statusBar.show(summary.summarize(generator), true);
                    sequenceViewer.focusTarget.requestFocusInWindow();
                    sequenceViewer.sidebar.sections.setExpanded("annotations", true, true);
                }
            }

            @Override
            public void onDocument(DefaultSequenceListDocument document, ResultSummary summary) {

                // check that the document hasn't become readonly now.

                if (!sequenceViewer.editor.checkEditable(false)) return;

                // The same count check as in onResults: a changed count drops the new document.
                if(count != sequenceViewer.getSequenceCount()) {
                    Dialogs.showMessageDialog(
                            "The number of sequences changed while the operation was in progress. Expected " +
                                    count + " but sequence viewer now has " + sequenceViewer.getSequenceCount()
                    );
                    return;
                }

                // Batch mode goes through EditTarget. Otherwise the editor applies the edit, the
                // summary is shown, and the progress panel is refreshed.
                DocumentEdit edit = new DocumentEdit(document);
                if(sequenceViewer.isInBatchMode()) {
                    EditTarget.apply(sequenceViewer.getEditTarget(), edit, count);
                }
                else {
                    sequenceViewer.editor.applyDocumentEdit(edit);
                    sequenceViewer.statusBar.show(summary.summarize(generator), true);
                    sequenceViewer.progressPanel.refresh();
                }
            }
        });
    }

    /**
     * Runs for every non-null result, before the edit is built.
     */
    private void applyTracks(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        List<SequenceTrack> tracks = result.getSequenceTracksToAdd();
        for (SequenceTrack track : tracks) {
            makeTrackVisible(documents, track);
        }
    }

    /**
     * Only tracks with a default document are changed. A track already pointing at a selected
     * document is left alone. A track pointing at one of the input documents is moved to the sole
     * selected document, or to null when zero or several documents are selected. For example, with
     * input URN X, track default X and one selected document S, the track now points at S.
     */
    private void makeTrackVisible(AnnotatedPluginDocument[] documents, SequenceTrack track) {
        if(track.getDocumentVisibleByDefaultOn() != null) {
            /*
                If the track was visible by default on a document that was the input of the operation
                we need to change it so that it points to the selected document.

                Or the selected document if there was only one selected
             */

            AnnotatedPluginDocument[] selectedDocuments = sequenceViewer.getSelectedDocuments();

            for (AnnotatedPluginDocument selectedDocument : selectedDocuments) {
                if(selectedDocument.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                    // Do nothing.  We are already visible on the selected document
                    return;
                }
            }

            for (AnnotatedPluginDocument inputDocument : documents) {
                if(inputDocument.getURN().equals(track.getDocumentVisibleByDefaultOn())) {

                    // This was being run on an input doc.  We need to change the default document it is visible on.

                    // If only one document was selected, just use that one
                    if(selectedDocuments.length == 1) {
                        track.setDocumentVisibleByDefaultOn(selectedDocuments[0].getURN());
                    }
                    else {
                        // Otherwise make it visible on the whole seq viewer
                        track.setDocumentVisibleByDefaultOn(null);
                    }
                }
            }

        }
    }

    /**
     * Read-only always gives false, and unmodified gives true. When there are unsaved changes, it
     * gives true only if the generator ignores the input annotations and annotations are not being
     * edited.
     */
    private boolean canRunPerSequence(SequenceAnnotationGenerator generator) {
        if (sequenceViewer.editor.isReadOnly()) return false;
        if (!sequenceViewer.editor.isModified()) return true;
        return !generator.usesAnnotationsOnInputSequences() && !sequenceViewer.editor.isEditingAnnotations();
    }

    /**
     * Shown only when the viewer reports one sequence but more than one selected sequence. The
     * dialog can be switched off under the key annotationGeneratorOnSingleSequence. Only Cancel
     * returns true.
     */
    private boolean confirmSingleSequence() {
        if(sequenceViewer.getSequenceCount() == 1 && sequenceViewer.getSelectedSequences() != null && sequenceViewer.getSelectedSequences().size() > 1) {
            // Selected a single sequence in a document with multiple sequences
            String cancel = "Cancel";
            Object result = Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(new String[] {"Continue", cancel},
                    "Operation will apply to single sequence only", sequenceViewer.ownerWindow, Dialogs.DialogIcon.INFORMATION),
                            "<html><b>This operation will only be applied to the selected sequence.</b><br><br>To apply it to all sequences, " +
                            "first select 'All Sequences' from the sequence selector controls on the right.</html>", "annotationGeneratorOnSingleSequence",
                    "Don't show again"
            );
            return cancel == result;
        }
        return false;
    }

    /**
     * onResults receives annotation results for rows; onDocument receives a finished sequence list
     * document with its summary.
     */
    interface ResultsCallback {
        void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results);

        void onDocument(DefaultSequenceListDocument document, ResultSummary summary);
    }

    /**
     * Lists of other types are returned as they are.
     */
    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> unwrapResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
        if (results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence wrapper = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) results;
            return Collections.singletonList(wrapper.get(wrapper.getResultIndex()));
        }
        return results;
    }

    /**
     * Accumulates counts over every result added, and is read once by summarize.
     */
    private static class ResultSummary {
        int resultCount = 0;
        int sequencesWithResults = 0;
        boolean hasResidueChanges = false;

        /**
         * Each residue adjustment counts 1, each visible annotation counts its number of
         * intervals, and each track counts its annotations. For example, 1 adjustment, an
         * annotation with 3 intervals, an invisible annotation and a track with 4 annotations give
         * 8, and sequencesWithResults goes up by 1.
         */
        public void addResult(SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
            // construct the result summary.
            int resultSize = 0;

            for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : result.getResidueAdjustments()) {
                if (adjustment.getNewSequence() != null) {
                    // residue change, we need to summarize on sequences changed rather than residues.
                    this.hasResidueChanges = true;
                    resultSize += 1;
                } else {
                    // no residue change
                    resultSize += 1;
                }
            }

            for (SequenceAnnotation annotation : result.getAnnotationsToAdd()) {
                if(SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                    continue;
                }
                resultSize += annotation.getIntervals().size();
            }

            for(SequenceTrack track : result.getSequenceTracksToAdd()) {
                resultSize += track.getSequenceAnnotationCount();
            }

            this.resultCount += resultSize;

            if (resultSize > 0) {
                sequencesWithResults += 1;
            }
        }
        
        /**
         * Returns the status text. Residue changes switch it to counting sequences with results,
         * so sequencesWithResults 2 gives "Found results on 2 sequences"; otherwise resultCount 1
         * gives "Found 1 result".
         */
        public String summarize(SequenceAnnotationGenerator generator) {
            // show no results dialog iff:
            //   we got no results
            //   we are not running a test
            //   the generator wants to show a dialog saying that no results were found
            if(resultCount == 0 && !TestGeneious.isRunningTest() && generator.showDialogIfNoResultsFound()) {
                String title = "No Results";
                // A trailing "..." in the action name is removed before it is put in the message.
                String actionName = generator.getActionOptions().getName().replace("...", "");
                String message = actionName + " found no results.";
                Dialogs.showMessageDialog(message, title);
            }

            if (hasResidueChanges) {
                return "Found results on " + StringUtilities.commaFormat(sequencesWithResults) +
                        " sequence" + (sequencesWithResults != 1 ? "s" : "");
            } else {
                return "Found " + StringUtilities.commaFormat(resultCount) +
                        " result" + (resultCount != 1 ? "s" : "");
            }
        }

    }

    /**
     * A generator is built in when its class, or its plugin's class, is in a com.nordedex.
     * package.
     */
    private static boolean isBuiltIn(SequenceAnnotationGenerator generator) {
        // built in if either the generator or its plugin is a com.nordedex. class
        if (generator.getClass().getName().startsWith("com.nordedex.")) return true;
        // Reached only when the generator's own class is outside that package. A null plugin
        // counts as not built in.
        GeneiousPlugin plugin = PluginUtilities.getPluginForSequenceAnnotationGenerator(generator);
        if (plugin != null && plugin.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        return false;
    }

}
