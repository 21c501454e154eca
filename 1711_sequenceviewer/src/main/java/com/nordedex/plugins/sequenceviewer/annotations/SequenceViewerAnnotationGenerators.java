/*
 * Turns the sequence annotation generators registered with the plugin system into viewer actions
 * and runs a chosen one against what the viewer currently shows. runAnnotationGenerator runs on
 * the event thread and gathers input documents and a selection range from the viewer state. It
 * passes them, with a ResultsHandler, to runGeneratorInBackground, which obtains options on the
 * event thread and then starts a worker thread. When the viewer holds a sequence list document,
 * generateForDocument builds a whole replacement list and the handler swaps it in. Otherwise the
 * generator's per-sequence results come back through handleResults and are added as one
 * AnnotationResultsEdit. Each run is tracked in the instance's running count and progress-frame
 * list, so the viewer can ask whether work is still going on or cancel it all.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.talkback.client.TalkbackEvents;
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.OperationCallbacks;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationResultsEdit;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceSequenceListDocumentAction;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.ObjectiveCPools;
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
 * Each instance serves one viewer context. The static helpers receive that context explicitly and
 * reach this instance's bookkeeping fields through context.actions.annotationGenerators.
 */
public class SequenceViewerAnnotationGenerators {
    /**
     * Generator id compared in runAnnotationGenerator: for this id alone, checkCanEdit is told
     * that a single-sequence generator isn't possible.
     */
    public static final String RESTRICTION_ANALYSIS_GENERATOR_ID = "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator";

    /**
     * Static, so shared by every viewer in the process. While non-null, runGeneratorInBackground
     * applies these string values to the generator's options instead of showing the options
     * dialog, and any key the options reject stops the run with an IllegalStateException.
     */
    static Map<String, String> presetOptions = null;
    /**
     * Creates the map lazily on first use. A LinkedHashMap keeps insertion order, so values are
     * applied in the order they were put, and a repeated key overwrites the earlier value.
     */
    static void putPresetOption(String key, String value) {
        if(presetOptions == null) {
            presetOptions = new LinkedHashMap<String, String>();
        }
        presetOptions.put(key, value);
    }

