/*
 * Runs sequence annotation generators from the sequence viewer. runGenerator checks editing,
 * builds the input documents from the viewer state and turns the current selection into a chained
 * SelectionRange. runGeneratorWithOptions then gets options from a dialog or from static
 * overrides, and starts a worker thread that reports to a tracked ProgressFrame. Results come back
 * on the Swing thread through a ResultsCallback. Per-document results become an
 * AnnotationGeneratorEdit, while a whole open sequence list is rebuilt and replaced on disk.
 * GeneratorAction merges generators that share an action name into one enabled-or-disabled action,
 * and frames and runningFrames let callers cancel runs or ask whether any are still in progress.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationRunner;
import com.nordedex.geneious.common.talkback.client.TalkBackDialog;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SingleSequenceResultGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationGeneratorEdit;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceSequenceListDocumentOnDisk;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.AutoreleasePool;
import com.nordedex.utilities.Utils;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Integration for Annotation Generators with the SequenceViewerManager.
 */
public class SequenceViewerAnnotationGenerators {

    /**
     * Stores a string option value that is applied by key to the next generator's options in place
     * of the options dialog. A later put with the same key replaces the earlier value, and the map
     * keeps insertion order, so values are set in the order they were first added.
     */
    static void addOptionOverride(String key, String value) {
        if(optionOverrides == null) {
            optionOverrides = new LinkedHashMap<String, String>();
        }
        optionOverrides.put(key, value);
    }

    /**
     * Static, so it is shared by every viewer. While it is non-null, runGeneratorWithOptions skips
     * the options dialog entirely and throws IllegalStateException for any key the options reject.
     * Nothing in this class clears it.
     */
    static Map<String, String> optionOverrides = null;
    /**
     * Gets options, creates and registers a progress frame, then starts a worker thread that runs
     * the generator and hands its results to the callback on the Swing thread. Utils.checkThread
     * must accept the calling thread. If getting options fails or the dialog is cancelled, the
     * method returns before any frame, counter or thread exists.
     */
    private static void runGeneratorWithOptions(final SequenceViewerManager manager, final SequenceAnnotationGenerator generator, final AnnotatedPluginDocument[] sequenceDocuments, final SequenceAnnotationGenerator.SelectionRange selectionRange, final ResultsCallback callback) {
        Utils.checkThread();

        // Names the current operation after the generator's unique id before any options work
        // starts.
        OperationRunner.setOperationName("Operation_"+generator.getUniqueId());

        // Determine which document we're giving to the generator
        final boolean signatureMatches = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceDocuments));

        // Get options
        AtomicReference<AnnotatedPluginDocument[]> selectedDocuments = new AtomicReference<AnnotatedPluginDocument[]>();
        // Assigned from the OperationRunner result below. The AtomicReference records which
        // document array the chosen getOptions call received, so the options dialog is shown with
        // those same documents.
        final Options options;
        try {
            // compute() is in an anonymous class, so it writes through this final alias of the
            // reference.
            final AtomicReference<AnnotatedPluginDocument[]> tmp_selectedDocuments = selectedDocuments;
            options = new OperationRunner.WithResult<Options>() {
                @Override
                public Options compute() throws DocumentOperationException {
                    // When all documents match together, the generator gets the whole array and
                    // the selection range. Otherwise options come from the first single document
                    // that matches, with no selection range. For example, with documents [A, B]
                    // where only B matches, options are built from {B} alone.
                    if(signatureMatches) {
                        tmp_selectedDocuments.set(sequenceDocuments);
                        return generator.getOptions(sequenceDocuments, selectionRange);
                    }
                    AnnotatedPluginDocument[] singleSequenceDocument;
                    // tmp_selectedDocuments is set before each test, so when nothing matches it
                    // still holds the last array tried: the last document, or the fallback if a
                    // list is open.
                    for(int i=0; i<sequenceDocuments.length; i++) {
                        singleSequenceDocument = new AnnotatedPluginDocument[] { sequenceDocuments[i] };
                        tmp_selectedDocuments.set(singleSequenceDocument);
                        if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(singleSequenceDocument))) {
                            return generator.getOptions(singleSequenceDocument, null);
                        }
                    }
                    // No single document matched; try the fallback document if there is a sequence list
                    if(manager.getSequenceListDocument() != null) {
                        // Tests the document that getFallbackDocument picks from the graph setting
                        // and the viewer's alphabet. This is tried only when a sequence list
                        // document is open.
                        singleSequenceDocument = new AnnotatedPluginDocument [] { getFallbackDocument(manager) };
                        tmp_selectedDocuments.set(singleSequenceDocument);
                        if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(singleSequenceDocument))) {
                            return generator.getOptions(singleSequenceDocument, null);
                        }
                    }

                    // Reached only when neither the whole array, nor any single document, nor the
                    // fallback matches. The exception is unchecked, so the
                    // DocumentOperationException handler below does not catch it.
                    throw new IllegalStateException("Didn't find any documents matching selection signature for "+generator.getNameInSequenceViewer());
                }
            }.execute();
        } catch (DocumentOperationException e) {
            // A getOptions failure is reported and the run is abandoned before any frame or
            // counter is touched, so there is nothing to clean up.
            ErrorUtilities.handleException(e);
            return;
        }
        // With overrides set, every key must be known to the options. An unknown key logs the full
        // option state and throws, and nothing has been started at that point.
        if(optionOverrides != null) {
            for(Map.Entry<String, String> entry : optionOverrides.entrySet()) {
                if(!options.setStringValue(entry.getKey(), entry.getValue())) {
                    // The dump of every option's description and state helps find the valid key
                    // names.
                    Logs.info("options:\n"+options.getDescriptionAndState());
                    throw new IllegalStateException("key "+entry.getKey() + " isn't valid");
                }
            }
        }
        else {
            // Shows the options dialog over the viewer component with the documents chosen above.
            // A false return means the user cancelled, and the method returns before usage is
            // recorded or a frame is created.
            if(!PublicApiComponentsAccessor.showOptionsDialog(
                    options,
                    generator.getActionOptions().getName(),
                    generator,
                    Arrays.asList(selectedDocuments.get()),
                    selectionRange,
                    null,
                    true,
                    manager.component
            )) {
                return;
            }
        }

        // Recorded only after the options are accepted, so cancelled runs are not counted.
        UsageTrackingConstants.recordEvent("annotationGeneratorRunUniqueId="+generator.getUniqueId());

        final String name = generator.getActionOptions().getName();
        final ProgressFrame frame = new ProgressFrame(name, "Performing "+name);
        // The frame joins the list used by cancelAll, and the running count rises, before the
        // thread starts. The worker's finally block undoes both.
        manager.actionsManager.annotationGenerators.frames.add(frame);
        manager.actionsManager.annotationGenerators.runningFrames.incrementAndGet();

        // Lowers the running count at most once. It may be invoked from runGeneratorOnDocument,
        // after results are delivered, and again from finally.
        final Runnable onDone = new Runnable() {
            final AtomicBoolean started = new AtomicBoolean(false);
            @Override
            public void run() {
                if(!started.getAndSet(true)) { // Prevent multiple calls
                    manager.actionsManager.annotationGenerators.runningFrames.decrementAndGet();
                }
            }
        };

        // Uses one progress subtask for a single combined generate call, or one subtask per
        // document when documents are run separately. For example, 3 documents give 3 equal
        // subtasks, each started by beginSubtask.
        final CompositeProgressListener listener = new CompositeProgressListener(frame, signatureMatches ? 1 : sequenceDocuments.length);

        // Worker body. It runs off the Swing thread so a long generator does not block the UI.
        Runnable generateRunnable = new Runnable() {
            @Override
            public void run() {
                final AtomicReference<Proxy> proxyStore = new AtomicReference<Proxy>();
                try {
                    new OperationRunner.Task() {
                        @Override
                        public void perform() throws DocumentOperationException {
                            // An autorelease pool is created for each run and stored, so the
                            // finally block can release it even when perform throws.
                            Proxy swapPool = AutoreleasePool.create();
                            proxyStore.set(swapPool);

                            // With a sequence list document open, the whole list is transformed by
                            // runGeneratorOnDocument and the results go to onDocumentResults
                            // instead of onResults. The sequenceDocuments array and the listener
                            // are unused on this path.
                            DefaultSequenceListDocument fullSequenceList = manager.getSequenceListDocument();
                            if(fullSequenceList != null) {
                                runGeneratorOnDocument(manager, manager.isNucleotide(), fullSequenceList, generator, frame, options, callback, onDone, selectionRange);
                                // Marks the frame complete right after the list path; finally
                                // repeats this.
                                frame.setComplete();
                                return;
                            }

                            final List<AnnotationGeneratorResult> results;

                            if(signatureMatches) {
                                // Repeats the signature test made when options were built. If the
                                // documents no longer match, the worker ends without calling the
                                // callback, and finally still completes the frame.
                                if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceDocuments))) {
                                    return;
                                }

                                results = generator.generate(
                                        sequenceDocuments,
                                        selectionRange,
                                        listener,
                                        options
                                );

                                // A cancelled run returns without delivering results. Finally
                                // still releases the counter and removes the frame.
                                if(frame.isCanceled()) {
                                    return;
                                }
                            }
                            else {
                                // Holds one entry per document, using an empty
                                // AnnotationGeneratorResult for each document the generator does
                                // not accept. This keeps the entries lined up with the input
                                // documents as long as generate returns one result per accepted
                                // document.
                                results = new ArrayList<AnnotationGeneratorResult>();
                                for(AnnotatedPluginDocument document : sequenceDocuments) {
                                    // Starts the next of the per-document subtasks set up by the
                                    // composite listener.
                                    listener.beginSubtask();
                                    if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(document))) {
                                        // The empty result keeps this document's slot so the
                                        // callback's count check still sees one result per input.
                                        results.add(new AnnotationGeneratorResult());
                                    }
                                    else {
                                        results.addAll(generator.generate(
                                                new AnnotatedPluginDocument[] { document },
                                                null,
                                                listener,
                                                options)
                                        );
                                        if(frame.isCanceled()) {
                                            return;
                                        }
                                    }
                                }
                            }
                            // The frame is completed and onDone runs before delivery, so the
                            // generator no longer counts as running when the callback applies
                            // results.
                            frame.setComplete();

                            onDone.run();

                            Runnable resultsRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResults(results);
                                }
                            };

                            // Results are applied on the Swing thread because the callback edits
                            // the viewer and its controls.
                            Utils.runOnSwingThread(resultsRunnable);

                        }
                    }.execute();
                }
                catch (DocumentOperationException e) {
                    // A cancellation exception cancels the frame, and any cancelled run is then
                    // dropped silently. Any other failure is reported through ErrorUtilities.
                    if(e.isCanceled()) {
                        frame.cancel();
                    }
                    if(frame.isCanceled()) {
                        return;
                    }
                    ErrorUtilities.handleException(e);
                }
                finally {
                    // Runs on every exit path. It releases the pool, marks the frame complete and
                    // lowers the counter once. It also removes the frame from the list on the
                    // Swing thread, the same thread on which frames are read by cancelAll callers.
                    AutoreleasePool.release(proxyStore.get());
                    frame.setComplete();
                    onDone.run();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            manager.actionsManager.annotationGenerators.frames.remove(frame);
                        }
                    });
                }
            }
        };
        // The thread is named with a leading dot followed by the generator's action name, and is
        // started at normal priority.
        Thread thread = new Thread(generateRunnable, ".Run annotation generator '"+name+"'");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Progress frames of generator runs. They are added in runGeneratorWithOptions and removed on
     * the Swing thread when a run ends.
     */
    List<ProgressFrame> frames = new ArrayList<ProgressFrame>();
    /**
     * Count of runs that have not yet reached onDone. While it is above zero, hasRunningGenerators
     * returns true.
     */
    private AtomicInteger runningFrames = new AtomicInteger(0);

    /**
     * Requests cancellation of every tracked frame. Workers notice this through isCanceled checks
     * or a canceled exception and clean up on their own, so frames are not removed here.
     */
    public void cancelAll() {
        for(ProgressFrame frame : frames) {
            frame.cancel();
        }
    }

    public boolean hasRunningGenerators() {
        return runningFrames.get() > 0;
    }

    /**
     * Runs the generator over every sequence of an open sequence list and builds a new list
     * document from the results. It uses a per-sequence transformer when a single-sequence
     * generator is available, either the generator's own or a wrapper. Otherwise it makes one
     * generate call on the whole list and requires exactly one result per sequence. It calls
     * onDone, then delivers the new list and summary on the Swing thread unless progress was
     * cancelled.
     */
    static void runGeneratorOnDocument(final SequenceViewerManager manager, boolean isNucleotide, DefaultSequenceListDocument fullSequenceList, final SequenceAnnotationGenerator generator, final ProgressFrame progress, final Options options, final ResultsCallback callback, final Runnable onDone, final SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        SingleSequenceResultGenerator single = generator.getSingleSequenceGenerator(options);
        // A wrapper is built only when the generator has no single-sequence generator and does not
        // accept the whole list as one document. If it does accept the list, single stays null and
        // the whole-list branch below is used.
        if(single == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(fullSequenceList)))) {
            // Wrap each sequence in its own document and run the generator on it
            single = new SingleSequenceResultGenerator() {
                @Override
                public AnnotationGeneratorResult generate(PluginDocument sequence, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progressListener) throws DocumentOperationException {
                    // Each sequence is wrapped in its own annotated document. The selection range
                    // passed here is whatever the caller supplies, and the transformer below
                    // supplies null.
                    AnnotatedPluginDocument wrappedSequence = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    List<AnnotationGeneratorResult> plugins = generator.generate(new AnnotatedPluginDocument[] { wrappedSequence }, selectionRange, progressListener, options);
                    // The wrapper must get exactly one result for one input, so zero or several
                    // results are an error.
                    if(plugins.size() != 1) {
                        throw new RuntimeException("Annotation generator "+generator.getUniqueId() + " returned the wrong number of sequences. Expected 1 but got "+plugins.size());
                    }
                    return plugins.get(0);
                }
            };
        }
        // Shared with the transformer. Additions there are synchronized on the summary, so it can
        // be updated from whichever threads run the transformer.
        final ResultSummary summary = new ResultSummary();
        final DefaultSequenceListDocument sequences;
        if(single != null) {
            final SingleSequenceResultGenerator finalSingle = single;
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    // No selection range or progress listener is passed per sequence; overall
                    // progress is reported by the list transformation.
                    AnnotationGeneratorResult result = finalSingle.generate(sequence, null, ProgressListener.EMPTY);
                    // Each result is prepared with the generator's id before its tracks are added,
                    // it is counted, and it is applied.
                    AnnotationGeneratorEdit.prepareResult(manager, result, generator.getUniqueId());
                    // Ensure new Sequence Tracks appear if appropriate
                    if (!result.getSequenceTracksToAdd().isEmpty()) {
                        // New tracks are attached to the input sequence first, so they are present
                        // when the result is applied.
                        AnnotationGeneratorEdit.addSequenceTracks(sequence, result.getSequenceTracksToAdd());
                    }
                    // record the result
                    synchronized (summary) {
                        summary.addResult(result);
                    }

                    // The sequence produced by applying the result becomes this entry in the new
                    // list.
                    return applyResult(sequence, result);
                }
            };

            // The alphabet passed follows the viewer: nucleotide when it shows nucleotides,
            // protein otherwise.
            sequences = fullSequenceList.createNewDocumentByTransformingSequences(isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, transformer, progress);

        }
        else {
            // With pending edits, the current in-memory list is wrapped as a new document so the
            // generator sees those edits. Otherwise the viewer's first document is passed.
            AnnotatedPluginDocument[] selectedDocuments = new AnnotatedPluginDocument[] { manager.editing.hasPendingEdits() ? DocumentUtilities.createAnnotatedPluginDocument(fullSequenceList) : manager.getDocument(0) };
            // Progress is weighted 10:10:1 for generating, applying results and writing the list
            // to disk. For example, generating covers the first 10/21 of the bar.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {10, 10, 1});
            List<AnnotationGeneratorResult> results = generator.generate(
                    selectedDocuments,
                    selectionRange,
                    compositeProgress,
                    options);

            // Only sequences of the viewer's alphabet are matched against the results.
            List<SequenceDocument> originalSequences = isNucleotide ? fullSequenceList.getNucleotideSequences() : fullSequenceList.getAminoAcidSequences();
            // Results are matched to sequences by index, so the counts must be equal. For example,
            // 5 sequences with 4 results throws.
            if(results.size() != originalSequences.size()) {
                throw new RuntimeException("Annotation generator "+generator.getUniqueId() + " returned the wrong number of sequences. Expected "+originalSequences.size()+" but got "+results.size());
            }

            // Builds a new on-disk list in the viewer's alphabet from the applied results.
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);

            compositeProgress.beginNextSubtask();

            // The whole list is prepared first, then each result is prepared again on its own with
            // the generator id inside the loop.
            AnnotationGeneratorEdit.prepareResults(manager, results);

            for(int i=0; i < originalSequences.size(); i++) {
                // setProgress returning true means the user cancelled. Throwing Canceled ends the
                // run, and the worker's catch then cancels the frame.
                if(compositeProgress.setProgress(i, originalSequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceDocument originalSequence = originalSequences.get(i);
                AnnotationGeneratorResult result = results.get(i);

                AnnotationGeneratorEdit.prepareResult(manager, result, generator.getUniqueId());
                // Counted before applying, so a result whose sequence is dropped still shows in
                // the summary.
                summary.addResult(result);

                SequenceDocument sequenceDocument = applyResult(originalSequence, result);

                // A null from applying a result drops that sequence, so the new list can be
                // shorter than the input.
                if(sequenceDocument == null) {
                    continue;
                }

                builder.addSequence(sequenceDocument, ProgressListener.EMPTY);
            }
            compositeProgress.beginNextSubtask();
            // If every sequence was dropped, ensureNonEmpty in the callback handles the empty list
            // later.
            sequences = builder.toSequenceListOnDiskDocument(compositeProgress);
        }
        // Runs before delivery, so the running counter falls before results are applied.
        onDone.run();

        Runnable resultsRunnable = new Runnable() {
            @Override
            public void run() {
                // Results of a cancelled run are thrown away even if the list was built.
                if(!progress.isCanceled()) {
                    callback.onDocumentResults(sequences, summary);
                }
            }
        };

        Utils.runOnSwingThread(resultsRunnable);
    }

    /**
     * Returns the sequence produced by applying the result, which may be null. Callers decide what
     * a null means.
     */
    private static SequenceDocument applyResult(SequenceDocument sequence, AnnotationGeneratorResult result) {
        SequenceDocument sequenceDocument = result.createNewSequenceWhenAppliedTo(sequence);
        return sequenceDocument;
    }

    /**
     * Receives a finished run on the Swing thread. onResults handles per-document results and
     * onDocumentResults handles a rebuilt sequence list.
     */
    interface ResultsCallback {
        void onResults(List<AnnotationGeneratorResult> results);
        void onDocumentResults(DefaultSequenceListDocument sequences, ResultSummary results);
    }

    private SequenceViewerManager manager;
    /**
     * The restriction generator is recognised by this unique id. For it, runGenerator does not
     * require every sequence to be editable.
     */
    public static final String RESTRICTION_GENERATOR_CLASS = "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator";

    public SequenceViewerAnnotationGenerators(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * Groups every registered annotation generator by action name and makes one action per name,
     * so generators sharing a menu name share one action. The order of actions follows the
     * multimap's key set.
     */
    public List<GeneratorAction> createGeneratorActions() {
        List<GeneratorAction> out = new ArrayList<GeneratorAction>();
        Multimap<String, SequenceAnnotationGenerator> generatorsByActionOptionName = ArrayListMultimap.create();

        List<SequenceAnnotationGenerator> annotationGenerators = PluginUtilities.getSequenceAnnotationGenerators();

        for (SequenceAnnotationGenerator generator : annotationGenerators) {
            generatorsByActionOptionName.put(generator.getActionOptions().getName(), generator);
        }

        Set<String> actionNames = generatorsByActionOptionName.keySet();
        for (String actionName : actionNames) {
            List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>(generatorsByActionOptionName.get(actionName));
            out.add(new GeneratorAction(generators));
        }

        return out;
    }

    /**
     * One menu action for one or more generators that share an action name. It is enabled while
     * any of them accepts the viewer's current documents.
     */
    public class GeneratorAction extends NordedexAction {

        private final List<SequenceAnnotationGenerator> generators;

        public GeneratorAction(List<SequenceAnnotationGenerator> generators) {
            // The first generator's action options define the action's name and look. The list
            // must not be empty, since get(0) would fail.
            super(generators.get(0).getActionOptions());
            for (SequenceAnnotationGenerator generator : generators) {
                if (!generator.getActionOptions().getName().equals(generators.get(0).getActionOptions().getName())) {
                    throw new IllegalArgumentException("Shared generators must have the same action option name");
                }
            }
            this.generators = generators;
            // The enabled state is computed once here and changes later only through further
            // checkEnabled calls.
            checkEnabled();
        }

        public void checkEnabled() {
            boolean runnable = false;
            for (SequenceAnnotationGenerator generator : generators) {
                // Every generator is tested, and a single accepting generator is enough to enable
                // the action.
                if (testEnabled(generator)) {
                    runnable = true;
                }
            }
            setEnabled(runnable);
        }

        /**
         * Reports only the first generator's class, even when several share the action.
         */
        public String getGeneratorClassName() {
            return generators.get(0).getClass().getName();
        }

        private boolean signatureAccepts(SequenceAnnotationGenerator generator, AnnotatedPluginDocument... selectedDocuments) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocuments));
        }

        /**
         * Decides whether a generator could run on what the viewer shows. For alignments it tries
         * the tracked alignment document, then the fallback document. Otherwise it tries all
         * tracked documents together, then one representative document: the first document, or the
         * fallback when that first document is a sequence list.
         */
        private boolean testEnabled(SequenceAnnotationGenerator generator) {
            if (manager.isAlignment()) {
                AnnotatedPluginDocument alignmentDoc = manager.documentTracker.track(manager.getDocumentAt(0, false, true), true);
                if (signatureAccepts(generator, alignmentDoc)) return true;
                alignmentDoc = getFallbackDocument(manager);
                if(signatureAccepts(generator, alignmentDoc)) {
                    return true;
                }
            } else {
               // Passes all viewer documents through the tracker and tests them together.
               if(signatureAccepts(generator, manager.documentTracker.trackAll(manager.getDocuments(), false))) {
                   return true;
               }
               AnnotatedPluginDocument representativeDocument = manager.getDocumentAt(0, false, true);
               if(SequenceListDocument.class.isAssignableFrom(representativeDocument.getDocumentClass())) {
                   // use the fallback document for list documents
                   representativeDocument = getFallbackDocument(manager);
               }
               // The representative is passed through the document tracker before the signature
               // test, as in the other branches.
               representativeDocument = manager.documentTracker.track(representativeDocument, false);
               return signatureAccepts(generator, representativeDocument);
            }
            return false;
        }

        /**
         * Runs exactly one generator per invocation. Outside alignments, a generator that accepts
         * the fallback document wins even if an earlier one matches the selection. For example,
         * with [A, B] where only B accepts the fallback, B runs. Otherwise the first generator
         * that passes testEnabled runs.
         */
        public void actionDone(ActionEvent e) {
            if (!manager.isAlignment()) {
                // Prefer a generator that accepts the fallback document
                for (SequenceAnnotationGenerator generator : generators) {
                    if (signatureAccepts(generator, getFallbackDocument(manager))) {
                        runGenerator(generator);
                        return;
                    }
                }
            }

            // Otherwise run the first generator that fits the current selection
            for (SequenceAnnotationGenerator generator : generators) {
                if (testEnabled(generator)) {
                    runGenerator(generator);
                    return;
                }
            }
            // Reached only if no generator passes testEnabled at the time of the action.
            throw new IllegalStateException("generator isn't enabled");
        }
    }

    /**
     * Returns the graph fallback when nucleotide graphs are enabled, otherwise a sequence fallback
     * in the viewer's alphabet.
     */
    private static AnnotatedPluginDocument getFallbackDocument(SequenceViewerManager manager) {
        if(manager.nucleotideGraphs.isEnabled()) {
            return FallbackDocuments.graphDocument();
        }
        return FallbackDocuments.sequenceDocument(manager.isNucleotide());
    }

    /**
     * A hidden field that carries the database uid of the viewer's original document on in-memory
     * copies given to the generator. recordOriginalDatabase sets it, and both callback methods
     * clear it to null on each input document once results arrive.
     */
    private static final DocumentField originalDatabaseUidField = new DocumentField("originalDatabaseUID", "Gets assigned when dealing with a document in memory; Stores the UID of the database of the original document", "original_database_uid", String.class, false, false);

    /**
     * @param generator the generator to run
     */
    public void runGenerator(final SequenceAnnotationGenerator generator) {

        // The checks run in order: editing allowed, generator not handled by a generator panel,
        // range editable, single-sequence confirmation. If any check fails, the call ends with no
        // work started.
        if(!manager.editing.confirmEditingEnabled(false)) {
            return; // not allowed to edit
        }

        // Generators claimed by either generator panel are run through those panels, not from
        // here.
        if(manager.controls.generatorPanel.handles(generator) || manager.controls.secondaryGeneratorPanel.handles(generator)) {
            return; // these generators are handled by their own controls
        }

        final int sequenceCount = manager.getSequenceCount();

        // Every generator except the restriction one requires the whole range to be editable.
        boolean mustbeAllEditable = !generator.getUniqueId().equals(RESTRICTION_GENERATOR_CLASS);

        // The editability check applies only when there is neither alignment data nor a sequence
        // list document.
        if(manager.getAlignmentData() == null && manager.getSequenceListDocument() == null && !manager.editing.confirmRangeEditable(0, sequenceCount, mustbeAllEditable)) {
            return;  // editing not allowed
        }

        if(confirmSingleSequenceOnly()) {
            return;
        }

        // docs stays null until a branch fills it. gapsRemoved records that the inputs are
        // gap-free copies of alignment rows, which changes how the selection is converted below.
        AnnotatedPluginDocument[] docs = null;
        boolean gapsRemoved = false;

        if(manager.isAlignment()) {
            // With a tree shown, a fresh alignment document is built; otherwise a copy of the
            // first document is used.
            AnnotatedPluginDocument alignment = manager.sequenceTree.getTree() != null ? manager.createAlignmentDocument() : manager.getDocumentCopy(0);
            if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(alignment))) {
                docs = new AnnotatedPluginDocument[] { alignment };
                // The uid is recorded before tracking, so the tracked document carries it.
                recordOriginalDatabase(alignment, 0);
                docs[0] = manager.documentTracker.track(alignment, true);
            }
        }

        if(docs == null) {
            // Used when the viewer is not an alignment or the generator rejects the alignment:
            // there is one input per sequence.
            docs = new AnnotatedPluginDocument[sequenceCount];
            Logs.infoButNotToStandardOut("About to run "+generator.getActionOptions().getName()+" on "+sequenceCount + " sequences");
            if(manager.isAlignmentLoaded()) {
                // Warns above 10,000 sequences, or when the first document's getSize exceeds
                // 100,000,000. The text says "very slow" above 100,000 sequences.
                if(sequenceCount > 10000 || manager.getDocument(0).getSize() > 100000000L) {
                    String alignment_contig = manager.isContig() ? "contig" : "alignment";
                    String message = "'" + generator.getActionOptions().getName() + "' is not designed to work on "+alignment_contig+"s." +
                            "<br><br> If you continue it will be invoked separately on each of the individual sequences in the "+alignment_contig+"." +
                            " With " + StringUtilities.commaFormat(sequenceCount) + " sequences this is <b>likely to be " + (sequenceCount > 100000 ? "very " : "") + "slow and may cause " + Geneious.getName() + " to stop responding</b>." +
                            "<br><br>If appropriate, you should run 'Generate Consensus Sequence' first, then run '"+generator.getActionOptions().getName() + "' on that instead." +
                            "<br><br>Are you sure you want to continue anyway?";

                    final String continueString = "Continue";
                    final String cancelString = "Cancel";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {continueString, cancelString}, "Not designed for "+alignment_contig+"s", manager.component, Dialogs.DialogIcon.WARNING);
                    // Cancel is the default button, so accepting the dialog without choosing does
                    // not start a long run.
                    dialogOptions.setDefaultButton(cancelString);


                    String choice = Dialogs.showDialog(dialogOptions, message);
                    if(choice != continueString) {
                        return;
                    }
                    // After the user continues, the event is reported and the warning text is
                    // logged.
                    TalkBackDialog.reportEvent("PotentialHangRunningAnnotationGeneratorOnBigAlignment");
                    Logs.warning("Continuing anyway, despite this warning: "+message);
                }

                // Each alignment row becomes a gap-free sequence document. Memory is checked every
                // 100 rows, starting at row 0, and the run is abandoned with a message when
                // isAvailableMemoryLessThan(100) is true.
                for(int i=0; i < sequenceCount; i++) { // remove gaps
                    if(i % 100 == 0) {
                        if(SystemUtilities.isAvailableMemoryLessThan(100L)) {
                            Dialogs.showMessageDialog("There isn't enough free memory to run on these " + sequenceCount + " sequences. " + ErrorUtilities.LOW_MEMORY_HINT);
                            return;
                        }
                    }
                    SequenceDocument seq = SequenceExtractionUtilities.removeGaps(manager.getSequence(i));
                    gapsRemoved = true;
                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(seq);
                    recordOriginalDatabase(doc, i);
                    // Tracked copies are stored by row index, so docs[i] stays aligned with row i.
                    docs[i] = manager.documentTracker.track(doc, false);
                }
            }
            else if(manager.getSelectedSequenceIndex() < 0 && isPerSequenceAllowed(generator) && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(manager.getDocuments()))) {
                // Applies when no sequence is selected and the generator may run per sequence and
                // accepts the viewer documents. A sequence list's documents are passed as they
                // are; otherwise each sequence's tracked document is collected.
                if(manager.getSequenceListDocument() != null) {
                    docs = manager.getDocuments();
                }
                else {
                    // A LinkedHashSet drops duplicates when several sequences resolve to one
                    // tracked document while keeping first-seen order, so docs can be shorter than
                    // sequenceCount.
                    Set<AnnotatedPluginDocument> toProcess = new LinkedHashSet<AnnotatedPluginDocument>();
                    for(int i=0; i < sequenceCount; i++) {
                        AnnotatedPluginDocument doc = manager.getDocumentAt(i, false, false);
                        toProcess.add(manager.documentTracker.track(doc, false));
                    }
                    docs = toProcess.toArray(new AnnotatedPluginDocument[toProcess.size()]);
                }
             }
            else {
                RunnableWithProgress<AnnotatedPluginDocument[]> runnable;
                // Runs on the whole list as one document when a sequence list document is open, or
                // when the viewer has a single sequence list that the generator accepts. && binds
                // before ||, so the signature test applies only to the second case.
                if(manager.getSequenceListDocument() != null || manager.hasSingleSequenceList(true) && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(manager.getDocuments()))) {
                    // Run on the whole list as a single document
                    runnable = new RunnableWithProgress<AnnotatedPluginDocument[]>() {
                        @Override
                        public AnnotatedPluginDocument[] run(ProgressListener listener) {
                            // Progress is split into two halves: loading sequences, then wrapping
                            // the list.
                            CompositeProgressListener progress = new CompositeProgressListener(listener, 2);
                            DefaultSequenceListDocument listDocument = manager.getSequenceListDocument();
                            // Without an open list document, every sequence is loaded and a list
                            // holding both types is built. A null sequence or a cancellation
                            // returns null, which ends runGenerator.
                            if (listDocument == null) {
                                List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
                                for (int seqIndex = 0; seqIndex < sequenceCount; seqIndex++) {
                                    SequenceDocument sequence = manager.loadSequence(seqIndex, true);
                                    if (sequence == null) {
                                        return null;
                                    }
                                    sequences.add(sequence);
                                    if (progress.setProgress(seqIndex, sequenceCount)) {
                                        return null;
                                    }
                                }
                                listDocument = DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY);
                            }
                            progress.beginNextSubtask();
                            if (progress.isCanceled()) {
                                return null;
                            }

                            // Wrapping can take a while, so it gets its own progress half and its
                            // own cancellation check.
                            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(listDocument, progress);
                            if (progress.isCanceled()) {
                                return null;
                            }
                            recordOriginalDatabase(annotatedDocument, 0);
                            return new AnnotatedPluginDocument[] { annotatedDocument };
                        }
                    };
                } else {
                    // Otherwise makes one editable document per sequence, tracked and tagged with
                    // the original database uid. A null editable document, a cancellation, or low
                    // memory returns null; memory is checked at i = 100, 200 and so on.
                    runnable = new RunnableWithProgress<AnnotatedPluginDocument[]>() {
                        @Override
                        public AnnotatedPluginDocument[] run(ProgressListener listener) {
                            AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[sequenceCount];
                            for (int i = 0; i < sequenceCount; i++) {
                                if (listener.setProgress(i, sequenceCount)) {
                                    return null;
                                }
                                if (i > 0 && i % 100 == 0) {
                                    if (SystemUtilities.isAvailableMemoryLessThan(100L)) {
                                        String message = "There is not enough free memory to run this operation on all these sequences.";
                                        if (manager.editing.hasPendingEdits()) {
                                            message += " Try saving changes first to reduce memory usage and improve performance.";
                                        }
                                        Dialogs.showMessageDialog(message);
                                        return null;
                                    }
                                }

                                AnnotatedPluginDocument doc = manager.getEditableDocument(i);
                                if (doc == null) {
                                    return null;
                                }
                                recordOriginalDatabase(doc, i);
                                docs[i] = manager.documentTracker.track(doc, false);
                            }
                            if (listener.isCanceled()) {
                                return null;
                            }
                            return docs;
                        }
                    };
                }
                // Prepares the documents under a progress dialog. A null result means cancellation
                // or failure, and then nothing runs.
                docs = manager.progressRunner.run("Preparing documents for operation...", true, false, runnable);
                if(docs == null) {
                    return;
                }
             }
        }

        // Convert the selection to a SelectionRange
        SequenceAnnotationGenerator.SelectionRange selectedRegion = null;

        // Copied into a new list so it can be reversed without touching the selection manager's
        // own list.
        final List<SequenceAnnotationWrapper> selectedAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        selectedAnnotations.addAll(manager.selectionManager.getSelectedAnnotations());

        // Selected regions are used when no annotation is selected, and always when gaps were
        // removed.
        if(selectedAnnotations.isEmpty() || gapsRemoved) {
            List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>(manager.selectionManager.getRegionSelection().getRegions());
            // Each new range receives the one built before it. Iterating in reverse therefore
            // makes the first region the last range created, which is the one handed to the
            // generator.
            Collections.reverse(selectedRegions);

            for (SelectedRegion s : selectedRegions) {
                Interval columns = s.getColumns();
                Interval rows = s.getRows();

                // A column interval directed left becomes a right-to-left range.
                SequenceAnnotationInterval.Direction direction = columns.isDirectedLeft()
                        ? SequenceAnnotationInterval.Direction.rightToLeft
                        : SequenceAnnotationInterval.Direction.leftToRight;

                // With gap-free inputs, each row gets its own range, converted from alignment
                // columns to residue indices through manager.residues. Rows are walked from last
                // to first. Negative rows are skipped, as are rows where either end has no residue
                // index.
                if(gapsRemoved) {
                    // Add seperate selection range for every selected residue
                    for (int i = rows.getMaxInclusive(); i >= rows.getMin(); i--) {
                        if (i < 0) {
                            continue;
                        }

                        int begin = columns.getMin();
                        // getMaxExclusive()-1 gives the inclusive last column. For example,
                        // columns [4, 9) give end 8.
                        int end = columns.getMaxExclusive()-1;

                        int begin_residue = manager.residues.toResidueIndex(i, begin, null);
                        int end_residue = manager.residues.toResidueIndex(i, end, null);

                        if(begin_residue < 0 || end_residue < 0) {
                            continue;
                        }

                        // A single-row range built in residue coordinates and chained to the
                        // previous range.
                        selectedRegion = new SequenceAnnotationGenerator.SelectionRange(
                                i,i,
                                begin_residue,
                                end_residue,
                                selectedRegion,
                                direction
                        );
                    }

                }
                else {
                    // Without gap removal, one range covers the whole region: rows min to
                    // maxExclusive-1 and columns min to maxExclusive-1, both inclusive.
                    selectedRegion = new SequenceAnnotationGenerator.SelectionRange(
                            rows.getMin(),
                            rows.getMaxExclusive()-1,
                            columns.getMin(),
                            columns.getMaxExclusive()-1,
                            selectedRegion,
                            direction
                    );

                }


            }
        }
        else {
            // Annotations are reversed for the same chaining order as regions.
            Collections.reverse(selectedAnnotations);
            for (SequenceAnnotationWrapper annotation : selectedAnnotations) {
                // Annotations without intervals are logged and skipped. With assertions enabled,
                // this fails instead.
                if (annotation.getNumberOfIntervals() == 0) {
                    Logs.info("Selected annotation with no intervals: "+annotation.getDescription()+" "+annotation.toString() + manager.getDebugDescription());
                    assert false: "Attempted to create a SelectionRange from a selected annotation with no intervals. Please send this document to Jessica.";
                    continue;
                }
                int residueCount = manager.residues.getResidueCount(annotation.getSequenceIndex());
                // createFromAnnotation receives the sequence's residue count, whether that
                // sequence is transformed, and the previous range.
                selectedRegion = SequenceAnnotationGenerator.SelectionRange.createFromAnnotation(annotation.getSequenceIndex(), annotation.getSequenceAnnotation(), residueCount, manager.isSequenceTransformed(annotation.getSequenceIndex()), selectedRegion);
            }
        }

        // Final copies so the anonymous callback can capture them.
        final AnnotatedPluginDocument[] finalDocuments = docs;
        final boolean finalGapsRemoved = gapsRemoved;
        ResultsCallback callback = new ResultsCallback() {
            @Override
            public void onResults(final List<AnnotationGeneratorResult> results) {
                // If the progress runner is busy, the same call is queued to run later and this
                // invocation stops.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onResults(results);
                    }
                };
                if(manager.progressRunner.deferIfBusy(runnable)) {
                    return;
                }

                // Clears the hidden uid tag from every input document now that results are back.
                for(AnnotatedPluginDocument doc : finalDocuments) {
                    doc.setHiddenFieldValue(originalDatabaseUidField, null);
                }

                // A change in sequence count during the run makes per-index results unusable, so
                // nothing is applied.
                if(sequenceCount != manager.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected "+sequenceCount+" but sequence viewer now has "+manager.getSequenceCount());
                    return;
                }

                // Accepts exactly one result per sequence, or one extra when an alignment is
                // loaded. For example, 5 sequences allow 5 results, or 6 with an alignment loaded.
                if(results == null || !(results.size() == sequenceCount || manager.isAlignmentLoaded() && results.size() == sequenceCount+1)) {
                    String message = results == null ? "The operation called "+generator.getUniqueId()+" returned null from generateAnnotations." : "The operation called "+generator.getUniqueId()+" returned the wrong number of results. It should have returned results for "+sequenceCount+" sequences but it returned " + results.size() + ".";
                    // Generators from the com.nordedex package or plugin throw with the viewer's
                    // details; other generators get a message dialog.
                    if(isNordedexGenerator(generator)) {
                        throw new RuntimeException(message + manager.getDetailedDescription());
                    }
                    Dialogs.showMessageDialog(message);
                    return;
                }

                ResultSummary summary = new ResultSummary();
                // For a single-sequence result list, only the result at its result index is
                // checked and counted; otherwise every result is.
                for(AnnotationGeneratorResult result : unwrapResults(results)) {
                    if(result == null) {
                        String message = "There is a bug in the plugin "+generator.getUniqueId()+". It returned a null entry in its list of results from generateAnnotations.";
                        if(isNordedexGenerator(generator)) {
                            throw new RuntimeException(message + manager.getDetailedDescription());
                        }
                        Dialogs.showMessageDialog(message);
                        return;
                    }

                    summary.addResult(result);
                    // Adjusts default track visibility before the edit is built from the results.
                    applyResultTracks(finalDocuments, result);
                }

                // The edit carries all results, whether gaps were removed, and the generator id.
                final AnnotationGeneratorEdit operationResult = new AnnotationGeneratorEdit(results, finalGapsRemoved, generator.getUniqueId());

                // After the viewer is disposed, the edit is applied directly to the documents by
                // their URNs. Otherwise it goes through the live viewer's editing once canApply
                // succeeds, followed by a status message, a focus request and expansion of the
                // annotations section.
                if(manager.isDisposed()) {
                    SequenceViewerEditing.applyOperationResult(manager.getAlignmentUrns(), operationResult, sequenceCount);
                }
                else {
                    if(!operationResult.canApply(manager)) {
                        return;
                    }
                    manager.editing.applyEdit(operationResult, null);

                    manager.statusBar.showMessage(summary.summarize(generator), true);
                    manager.canvas.requestFocusInWindow();

                    // Expand annotations section if it isn't already
                    manager.controls.sidePanel.setExpanded("annotations", true, true);
                }
            }

            @Override
            public void onDocumentResults(final DefaultSequenceListDocument sequences, ResultSummary summary) {
                // Editing confirmation is asked only when something changed; an empty run still
                // shows its summary.
                if(summary.hasResults && !manager.editing.confirmEditingEnabled(false)) {
                    return;
                }

                if(sequenceCount != manager.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected "+sequenceCount+" but sequence viewer now has "+manager.getSequenceCount());
                    return;
                }

                for(AnnotatedPluginDocument doc : finalDocuments) {
                    doc.setHiddenFieldValue(originalDatabaseUidField, null);
                }

                // Replaces an empty rebuilt list with a one-placeholder list before it goes to
                // disk.
                final DefaultSequenceListDocument nonEmptySequences = ensureNonEmpty(sequences);

                // The replacement is applied only when at least one result is non-empty.
                final ReplaceSequenceListDocumentOnDisk onDisk = new ReplaceSequenceListDocumentOnDisk(nonEmptySequences);
                if(manager.isDisposed()) {
                    if(summary.hasResults) {
                        SequenceViewerEditing.applyOperationResult(manager.getAlignmentUrns(), onDisk, sequenceCount);
                    }
                }
                else {
                    if(summary.hasResults) {
                        manager.editing.applyAction(onDisk);
                    }
                    // The status message and action update happen even when nothing was replaced.
                    manager.statusBar.showMessage(summary.summarize(generator), true);
                    manager.actionsManager.updateActions();
                }
            }

            private DefaultSequenceListDocument ensureNonEmpty(DefaultSequenceListDocument sequences) {
                // When every sequence was dropped, returns a one-sequence on-disk list holding an
                // empty sequence named "Sequence Deleted" in the viewer's alphabet.
                if(sequences.getNucleotideSequences().size()+sequences.getAminoAcidSequences().size() == 0) {
                    // Insert a deleted placeholder
                    String name = "Sequence Deleted";
                    try {
                        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, manager.getAlphabet(), false);

                        SequenceDocument sequencePlaceHolder;
                        if(manager.isNucleotide()) {
                            sequencePlaceHolder = new DefaultNucleotideSequence(name, "");
                        }
                        else {
                            sequencePlaceHolder = new DefaultAminoAcidSequence(name, "");
                        }
                        builder.addSequence(sequencePlaceHolder, ProgressListener.EMPTY);
                        return builder.toSequenceListOnDiskDocument(ProgressListener.EMPTY);
                    }
                    catch (DocumentOperationException e) {
                        // A builder failure becomes unchecked because callback methods cannot
                        // throw the checked exception.
                        throw new RuntimeException(e);
                    }
                }
                return sequences;
            }
        };

        // Hands the inputs, the chained selection and the callback to the shared runner, which can
        // still stop at the options step.
        runGeneratorWithOptions(manager, generator, docs, selectedRegion, callback);
    }

    /**
     * Tags an in-memory document, one with no database, with the database uid of the viewer
     * document at the same index when that original has a database. Documents already in a
     * database are left alone.
     */
    private void recordOriginalDatabase(AnnotatedPluginDocument doc, int index) {
        if(doc.getDatabase() == null) {
            AnnotatedPluginDocument original = manager.getDocumentAt(index, false, false);
            if(original != null && original.getDatabase() != null) {
                DatabaseService database = original.getDatabase();
                if(database != null) {
                    doc.setHiddenFieldValue(originalDatabaseUidField, database.getUniqueID());
                }
            }
        }
    }

    /**
     * Checks the default visibility of each track the result adds.
     */
    private void applyResultTracks(AnnotatedPluginDocument[] document, AnnotationGeneratorResult result) {
        for(SequenceTrack track : result.getSequenceTracksToAdd()) {
            updateTrackVisibility(document, track);
        }
    }

    /**
     * If a track is visible by default on a document the viewer already shows, nothing changes. If
     * it names one of the new input documents instead, it moves to the viewer's only document when
     * there is exactly one, and is cleared to null otherwise. Tracks with no default document are
     * untouched.
     */
    private void updateTrackVisibility(AnnotatedPluginDocument[] newDocuments, SequenceTrack track) {
        if(track.getDocumentVisibleByDefaultOn() != null) {
            AnnotatedPluginDocument[] existingDocuments= manager.getDocuments();
            for(AnnotatedPluginDocument existing : existingDocuments) {
                if(existing.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                    return;
                }
            }
            for(AnnotatedPluginDocument newDocument : newDocuments) {
                if(newDocument.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                    if(existingDocuments.length == 1) {
                        track.setDocumentVisibleByDefaultOn(existingDocuments[0].getURN());
                    }
                    else {
                        track.setDocumentVisibleByDefaultOn(null);
                    }
                }
            }
        }
    }

    /**
     * These operations are invoked once per sequence.
     * This is only allowed if:
     * <ul>
     * <li>There is no gap shift</li>
     * <li>We aren't changing any sequences</li>
     * <li>The generator doesn't depend on any annotations of the sequence</li>
     * </ul>
     *
     * @param generator to determine if it depends on annotations or not
     * @return true if this generator can be invoked once per sequence
     */
    private boolean isPerSequenceAllowed(SequenceAnnotationGenerator generator) {
        // Order matters: an unsaved gap shift always forbids, no pending edits always allows, and
        // otherwise using input annotations or unsaved sequence changes forbid.
        if(manager.editing.hasUnsavedGapShift()) return false;
        if(!manager.editing.hasPendingEdits()) return true;
        if(generator.usesAnnotationsOnInputSequences() || manager.editing.hasUnsavedSequenceChanges()) return false;
        return true;
    }

    /**
     * Returns true only when the user cancels. The dialog appears only for a single sequence that
     * has more than one translated sequence, and it can be suppressed with its don't-show-again
     * key.
     */
    private boolean confirmSingleSequenceOnly() {
        if(manager.getSequenceCount() == 1 && manager.getTranslatedSequences() != null && manager.getTranslatedSequences().size() > 1) {
            // Display a warning
            final String CONTINUE_STRING = "Continue";
            final String CANCEL_STRING = "Cancel";

            String choice = Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(new String[] {CONTINUE_STRING, CANCEL_STRING},
                    "Operation will apply to single sequence only", manager.component, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>This operation will only be applied to the selected sequence.</b>" +
                    "<br><br>To apply it to all sequences, first select 'All Sequences' from the sequence selector controls on the right.</html>",
                    "annotationGeneratorOnSingleSequence", "Don't show again"
            );
            if(choice == CANCEL_STRING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwraps AnnotationGeneratorResultsOnSingleSequence to the one result at its result index.
     * Any other list is returned unchanged.
     */
    private static List<AnnotationGeneratorResult> unwrapResults(List<AnnotationGeneratorResult> results) {
        if(results instanceof AnnotationGeneratorResultsOnSingleSequence) {
            AnnotationGeneratorResultsOnSingleSequence singleSequence = (AnnotationGeneratorResultsOnSingleSequence)results;
            return Collections.singletonList(singleSequence.get(singleSequence.getResultIndex()));
        }
        else {
            return results;
        }
    }

    /**
     * Counts results for the status bar message. It has no locking of its own;
     * runGeneratorOnDocument locks it when the transformer uses it.
     */
    private static class ResultSummary {
        /**
         * totalResults sums the visible items of all results. sequencesWithResults counts results
         * whose item count is above zero.
         */
        int totalResults = 0;
        int sequencesWithResults = 0;
        boolean hasResidueChanges = false;

        /**
         * True once any added result is non-empty according to isEmpty. This is independent of the
         * visible counts.
         */
        boolean hasResults = false;

        /**
         * Each residue adjustment counts as one item, whether or not it has a new sequence; those
         * with a new sequence also set hasResidueChanges. Visible annotations add one per
         * interval, tracks add their annotation counts, and generated documents add one each. For
         * example, 2 adjustments, one visible annotation with 3 intervals and 1 generated document
         * give a count of 6.
         */
        public void addResult(AnnotationGeneratorResult result) {
            int count = 0;
            for(AnnotationGeneratorResult.ResidueAdjustment change : result.getResidueAdjustments()) {
                if(change.getNewSequence() != null) {
                    hasResidueChanges = true;
                    count++;
                }
                else {
                    count++;
                }
            }
            for(SequenceAnnotation annotation : result.getAnnotationsToAdd()) {
                // Annotations of invisible types, and those whose hidden qualifier equals "true"
                // in any case, are not counted.
                if (SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                    continue;
                }
                if (isHiddenResult(annotation)) {
                    continue;
                }
                count += annotation.getIntervals().size();
            }
            for(SequenceTrack track : result.getSequenceTracksToAdd()) {
                count += track.getSequenceAnnotationCount();
            }

            count += result.getGeneratedDocuments().size();

            totalResults += count;
            if(count > 0) sequencesWithResults++;

            if(!result.isEmpty()) {
                hasResults = true;
            }

        }

        private boolean isHiddenResult(SequenceAnnotation annotation) {
            return annotation.getQualifierValue(".hidden_Do Not Count As Generated Result").equalsIgnoreCase("true");
        }

        /**
         * Shows a "found no results" dialog when nothing was counted, outside tests, if the
         * generator asks for it; the dialog drops any "..." from the action name. The status text
         * counts sequences when residues changed and items otherwise, giving for example "Found 1
         * result" or "Found 1,234 results".
         */
        public String summarize(SequenceAnnotationGenerator generator) {
            if(totalResults == 0 && !TestGeneious.isRunningTest() && generator.showDialogIfNoResultsFound()) {
                Dialogs.showMessageDialog(generator.getActionOptions().getName().replace("...", "") + " found no results.", "No Results");
            }
            if(hasResidueChanges) {
                return "Found results on " + StringUtilities.commaFormat(sequencesWithResults)+" sequence"+(sequencesWithResults != 1 ? "s" : "");
            }
            else {
                return "Found " + StringUtilities.commaFormat(totalResults) + " result" + (totalResults != 1 ? "s" : "");
            }
        }
    }

    /**
     * True when the generator's class, or its plugin's class, is in the com.nordedex package. Such
     * generators get exceptions instead of dialogs when their results are malformed.
     */
    private static boolean isNordedexGenerator(SequenceAnnotationGenerator generator) {
        if(generator.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        GeneiousPlugin pluginForGenerator = PluginUtilities.getPluginForSequenceAnnotationGenerator(generator);
        if(pluginForGenerator != null && pluginForGenerator.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        return false;
    }
}