    /**
     * Resolves options synchronously, then either applies preset options or shows the options
     * dialog. Only if that isn't cancelled does it start a worker thread that runs the generator
     * and posts results back to resultsHandler on the event thread. It returns without starting
     * anything if getting options throws or the dialog is dismissed.
     */
    private static void runGeneratorInBackground(final SequenceViewerContext context, final SequenceAnnotationGenerator generator,
                                                 final AnnotatedPluginDocument[] sequenceDocuments, final SequenceAnnotationGenerator.SelectionRange selectionRange,
                                                 final ResultsHandler resultsHandler) {
        // The options dialog and viewer state are used here, so the caller must be on the event
        // dispatch thread; the generator itself runs later on a separate thread.
        Utils.assertEventDispatchThread();
        com.nordedex.geneious.common.operations.OperationRegistry.recordOperation("Operation_" + generator.getUniqueId());

        // Computed once up front: true when the generator accepts the whole input array together.
        // In that case it is run once on all inputs with the selection range; otherwise it is run
        // on each document separately.
        final boolean signatureMatches = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceDocuments));
        // Records which documents the options were obtained for, so the options dialog is later
        // shown against the same documents.
        final AtomicReference<AnnotatedPluginDocument[]> usedDocuments = new AtomicReference<AnnotatedPluginDocument[]>();

        final Options options;
        try {
            // run simply delegates to compute. A DocumentOperationException thrown while getting
            // options is shown as an error and aborts the run before any progress frame exists.
            options = new com.nordedex.geneious.common.operations.OperationRegistry.ResultTask<Options>() {
                public Options compute() throws DocumentOperationException {
                    if(signatureMatches) {
                        usedDocuments.set(sequenceDocuments);
                        return generator.getOptions(sequenceDocuments, selectionRange);
                    }

                    // Falls back to the target document once every input document has been tried
                    for(int i = 0; ; i++) {
                        AnnotatedPluginDocument[] documents;
                        // Past the last input, the placeholder target document is tried only when
                        // the viewer has a sequence list document; otherwise no candidate remains
                        // and the run fails.
                        if(i >= sequenceDocuments.length) {
                            if(context.getSequenceListDocument() == null) {
                                throw new IllegalStateException("Didn't find any documents matching selection signature for " + generator.getNameInSequenceViewer());
                            }
                            documents = new AnnotatedPluginDocument[]{getTargetDocument(context)};
                        }
                        else {
                            documents = new AnnotatedPluginDocument[]{sequenceDocuments[i]};
                        }
                        // Set before the match test, so when the loop returns, usedDocuments holds
                        // exactly the candidate the options came from.
                        usedDocuments.set(documents);
                        if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents))) {
                            return generator.getOptions(documents, null);
                        }
                    }
                }

                public Object run() throws DocumentOperationException {
                    return compute();
                }
            }.execute();
        } catch(DocumentOperationException e1) {
            ErrorUtilities.showError(e1);
            return;
        }
        // Preset options replace user interaction entirely. An unknown key dumps the full option
        // state to the log before failing.
        if(presetOptions != null) {
            for(Map.Entry<String, String> entry : presetOptions.entrySet()) {
                if(!options.setStringValue(entry.getKey(), entry.getValue())) {
                    Logs.info("options:\n" + options.getDescriptionAndState());
                    throw new IllegalStateException("key " + entry.getKey() + " isn't valid");
                }
            }
        } else {
            // A false return means the user cancelled; nothing is registered, counted or started.
            if(!PublicApiComponentsAccessor.showOptionsDialog(options, generator.getActionOptions().getName(), generator, Arrays.asList(usedDocuments.get()), selectionRange, null, true, context.dialogParent)) {
                return;
            }
        }
        UsageTrackingConstants.recordUsage("annotationGeneratorRunUniqueId=" + generator.getUniqueId());
        final String name = generator.getActionOptions().getName();

        // Registered before the worker starts, so hasRunningOperations and cancelAll cover this
        // run from the moment it is queued; finishedRunning undoes both.
        final ProgressFrame progress = new ProgressFrame(name, "Performing " + name);
        context.actions.annotationGenerators.runningProgressFrames.add(progress);
        context.actions.annotationGenerators.runningCount.incrementAndGet();

        // The operations-table callback is created only when this preference is on (default true).
        // With it off, the callback is null and both adding and removing it are skipped.
        boolean showAnnotationGenerators = UserEditablePreferences.getBooleanSettingIfNotPresent("OperationsTable.showAnnotationGenerators", true);
        final AnnotatedPluginDocument[] sequences = context.getDocuments();
        final OperationManagerCallback callback = showAnnotationGenerators ? OperationCallbacks.createOperationCallback(generator, sequenceDocuments, options, progress, sequences) : null;
        if(callback != null) {
            com.nordedex.geneious.common.operations.OperationRegistry.addCallback(callback);
        }
        // Called from several places: from generateForDocument, after per-document results and
        // from the finally block. The AtomicBoolean makes the decrement and callback removal
        // happen exactly once per run. The progress frame is removed later, through invokeLater on
        // the event thread.
        final Runnable finishedRunning = new Runnable() {
            final AtomicBoolean hasFinished = new AtomicBoolean(false);
            @Override
            public void run() {
                if(hasFinished.getAndSet(true)) {
                    return;
                }
                context.actions.annotationGenerators.runningCount.decrementAndGet();
                if(callback != null) {
                    com.nordedex.geneious.common.operations.OperationRegistry.removeCallback(callback);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        context.actions.annotationGenerators.runningProgressFrames.remove(progress);
                    }
                });
            }
        };

        // One subtask when the generator runs once on all inputs, otherwise one per input
        // document. For example, four documents run separately each get about a quarter of the
        // progress bar.
        final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, signatureMatches ? 1 : sequenceDocuments.length);
        final Runnable runnable = new Runnable() {
            public void run() {
                // Holds the pool from ObjectiveCPools.createPool, created inside the task, so the
                // finally block can release it whichever way the task ends.
                final AtomicReference<Proxy> proxyRef = new AtomicReference<Proxy>();
                try {
                    new com.nordedex.geneious.common.operations.OperationRegistry.Task() {
                        public void perform() throws DocumentOperationException {
                            Proxy pool = ObjectiveCPools.createPool();
                            proxyRef.set(pool);
                            // A viewer backed by a sequence list document takes a separate path
                            // that produces a replacement document. generateForDocument posts to
                            // handleDocumentResult itself, so this branch returns without calling
                            // handleResults.
                            DefaultSequenceListDocument sequenceList = context.getSequenceListDocument();
                            if(sequenceList != null) {
                                generateForDocument(context, context.isNucleotide(), sequenceList, generator, progress, options, resultsHandler, finishedRunning, selectionRange);
                                progress.setComplete();
                                return;
                            }
                            List<AnnotationGeneratorResult> resultsFromEachDocument;
                            if(signatureMatches) {
                                // The signature is checked again on the worker thread. If the
                                // inputs no longer match, the run ends silently and the finally
                                // block still cleans up.
                                if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceDocuments))) {
                                    return;
                                }
                                resultsFromEachDocument = generator.generate(sequenceDocuments, selectionRange, compositeProgressListener, options);
                                // A cancelled progress frame ends the run without handing anything
                                // to the handler.
                                if(progress.isCanceled()) {
                                    return;
                                }
                            }
                            else {
                                // Per-document fallback: documents the generator rejects still get
                                // an empty result, so they keep a slot in the results list passed
                                // to handleResults.
                                resultsFromEachDocument = new ArrayList<AnnotationGeneratorResult>();
                                for(AnnotatedPluginDocument sequenceDocument : sequenceDocuments) {
                                    compositeProgressListener.beginSubtask();

                                    if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(sequenceDocument))) {
                                        resultsFromEachDocument.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
                                        continue;
                                    }
                                    List<AnnotationGeneratorResult> results1 = generator.generate(new AnnotatedPluginDocument[]{sequenceDocument}, null, compositeProgressListener, options);
                                    resultsFromEachDocument.addAll(results1);
                                    if(progress.isCanceled()) {
                                        return;
                                    }
                                }
                            }
                            // Progress is completed and the run uncounted before results are
                            // posted, so the viewer no longer reports this run as active while the
                            // handler applies results.
                            progress.setComplete();
                            finishedRunning.run();
                            final List<AnnotationGeneratorResult> finalResultsHere = resultsFromEachDocument;
                            Utils.runOnEventThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the event thread, because the user may
                                    // cancel after the worker finished but before this runnable
                                    // runs.
                                    if(!progress.isCanceled()) {
                                        resultsHandler.handleResults(finalResultsHere, options);
                                    }
                                }
                            });
                        }
                    }.execute();
                } catch(DocumentOperationException e2) {
                    // A cancellation exception from the generator marks the frame cancelled, so no
                    // error dialog appears. Other failures are shown unless the user had already
                    // cancelled.
                    if(e2.isCanceled()) {
                        progress.cancel();
                    }
                    if(progress.isCanceled()) {
                        return;
                    }
                    ErrorUtilities.showError(e2);
                } finally {
                    // Runs on every exit path, including early returns and exceptions. setComplete
                    // and finishedRunning are repeated here so that a run never stays counted as
                    // running.
                    ObjectiveCPools.releasePool(proxyRef.get());
                    progress.setComplete();
                    finishedRunning.run();
                }
            }
        };

        // A new thread is started for each run; nothing here limits how many runs proceed at once.
        Thread thread = new Thread(runnable, ".Run annotation generator '" + name + "'");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }
    /**
     * Progress frames of runs started from this viewer. They are added on the event thread and
     * removed through invokeLater once a run finishes.
     */
    private final List<ProgressFrame> runningProgressFrames = new ArrayList<ProgressFrame>();
    /**
     * Number of runs started and not yet finished. It is incremented before the worker starts and
     * decremented once by finishedRunning.
     */
    private final AtomicInteger runningCount = new AtomicInteger(0);
    /**
     * Only requests cancellation. Each worker notices it through its progress frame, and
     * finishedRunning removes the frame afterwards.
     */
    public void cancelAll() {
        for (ProgressFrame runningProgressFrame : runningProgressFrames) {
            runningProgressFrame.cancel(); 
        }
    }

    /**
     * True from the moment options are accepted until finishedRunning has run, which happens
     * before results reach the handler.
     */
    public boolean hasRunningOperations() {
        return runningCount.get() > 0;
    }


    /**
     * Runs on the worker thread for a viewer backed by a DefaultSequenceListDocument. It produces
     * a complete new list with each result applied, then hands it to handleDocumentResult on the
     * event thread. There are three strategies: the generator's own single-sequence generator; a
     * wrapper that calls generate once per sequence when the whole list doesn't match the
     * signature; or one generate call on the whole list, which must return one result per
     * sequence.
     */
    private static void generateForDocument(final SequenceViewerContext context, boolean nucleotide, DefaultSequenceListDocument document, final SequenceAnnotationGenerator generator,
                                            final ProgressFrame progressFrame, final Options options, final ResultsHandler resultsHandler, final Runnable finishedRunning, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGenerator = generator.getSingleSequenceGenerator(options);
        // Wraps only when the generator offers no single-sequence generator and also rejects the
        // list as a whole. If it accepts the list, the single-call branch below is used instead.
        if(singleSequenceGenerator == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(document)))) {
            singleSequenceGenerator = new SequenceAnnotationGenerator.SingleSequenceResultGenerator() {
                @Override
                public SequenceAnnotationGenerator.AnnotationGeneratorResult generate(PluginDocument annotatedPluginDocument, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progress) throws DocumentOperationException {
                    AnnotatedPluginDocument sequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(annotatedPluginDocument);
                    List<AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{sequenceDocument}, selectionRange, progress, options);
                    // Each wrapped call receives exactly one document, so any other number of
                    // results is treated as a generator error.
                    if(results.size() != 1) {
                        throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. " +
                                "Expected 1 but got " + results.size());
                    }
                    return results.get(0);
                }
            };
        }
        // Shared by the transformer calls and the final handler, so the status summary and the
        // no-results message reflect every sequence.
        final ResultCounter resultCounter = new ResultCounter();
        DefaultSequenceListDocument newSequenceList;
        if(singleSequenceGenerator != null) {
            final SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGeneratorFinal = singleSequenceGenerator;
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    // Each sequence is processed with no selection range and no progress
                    // reporting; overall progress comes from
                    // createNewDocumentByTransformingSequences.
                    AnnotationGeneratorResult result = singleSequenceGeneratorFinal.generate(sequence, null, ProgressListener.EMPTY);

                    // Tracks are added to the input sequence before the result is applied to it,
                    // so the sequence returned below is built from a sequence that already carries
                    // them.
                    AnnotationResultsEdit.prepareResult(context, result, generator.getUniqueId());
                    if(!result.getSequenceTracksToAdd().isEmpty()) {
                        AnnotationResultsEdit.addSequenceTracks(sequence, result.getSequenceTracksToAdd());
                    }
                    // Recording is synchronized on the counter because its plain int and boolean
                    // fields would lose updates if the transformer were called from more than one
                    // thread.
                    synchronized(resultCounter) {
                        resultCounter.recordResult(result);
                    }
                    return applyResultToSequence(sequence, result);
                }
            };
            // The target alphabet is chosen from the viewer's nucleotide flag.
            newSequenceList = document.createNewDocumentByTransformingSequences(nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, transformer, progressFrame);
        }
        else {
            // With unsaved edits the generator must see the current in-memory list, so a fresh
            // document is wrapped around it; otherwise the stored original document is used.
            AnnotatedPluginDocument searchAnnotatedDocument = context.documentEditor.hasUnsavedChanges() ? DocumentUtilities.createAnnotatedPluginDocument(document) : context.getOriginalDocument(0);
            // Weights 10:10:1 split the bar between generating, applying results and writing the
            // on-disk list. For example, the generate subtask covers 10 of 21 parts, about 48%.
            CompositeProgressListener progress = new CompositeProgressListener(progressFrame, new double[] {10, 10, 1});
            List<AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[] {searchAnnotatedDocument}, selectionRange, progress, options);

            // Only sequences of the viewer's alphabet are paired with results, by index.
            List<? extends SequenceDocument> sequences = nucleotide ? document.getNucleotideSequences() : document.getAminoAcidSequences();
            // A size mismatch means results can't be paired with sequences by index, so the run
            // fails rather than misapplying annotations. For example, 12 sequences and 11 results
            // throws.
            if(results.size() != sequences.size()) {
                throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. " +
                        "Expected " + sequences.size() + " but got " + results.size());
            }
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                    nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);

            progress.beginNextSubtask();

            AnnotationResultsEdit.prepareResults(context, results);

            for(int i = 0; i < sequences.size(); i++) {
                // setProgress returning true signals cancellation. It is raised as
                // DocumentOperationException.Canceled, so the caller's catch block marks the frame
                // cancelled instead of showing an error.
                if(progress.setProgress(i, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceDocument sequence = sequences.get(i);
                AnnotationGeneratorResult result = results.get(i);
                AnnotationResultsEdit.prepareResult(context, result, generator.getUniqueId());
                resultCounter.recordResult(result);
                SequenceDocument resultSequence = applyResultToSequence(sequence, result);
                // A null result sequence is left out of the new list, which is how a result can
                // remove sequences. The list can therefore end up empty; replaceIfEmpty handles
                // that later.
                if(resultSequence != null) {
                    builder.addSequence(resultSequence, ProgressListener.EMPTY);
                }
            }

            // Last subtask: writing the collected sequences into an on-disk list document.
            progress.beginNextSubtask();
            newSequenceList = builder.toSequenceListOnDiskDocument(progress);
        }
        // Released before posting to the event thread, as on the path in runGeneratorInBackground
        // that returns a result list.
        finishedRunning.run();
        Utils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Results of a run cancelled in the meantime are discarded.
                if(!progressFrame.isCanceled()) {
                    resultsHandler.handleDocumentResult(newSequenceList, resultCounter, options);
                }
            }
        });
    }

    /**
     * Every result is turned into a new sequence here, both in the transformer and in the builder
     * loop.
     */
    private static SequenceDocument applyResultToSequence(SequenceDocument sequence, AnnotationGeneratorResult result) {
        return result.createNewSequenceWhenAppliedTo(sequence);
    }

    /**
     * The viewer this instance serves. The instance methods use it, while the static methods take
     * a context parameter.
     */
    private final SequenceViewerContext sequenceViewer;

    public SequenceViewerAnnotationGenerators(SequenceViewerContext sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Groups generators by action name, so generators sharing a name become one action that picks
     * among them when run. The key iteration order of an ArrayListMultimap isn't guaranteed to
     * follow registration order.
     */
    public List<GeneratorAction> getGeneratorActions() {
        List<GeneratorAction> actions = new ArrayList<GeneratorAction>();
        Multimap<String, SequenceAnnotationGenerator> nameToGenerators = ArrayListMultimap.create();
        for(SequenceAnnotationGenerator generator : PluginUtilities.getSequenceAnnotationGenerators()) {
            nameToGenerators.put(generator.getActionOptions().getName(), generator);
        }
        for(String name : nameToGenerators.keySet()) {
            actions.add(new GeneratorAction(new ArrayList<SequenceAnnotationGenerator>(nameToGenerators.get(name))));
        }
        return actions;
    }

    /**
     * Carries results from the worker back to the code that set up the run; both methods are
     * invoked on the event thread. handleResults receives per-sequence results, and
     * handleDocumentResult receives a replacement sequence list with its tally.
     */
    private interface ResultsHandler {
        void handleResults(List<AnnotationGeneratorResult> results, Options options);
        void handleDocumentResult(DefaultSequenceListDocument result, ResultCounter resultCounter, Options options);
    }

    /**
     * Menu action for one or more generators that share an action name. It is enabled when any of
     * them accepts the viewer's current content, and running it picks one generator.
     */
    public class GeneratorAction extends NordedexAction {
        private final List<SequenceAnnotationGenerator> generators;

        public GeneratorAction(List<SequenceAnnotationGenerator> generators) {
            // The first generator supplies the action's options, so all of them must agree on the
            // name; the loop rejects mixed groups.
            super(generators.get(0).getActionOptions());
            for(SequenceAnnotationGenerator generator : generators) {
                if(!generator.getActionOptions().getName().equals(generators.get(0).getActionOptions().getName())) {
                    throw new IllegalArgumentException("Shared generators must have the same action option name");
                }
            }
            this.generators = generators;
            // The enabled state is computed here from the current viewer and changes only when
            // checkEnabled is called again.
            checkEnabled();
        }

        public void checkEnabled() {
            // The loop doesn't stop at the first match, so testEnabled runs for every generator.
            boolean enabled = false;
            for(SequenceAnnotationGenerator generator : generators) {
                if(testEnabled(generator)) {
                    enabled = true;
                }
            }
            setEnabled(enabled);
        }

        /**
         * Reports the class of the first generator only, even when several share the action.
         */
        public String getGeneratorClassName() {
            return generators.get(0).getClass().getName();
        }

        private boolean signatureAccepts(SequenceAnnotationGenerator generator, AnnotatedPluginDocument ... sequences) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequences));
        }

        /**
         * Decides whether a generator can run on what the viewer shows. For an alignment it first
         * tries the first annotated document, wrapped by documentWrapper, and then the placeholder
         * target document. Otherwise it tries all viewer documents together, then the first
         * document, using the placeholder target instead when that document is a sequence list.
         */
        private boolean testEnabled(SequenceAnnotationGenerator generator) {
            if(sequenceViewer.isAlignment()) {
                AnnotatedPluginDocument consensus = sequenceViewer.documentWrapper.wrapDocument(sequenceViewer.getAnnotatedDocument(0, false, true), true);
                if(signatureAccepts(generator, consensus)) {
                    return true;
                }
                AnnotatedPluginDocument targetDocument = getTargetDocument(sequenceViewer);
                return signatureAccepts(generator, targetDocument);
            }
            else {
                if(signatureAccepts(generator, sequenceViewer.documentWrapper.wrapDocuments(sequenceViewer.getDocuments(), false))) {
                    return true;
                }
                AnnotatedPluginDocument sequenceDocument = sequenceViewer.getAnnotatedDocument(0, false, true);
                if(SequenceListDocument.class.isAssignableFrom(sequenceDocument.getDocumentClass())) {
                    sequenceDocument = getTargetDocument(sequenceViewer);
                }
                sequenceDocument = sequenceViewer.documentWrapper.wrapDocument(sequenceDocument, false);
                return signatureAccepts(generator, sequenceDocument);
            }
        }

        /**
         * Outside alignments, it prefers the first generator in list order that accepts the
         * placeholder target document. Otherwise the first generator accepted by testEnabled runs.
         * Reaching the end means the action was triggered while no generator was enabled.
         */
        public void actionDone(ActionEvent actionEvent) {
            if(!sequenceViewer.isAlignment()) {
                for(SequenceAnnotationGenerator generator : generators) {
                    if(signatureAccepts(generator, getTargetDocument(sequenceViewer))) {
                        runAnnotationGenerator(generator);
                        return;
                    }
                }
            }
            for(SequenceAnnotationGenerator generator : generators) {
                if(testEnabled(generator)) {
                    runAnnotationGenerator(generator);
                    return;
                }
            }
            throw new IllegalStateException("generator isn't enabled");
        }
    }

    /**
     * Returns a placeholder document of the viewer's kind rather than a real one: the graph
     * document when graphs are shown, otherwise a nucleotide or protein dummy. It is used to test
     * generators and to get options from them when the real inputs are rejected.
     */
    private static AnnotatedPluginDocument getTargetDocument(SequenceViewerContext sequenceViewer) {
        if(sequenceViewer.graphOptions.isShowingGraphs()) {
            return DummyDocuments.getGraphDocument();
        }
        return DummyDocuments.getDummyDocument(sequenceViewer.isNucleotide());
    }

    /**
     * Hidden field written by attachDatabaseUid on in-memory input documents; both result handlers
     * clear it again once the run's results arrive.
     */
    private static final DocumentField ORIGINAL_DATABASE_UID_FIELD = new DocumentField("originalDatabaseUID",
            "Gets assigned when dealing with a document in memory; Stores the UID of the database of the original document",
            "original_database_uid", String.class, false, false);

    /**
     * Entry point for running one generator from the UI, on the event thread. The order of steps
     * matters: edit permission and side-panel handling come first, then confirmations, then
     * choosing the input documents, then the selection range. Only then is the background run
     * started, with a handler bound to this call's sequenceCount and inputs.
     */
    public void runAnnotationGenerator(final SequenceAnnotationGenerator generator) {
        if(!sequenceViewer.documentEditor.confirmEditable(false)) {
            return;
        }
        // Side panels may take over the generator entirely; if either of them reports handling it,
        // nothing more happens here.
        if(sequenceViewer.sidePanels.annotationHandler.handleGenerator(generator) || sequenceViewer.sidePanels.trackHandler.handleGenerator(generator)) {
            return;
        }

        final int sequenceCount = sequenceViewer.getSequenceCount();
        // False only for the one generator id declared above; the flag is passed to checkCanEdit.
        final boolean isSingleSequenceGeneratorPossible = !generator.getUniqueId().equals(RESTRICTION_ANALYSIS_GENERATOR_ID);
        // Edit permission is checked here only when the viewer is backed by neither an on-disk
        // list nor a sequence list document.
        if(sequenceViewer.getSequenceListOnDisk() == null && sequenceViewer.getSequenceListDocument() == null &&
                !sequenceViewer.documentEditor.checkCanEdit(0, sequenceCount, isSingleSequenceGeneratorPossible ))
        {
            return;
        }

        // A true return means the user cancelled, so the run stops.
        if(confirmSingleSequenceOnly()) {
            return;
        }

        AnnotatedPluginDocument[] sequenceDocuments = null;
        boolean perSequence = false;
        // For an alignment whose original document the generator accepts, the run uses a single
        // document. That document is the consensus when consensus options are set, otherwise the
        // first ungapped sequence, and perSequence stays false.
        if(sequenceViewer.isAlignment()) {
            AnnotatedPluginDocument consensusDocument = sequenceViewer.getOriginalDocument(0);
            if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(consensusDocument))) {
                sequenceDocuments = new AnnotatedPluginDocument[1];

                AnnotatedPluginDocument sequence = sequenceViewer.consensusControls.getConsensusOptions() != null ? sequenceViewer.getConsensusDocument() : sequenceViewer.getUngappedDocument(0);
                attachDatabaseUid(sequence, 0);
                sequenceDocuments[0] = sequenceViewer.documentWrapper.wrapDocument(sequence, true);
            }
        }

        if(sequenceDocuments == null) {
            sequenceDocuments = new AnnotatedPluginDocument[sequenceCount];

            Logs.infoButNotToStandardOut("About to run " + generator.getActionOptions().getName() + " on " + sequenceCount + " sequences");
            // With gapped sequences, each row is ungapped and wrapped as its own document.
            // perSequence then makes the selection range be built per row in ungapped coordinates.
            if(sequenceViewer.hasGappedSequences()) {
                if(confirmLargeRun(generator)) {
                    return;
                }

                for(int i = 0; i < sequenceCount; i++) {

                    // Memory is checked every 100 sequences, starting with the first (i = 0, 100,
                    // 200 and so on). A failed check aborts before any generator runs.
                    if(i % 100 == 0 && SystemUtilities.isAvailableMemoryLessThan(100)) {
                        Dialogs.showMessageDialog("There isn't enough free memory to run on these " + sequenceCount + " sequences. " + ErrorUtilities.LOW_MEMORY_ADVICE);
                        return;
                    }
                    SequenceDocument sequence = sequenceViewer.getGappedSequence(i);
                    // The generator sees each row without gaps, which is why selection positions
                    // are converted to ungapped coordinates further down.
                    sequence = SequenceExtractionUtilities.removeGaps(sequence);
                    perSequence = true;
                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    attachDatabaseUid(doc, i);
                    sequenceDocuments[i] = sequenceViewer.documentWrapper.wrapDocument(doc, false);

                }
            } else if(sequenceViewer.getSelectedSequenceIndex() < 0 && canRunOnDocuments(generator)
                    && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getDocuments()))) {
                // Reached when no single sequence is selected, canRunOnDocuments allows it and the
                // generator accepts all viewer documents together. The documents of a sequence
                // list document are used as they are; otherwise each sequence's source document is
                // wrapped.
                if(sequenceViewer.getSequenceListDocument() != null) {
                    sequenceDocuments = sequenceViewer.getDocuments();
                }
                else {
                    // The LinkedHashSet drops wrapped documents equal to one already added and
                    // keeps first-seen order. For example, if sequences 0 and 1 yield equal
                    // documents A and sequence 2 yields B, the inputs are [A, B].
                    Set<AnnotatedPluginDocument> allSources = new LinkedHashSet<AnnotatedPluginDocument>();
                    for(int i = 0; i < sequenceCount;i++) {
                        AnnotatedPluginDocument annotatedSeq = sequenceViewer.getAnnotatedDocument(i, false, false);
                        allSources.add(sequenceViewer.documentWrapper.wrapDocument(annotatedSeq, false));
                    }
                    sequenceDocuments = allSources.toArray(new AnnotatedPluginDocument[allSources.size()]);
                }
            } else {
                RunnableWithProgress<AnnotatedPluginDocument[]> runnable;

                // Per-sequence documents are built when there is no sequence list document and
                // either the originals can't be used or the generator rejects them together.
                // Otherwise all sequences are combined into one sequence list document.
                if(sequenceViewer.getSequenceListDocument() == null && (!sequenceViewer.canUseOriginalDocuments(true) || !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getDocuments())))) {
                    runnable = new RunnableWithProgress<AnnotatedPluginDocument[]>() {
                        public AnnotatedPluginDocument[] run(ProgressListener progressListener) {
                            AnnotatedPluginDocument[] sequenceDocuments = new AnnotatedPluginDocument[sequenceCount];
                            for(int i = 0; i < sequenceCount; i++) {
                                // A true return means cancelled. Returning null abandons the run
                                // through the null check after runWithProgress.
                                if(progressListener.setProgress(i, sequenceCount)) {
                                    return null;
                                }
                                // Unlike the gapped branch, the first check comes at i = 100, so
                                // 100 documents are created before memory is first checked. The
                                // message suggests saving when there are unsaved changes.
                                if(i > 0 && i % 100 == 0 && SystemUtilities.isAvailableMemoryLessThan(100)) {
                                    String msg = "There is not enough free memory to run this operation on all these sequences.";
                                    if(sequenceViewer.documentEditor.hasUnsavedChanges()) {
                                        msg += " Try saving changes first to reduce memory usage and improve performance.";
                                    }
                                    Dialogs.showMessageDialog(msg);
                                    return null;
                                }
                                AnnotatedPluginDocument sequence = sequenceViewer.createDocumentForSequence(i);
                                // If createDocumentForSequence returns null for any row,
                                // preparation is abandoned entirely.
                                if(sequence == null) {
                                    return null;
                                }
                                attachDatabaseUid(sequence, i);
                                sequenceDocuments[i] = sequenceViewer.documentWrapper.wrapDocument(sequence, false);
                            }
                            if(progressListener.isCanceled()) {
                                return null;
                            }
                            return sequenceDocuments;
                        }
                    };
                } else {
                    runnable = new RunnableWithProgress<AnnotatedPluginDocument[]>() {
                        public AnnotatedPluginDocument[] run(ProgressListener progress) {
                            // Two equal subtasks: collecting the sequences, which is skipped when
                            // a sequence list already exists, and wrapping the list in an
                            // annotated document.
                            CompositeProgressListener progressListener = new CompositeProgressListener(progress, 2);

                            DefaultSequenceListDocument sequenceList = sequenceViewer.getSequenceListDocument();
                            if(sequenceList == null) {
                                List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
                                for(int i = 0; i < sequenceCount; i++) {
                                    SequenceDocument sequence = sequenceViewer.getSequence(i, true);
                                    if(sequence == null) {
                                        return null;
                                    }
                                    sequences.add(sequence);
                                    if(progressListener.setProgress(i, sequenceCount)) {
                                        return null;
                                    }
                                }
                                // Sequences of both alphabets are combined into one list document.
                                sequenceList = DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY);
                            }
                            progressListener.beginNextSubtask();
                            if(progressListener.isCanceled()) {
                                return null;
                            }
                            AnnotatedPluginDocument searchAnnotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceList, progressListener);
                            if(progressListener.isCanceled()) {
                                return null;
                            }
                            // The combined document takes its database UID from the viewer's first
                            // document.
                            attachDatabaseUid(searchAnnotatedDocument, 0);
                            return new AnnotatedPluginDocument[]{searchAnnotatedDocument};
                        }
                    };
                }
                // Runs behind a progress dialog; a null result means preparation was cancelled or
                // failed, and nothing is run.
                sequenceDocuments = sequenceViewer.operationRunner.runWithProgress("Preparing documents for operation...", true, false, runnable);
                if(sequenceDocuments == null) {
                    return;
                }
            }
        }

        List<SequenceAnnotationWrapper> selectedAnnotations = new ArrayList<SequenceAnnotationWrapper>(sequenceViewer.selection.getSelectedAnnotations());

        SequenceAnnotationGenerator.SelectionRange selectionRange = null;
        // The region selection is used when no annotation is selected, and always in perSequence
        // mode, where each row gets its own range in ungapped coordinates.
        if(selectedAnnotations.isEmpty() || perSequence) {
            List<SelectedRegion> selectionIntervals = new ArrayList<SelectedRegion>(sequenceViewer.selection.getRegionSelection().getRegions());
            // Ranges form a chain, each new one taking the previous one as an argument. Reversing
            // first means the range built last, which is the one passed to the generator, belongs
            // to the first region.
            Collections.reverse(selectionIntervals);
            for(SelectedRegion selectedInterval : selectionIntervals) {
                Interval selectionInterval = selectedInterval.getResidueInterval();
                Interval positions = selectedInterval.getSequenceInterval();
                // A region dragged leftward becomes a right-to-left range; every range built from
                // this region shares that direction.
                SequenceAnnotationInterval.Direction direction = selectionInterval.isDirectedLeft() ? SequenceAnnotationInterval.Direction.rightToLeft
                        : SequenceAnnotationInterval.Direction.leftToRight;

                if(perSequence) {
                    // Rows are visited from the highest index down, so the lowest row's range is
                    // the one passed on, matching the reversed region order. Negative row indexes
                    // are skipped.
                    for(int i = positions.getMaxInclusive(); i >= (int)(positions.getMin()); i--) {
                        if(i < 0) {
                            continue;
                        }

                        // Converts the region's inclusive residue bounds to ungapped positions on
                        // row i. For example, min 10 and exclusive max 21 give 10 and 20, each
                        // mapped through toUngappedPosition; the row is dropped if either maps to
                        // a negative value.
                        int min = selectionInterval.getMin();
                        int max = selectionInterval.getMaxExclusive() - 1;
                        int min2 = sequenceViewer.coordinates.toUngappedPosition(i, min, null);
                        int max2 = sequenceViewer.coordinates.toUngappedPosition(i, max, null);
                        if(min2 >= 0 && max2 >= 0) {
                            // Each accepted row wraps the ranges built so far, giving one range
                            // per row.
                            selectionRange = new SequenceAnnotationGenerator.SelectionRange(i, i, min2, max2, selectionRange, direction);
                        }
                    }
                }
                else {
                    // Without perSequence, one range spans all selected rows, with the sequence
                    // and residue maxima made inclusive by subtracting one.
                    selectionRange = new SequenceAnnotationGenerator.SelectionRange((int)positions.getMin(), (int)positions.getMaxExclusive() - 1,
                        (int)selectionInterval.getMin(), (int)selectionInterval.getMaxExclusive() - 1, selectionRange, direction);
                }
            }
        }
        else {
            Collections.reverse(selectedAnnotations);
            for(SequenceAnnotationWrapper annotation : selectedAnnotations) {
                // An annotation with no intervals can't define a range. It is logged with the
                // viewer's debug info and skipped; the assertion fails only when assertions are
                // enabled.
                if(annotation.getNumberOfIntervals() == 0) {
                    Logs.info("Selected annotation with no intervals: " + annotation.getDebugName() + " " + annotation.toString() + sequenceViewer.getDebugInfo());
                    assert false : "Attempted to create a SelectionRange from a selected annotation with no intervals. Please send this document to Robin.";
                    continue;
                }
                int sequenceIndex = annotation.getSequenceIndex();
                // createFromAnnotation receives both the annotation's sequence index and its
                // gapped row offset, plus that sequence's length.
                int gappedSequenceIndex = sequenceViewer.coordinates.getSequenceOffset(sequenceIndex);
                SequenceAnnotation sequenceAnnotation = annotation.getSequenceAnnotation();
                selectionRange = SequenceAnnotationGenerator.SelectionRange.createFromAnnotation(sequenceIndex, sequenceAnnotation, gappedSequenceIndex, sequenceViewer.getSequenceLength(annotation.getSequenceIndex()), selectionRange);
            }
        }

        // Captured for the handler, which clears the hidden UID field on these documents and
        // checks new tracks against them.
        final AnnotatedPluginDocument[] targetDocuments = sequenceDocuments;
        final boolean perSequenceFinal = perSequence;

        // Built per call, so it compares against this call's sequenceCount and inputs; the viewer
        // may have changed while the worker ran.
        ResultsHandler resultsHandler = new ResultsHandler() {
            @Override
            public void handleResults(final List<AnnotationGeneratorResult> results, final Options options) {
                // If the viewer's operation runner is busy, the same call is queued to run again
                // later and this one returns.
                if(sequenceViewer.operationRunner.rescheduleIfBusy(new Runnable() {
                    public void run() {
                        handleResults(results, options);
                    }
                })) {
                    return;
                }
                for(AnnotatedPluginDocument annotatedPluginDocument : targetDocuments) {
                    // Cleared before the validity checks, so the hidden field is removed even when
                    // the results are then rejected.
                    annotatedPluginDocument.setHiddenFieldValue(ORIGINAL_DATABASE_UID_FIELD, null);
                }
                if(sequenceCount != sequenceViewer.getSequenceCount()) {
                    // Can't paste results because the number of sequences has changed since user selected them
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + sequenceCount + " but sequence viewer now has " + sequenceViewer.getSequenceCount());
                    return;
                }

                // Accepted result counts are exactly sequenceCount, or one more when the viewer
                // has gapped sequences. For example, with 8 sequences in an alignment, 8 or 9
                // results are accepted and 10 are rejected.
                if(results == null || !(results.size() == sequenceCount ||
                        (sequenceViewer.hasGappedSequences() && results.size() == sequenceCount + 1)))
                {
                    String errorMessage = results == null ? "The operation called " + generator.getUniqueId() + " returned null from generateAnnotations." :
                            "The operation called " + generator.getUniqueId() + " returned the wrong number of results. " +
                                    "It should have returned results for " + sequenceCount + " sequences but it returned " + results.size() + ".";
                    // Generators matched by isNordedexGenerator raise the problem as an exception
                    // with diagnostic info; other plugins only get a message dialog.
                    if(isNordedexGenerator(generator)) {
                        throw new RuntimeException(errorMessage + sequenceViewer.getDiagnosticInfo());
                    }
                    Dialogs.showMessageDialog(errorMessage);
                    return;
                }

                ResultCounter resultCounter = new ResultCounter();
                // When the list is a single-sequence wrapper, only the chosen entry is counted and
                // checked, but the full list still goes to AnnotationResultsEdit below.
                for(AnnotationGeneratorResult result : unwrapSingleSequenceResults(results)) {
                    if(result == null) {
                        String errorMessage = "There is a bug in the plugin " + generator.getUniqueId() + ". It returned a null entry in its list of results from generateAnnotations.";
                        if(isNordedexGenerator(generator)) {
                            throw new RuntimeException(errorMessage + sequenceViewer.getDiagnosticInfo());
                        }
                        Dialogs.showMessageDialog(errorMessage);
                        return;
                    }
                    resultCounter.recordResult(result);
                    // Tracks that point at one of the temporary input documents are redirected
                    // before the edit is built.
                    adjustTracksForResult(targetDocuments, result);
                }

                AnnotationResultsEdit edit = new AnnotationResultsEdit(results, perSequenceFinal, generator.getUniqueId());

                // With a linked editor the edit is applied there, and the local status and
                // no-results messages are not shown.
                if(sequenceViewer.hasLinkedEditor()) {
                    SequenceViewerEditing.applyEdit(sequenceViewer.getLinkedEditor(), edit, sequenceCount);
                }
                else {
                    // If canApply rejects the edit, nothing is added or reported.
                    if(!edit.canApply(sequenceViewer)) {
                        return;
                    }
                    sequenceViewer.documentEditor.addEdit(edit, null);

                    // Reporting runs after the edit is added, so the status bar summary describes
                    // what was just applied.
                    resultCounter.showNoResultsMessage(generator, options);
                    sequenceViewer.statusBar.setMessage(resultCounter.getSummary(), true);
                    sequenceViewer.sequencePanel.requestFocusInWindow();
                    sequenceViewer.sidePanels.displayOptions.setExpanded("annotations", true, true);
                }
            }

            @Override
            public void handleDocumentResult(final DefaultSequenceListDocument result, final ResultCounter resultCounter, final Options options) {
                // Edit permission is asked only when there is something to apply; a run with only
                // empty results still reports below.
                if(resultCounter.hasResults && !sequenceViewer.documentEditor.confirmEditable(false)) {
                    return;
                }
                if(sequenceCount != sequenceViewer.getSequenceCount()) {
                    // Can't paste results because the number of sequences has changed since user selected them
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + sequenceCount + " but sequence viewer now has " + sequenceViewer.getSequenceCount());
                    return;
                }
                for(AnnotatedPluginDocument annotatedPluginDocument : targetDocuments) {
                    annotatedPluginDocument.setHiddenFieldValue(ORIGINAL_DATABASE_UID_FIELD, null);
                }

                DefaultSequenceListDocument nonEmptyResult = replaceIfEmpty(result);

                ReplaceSequenceListDocumentAction action = new ReplaceSequenceListDocumentAction(nonEmptyResult);

                if(sequenceViewer.hasLinkedEditor()) {
                    // The whole sequence list is replaced only when some result is non-empty;
                    // otherwise the document is left untouched.
                    if(resultCounter.hasResults) {
                        SequenceViewerEditing.applyEdit(sequenceViewer.getLinkedEditor(), action, sequenceCount);
                    }
                }
                else {
                    if(resultCounter.hasResults) {
                        sequenceViewer.documentEditor.performAction(action);
                    }
                    resultCounter.showNoResultsMessage(generator, options);
                    sequenceViewer.statusBar.setMessage(resultCounter.getSummary(), true);
                    // Refreshes the viewer's actions after the possible replacement of the
                    // document.
                    sequenceViewer.actions.update();
                }
            }

            private DefaultSequenceListDocument replaceIfEmpty(DefaultSequenceListDocument result) {
                // If the sequence list is now empty, create a dummy empty sequence with a meaningful name
                if(result.getNucleotideSequences().size() + result.getAminoAcidSequences().size() == 0) {
                    String name = "Sequence Deleted";
                    // Builds a one-entry on-disk list in the viewer's alphabet that holds an empty
                    // sequence of the matching type. A failure to build it is rethrown unchecked.
                    try {
                        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, sequenceViewer.getAlphabet(), false);
                        SequenceDocument doc;
                        if(sequenceViewer.isNucleotide()) {
                            doc = new DefaultNucleotideSequence(name, "");
                        }
                        else {
                            doc = new DefaultAminoAcidSequence(name, "");
                        }
                        builder.addSequence(doc, ProgressListener.EMPTY);
                        result = builder.toSequenceListOnDiskDocument(ProgressListener.EMPTY);
                    } catch(DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
                return result;
            }
        };
        // The worker is started only from here; all the preparation above happens on the event
        // thread before it.
        runGeneratorInBackground(sequenceViewer, generator, sequenceDocuments, selectionRange, resultsHandler);
    }

    /**
     * Warns users if they try to run a plugin that isn't designed for big datasets that this may cause hangs
     * @param generator The generator about to be run
     * @return True if the user cancels the operation by not clicking continue, otherwise false.
     */
    private boolean confirmLargeRun(SequenceAnnotationGenerator generator) {
        // Only alignments are checked. For example, 50,000 sequences counts as huge and warns
        // "likely to be slow", while above 100,000 the warning says "very slow". A first original
        // document whose getSize exceeds 100,000,000 also counts as huge, whatever the sequence
        // count.
        if(sequenceViewer.isAlignment()) {
            int numberOfSequences = sequenceViewer.getSequenceCount();
            boolean isHugeDataset = numberOfSequences > 10000 || sequenceViewer.getOriginalDocument(0).getSize() > 100000000;
            if(isHugeDataset) {
                String datasetType = sequenceViewer.isContig() ? "contig" : "alignment";
                String message = "'" + generator.getActionOptions().getName() + "' is not designed to work on " + datasetType + "s.<br><br> " +
                                 "If you continue it will be invoked separately on each of the individual sequences in the " + datasetType + ". With " +
                                 StringUtilities.commaFormat(numberOfSequences) + " sequences this is <b>likely to be " + (numberOfSequences > 100000 ? "very " : "") +
                                 "slow and may cause " + Geneious.getName() + " to stop responding</b>.<br><br>" +
                                 "If appropriate, you should run 'Generate Consensus Sequence' first, then run '" +
                                 generator.getActionOptions().getName() + "' on that instead.<br><br>Are you sure you want to continue anyway?";
                String continueButton = "Continue";
                String cancelButton = "Cancel";
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{continueButton, cancelButton},
                        "Not designed for " + datasetType + "s", sequenceViewer.dialogParent, Dialogs.DialogIcon.WARNING);
                // Cancel is the default button, so the default choice aborts the run.
                dialogOptions.setDefaultButton(cancelButton);

                String button = Dialogs.showDialog(dialogOptions, message);

                // Any answer except Continue counts as cancel. Continuing is reported and logged
                // together with the warning text.
                if (button != continueButton) {
                    return true;
                }
                TalkbackEvents.report("PotentialHangRunningAnnotationGeneratorOnBigAlignment");
                Logs.warning("Continuing anyway, despite this warning: " + message);
            }
        }
        return false;
    }

    /**
     * Acts only on documents without a database of their own. It copies the database id of the
     * viewer's document at the same index into the hidden field, and writes nothing if that
     * document has no database either.
     */
    private void attachDatabaseUid(AnnotatedPluginDocument sequence, int i) {
        if(sequence.getDatabase() == null) {
            AnnotatedPluginDocument annotatedDocument = sequenceViewer.getAnnotatedDocument(i, false, false);
            if(annotatedDocument != null && annotatedDocument.getDatabase() != null) {
                DatabaseService database = annotatedDocument.getDatabase();
                if(database != null) {
                    sequence.setHiddenFieldValue(ORIGINAL_DATABASE_UID_FIELD, database.getUniqueID());
                }
            }
        }
    }

    private void adjustTracksForResult(AnnotatedPluginDocument[] targetDocuments, AnnotationGeneratorResult result) {
        for (SequenceTrack track : result.getSequenceTracksToAdd()) {
            adjustTrackVisibility(targetDocuments, track);
        }
    }

    /**
     * Keeps a track's default-visibility target pointing at a real viewer document. A null target,
     * or one already naming a viewer document, is left alone. A target naming a temporary input
     * document is moved to the single viewer document, or cleared when the viewer shows several.
     */
    private void adjustTrackVisibility(final AnnotatedPluginDocument[] targetDocuments, SequenceTrack track) {
        if (track.getDocumentVisibleByDefaultOn() == null) {
            return;
        }
        AnnotatedPluginDocument[] originalDocuments = sequenceViewer.getDocuments();
        for(AnnotatedPluginDocument originalDocument : originalDocuments) {
            if(originalDocument.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                return;
            }
        }
        for(AnnotatedPluginDocument targetDocument : targetDocuments) {
            if(targetDocument.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                if(originalDocuments.length == 1) {
                    track.setDocumentVisibleByDefaultOn(originalDocuments[0].getURN());
                }else {
                    track.setDocumentVisibleByDefaultOn(null);
                }
            }
        }
    }

    /**
     * Running directly on the stored documents is refused for read-only editors. With unsaved
     * changes it is allowed only if the generator ignores input annotations and no annotation
     * edits are pending.
     */
    private boolean canRunOnDocuments(SequenceAnnotationGenerator generator) {
        if(sequenceViewer.documentEditor.isReadOnly()) {
            return false;
        }
        if(!sequenceViewer.documentEditor.hasUnsavedChanges()) {
            return true;
        }
        return !generator.usesAnnotationsOnInputSequences() && !sequenceViewer.documentEditor.hasPendingAnnotationChanges();
    }

    /**
     * Checks whether this {@link #sequenceViewer} is displaying a single sequence only, out of two or more selectable sequences.
     * If so, asks the user whether the operation should go ahead on that sequence alone.
     *
     * @return True if the user chose to cancel, false otherwise.
     * @see #runAnnotationGenerator(com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator)
     */
    private boolean confirmSingleSequenceOnly() {
        // Applies only when one sequence is displayed out of more than one selectable; the dialog
        // key lets the user suppress the dialog for later runs.
        if(sequenceViewer.getSequenceCount() == 1 && sequenceViewer.getSelectableSequences() != null && sequenceViewer.getSelectableSequences().size() > 1) {
            final String cancelButton = "Cancel";
            String firstButton = "Continue";
            String resultButton = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions( new String[]{firstButton, cancelButton},
                    "Operation will apply to single sequence only", sequenceViewer.dialogParent, Dialogs.DialogIcon.INFORMATION),
                "<html><b>This operation will only be applied to the selected sequence.</b><br><br>" +
                        "To apply it to all sequences, first select 'All Sequences' from the sequence " +
                        "selector controls on the right.</html>", "annotationGeneratorOnSingleSequence", "Don't show again");
            return (cancelButton == resultButton);
        }
        return false;
    }

    /**
     * Unwraps a {@link AnnotationGeneratorResultsOnSingleSequence} to the single result at its result index.
     * If the results are not a {@link AnnotationGeneratorResultsOnSingleSequence},
     * then just returns the list given straight back.
     *
     * @param handleResultsBeingToHandle The results to unwrap
     */
    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> unwrapSingleSequenceResults(List<AnnotationGeneratorResult> handleResultsBeingToHandle) {
        // Only the entry at the wrapper's result index is returned, as a one-element list.
        if(handleResultsBeingToHandle instanceof AnnotationGeneratorResultsOnSingleSequence) {
            AnnotationGeneratorResultsOnSingleSequence annotationResults = (AnnotationGeneratorResultsOnSingleSequence) handleResultsBeingToHandle;
            return Collections.singletonList(annotationResults.get(annotationResults.getResultIndex()));
        }
        return handleResultsBeingToHandle;
    }

    /**
     * Tallies what a run produced, for the status bar summary and the no-results dialog.
     * hasResults decides whether a replacement list is applied and whether edit permission is
     * asked, while resultCount decides whether the no-results dialog appears.
     */
    private static class ResultCounter {
        int resultCount = 0;
        int sequencesWithResults = 0;
        boolean hasResidueChanges = false;
        boolean hasResults = false;

        /**
         * Counts every residue adjustment, every interval of visible, non-hidden annotations,
         * every annotation of each added track and every generated document. For example, 2
         * adjustments, one visible annotation with 3 intervals, a track with 4 annotations and 1
         * generated document add 10 to resultCount and 1 to sequencesWithResults.
         */
        public void recordResult(AnnotationGeneratorResult result) {
            int resultsForThisSequence = 0;
            for(AnnotationGeneratorResult.ResidueAdjustment adjustment : result.getResidueAdjustments()) {
                if(adjustment.getNewSequence() != null) {
                    hasResidueChanges = true;
                }
                resultsForThisSequence++;
            }
            for(SequenceAnnotation annotation : result.getAnnotationsToAdd()) {
                if(SequenceAnnotation.isInvisibleAnnotationType(annotation.getType()) || isHiddenAnnotation(annotation)) {
                    continue;
                }
                resultsForThisSequence += annotation.getIntervals().size();
            }
            for(SequenceTrack sequenceTrack : result.getSequenceTracksToAdd()) {
                resultsForThisSequence += sequenceTrack.getSequenceAnnotationCount();
            }
            resultsForThisSequence += result.getGeneratedDocuments().size();
            resultCount += resultsForThisSequence;
            if(resultsForThisSequence > 0) {
                sequencesWithResults++;
            }
            // hasResults is taken from result.isEmpty, independently of the tally above.
            if(!result.isEmpty()) {
                hasResults = true;
            }
        }

        private boolean isHiddenAnnotation(SequenceAnnotation annotation) {
            // An annotation is left out of the count when this qualifier equals "true", ignoring
            // case.
            String value = annotation.getQualifierValue(".hidden_Do Not Count As Generated Result");
            return value.equalsIgnoreCase("true");
        }

        public void showNoResultsMessage(SequenceAnnotationGenerator generator, Options options) {
            // Shown only when nothing was counted, not during tests, and when the generator asks
            // for it and supplies a non-null message.
            if(resultCount == 0 && !TestGeneious.isRunningTest() && generator.showDialogIfNoResultsFound()) {
                String message = generator.getMessageIfNoResultsFound(options);
                if(message != null) {
                    Dialogs.showMessageDialog(message, "No Results");
                }
            }
        }

        public String getSummary() {
            // With residue changes, the summary counts sequences rather than results. For example,
            // 3 sequences with results give "Found results on 3 sequences"; otherwise 10 results
            // give "Found 10 results" and 1 gives "Found 1 result".
            if(hasResidueChanges) {
                return "Found results on " + StringUtilities.commaFormat(sequencesWithResults) + " sequence" + (sequencesWithResults != 1 ? "s" : "");
            }
            else {
                return "Found " + StringUtilities.commaFormat(resultCount) + " result" + (resultCount != 1 ? "s" : "");
            }
        }
    }

    /**
     * A generator counts as Nordedex' if its own class or its plugin's class is in the
     * com.nordedex package.
     */
    private static boolean isNordedexGenerator(SequenceAnnotationGenerator generator) {
        if(generator.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        // Falls back to the class of the plugin that provides the generator; if no plugin is
        // found, the answer is false.
        GeneiousPlugin plugin = PluginUtilities.getPluginForSequenceAnnotationGenerator(generator);
        return plugin != null && plugin.getClass().getName().startsWith("com.nordedex.");
    }
}
