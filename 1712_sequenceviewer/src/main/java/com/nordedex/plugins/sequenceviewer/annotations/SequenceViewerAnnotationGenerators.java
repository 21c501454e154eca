/*
 * Runs sequence annotation generators from the sequence viewer. It builds one action per distinct
 * action name and picks which documents a generator sees: the alignment or a consensus,
 * gap-stripped copies of each sequence, the selected documents, or a sequence list prepared under
 * a progress dialog. It also turns selected annotations or regions into a chained selection range.
 * runGenerator gathers all of this on the event thread and passes it with a ResultHandler to
 * runAnnotationGenerator, which resolves options from a dialog or from putOption overrides and
 * starts a worker thread tracked by progressFrames and runningTasks. Results come back through the
 * handler either as per-sequence results, applied as an ApplyAnnotationGeneratorResults edit, or
 * as a whole replacement list, applied as a ReplaceSequencesEdit. The handler drops both kinds if
 * the sequence count changed in the meantime.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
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
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.ApplyAnnotationGeneratorResults;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceSequencesEdit;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.ProxyUtilities;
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

import org.apache.log4j.Logger;

public class SequenceViewerAnnotationGenerators {
    /**
     * Usage logger; runAnnotationGenerator writes each generator's unique id here, but only after
     * its options have been accepted.
     */
    private static final Logger logger = UsageTrackingConstants.getUsageLogger();

    /**
     * runGenerator compares generator ids against this one to turn off cached data when confirming
     * the editable range.
     */
    public static final String RESTRICTION_SITE_GENERATOR_ID = "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator";

    /**
     * Static and shared across every viewer. While non-null it replaces the options dialog in
     * runAnnotationGenerator, and its entries are applied in insertion order because the map is
     * linked.
     */
    static Map<String, String> optionOverrides = null;
    /**
     * Creates the map lazily on first use. Putting an existing key again overwrites its value but
     * keeps its original position in the iteration order.
     */
    static void putOption(String key, String value) {
        if(optionOverrides ==null) {
            optionOverrides = new LinkedHashMap<String, String>();
        }
        optionOverrides.put(key, value);
    }

    /**
     * Must be called on the event thread, which the first line asserts. It computes options, lets
     * the user confirm them (or applies overrides), registers a progress frame, and starts a
     * worker thread. If option computation fails or the dialog is dismissed, it returns before any
     * frame is registered or the running count changes.
     */
    private static void runAnnotationGenerator(final SequenceViewerManager manager, final SequenceAnnotationGenerator generator, final AnnotatedPluginDocument[] sourceDocuments, final SequenceAnnotationGenerator.SelectionRange selectionRange, final ResultHandler handler) {
        Utils.assertEventDispatchThread();
        com.nordedex.geneious.common.operations.OperationTracker.startOperation("Operation_" + generator.getUniqueId());

        // Computed once and used twice. It decides whether options come from the whole source
        // array with the selection range, and it sets the progress listener to one subtask or one
        // per source document.
        final boolean signatureMatches = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sourceDocuments));
        
        // Held in an AtomicReference so the anonymous tracked call can set it. The options dialog
        // later reads it to show the documents the options were built from.
        final AtomicReference<AnnotatedPluginDocument[]> selectedDocuments = new AtomicReference<AnnotatedPluginDocument[]>();
        Options options;
        try {
            // execute runs the tracked call, whose call method simply delegates to computeOptions.
            // A DocumentOperationException thrown there surfaces in the catch below.
            options = new com.nordedex.geneious.common.operations.OperationTracker.TrackedCall<Options>() {
                public Options computeOptions() throws DocumentOperationException {

                    if (signatureMatches) {
                        selectedDocuments.set(sourceDocuments);
                        return generator.getOptions(sourceDocuments, selectionRange);
                    }

                    // When the sources don't match as a group, each source is tried alone in
                    // order, and the first match supplies the options with a null selection range.
                    // For example, with three sources where only the second matches, i=0 fails and
                    // i=1 returns options built from sourceDocuments[1].
                    for (int i = 0; ; i++) {
                        AnnotatedPluginDocument[] documentsForOptions;
                        if (i < sourceDocuments.length) {
                            documentsForOptions = new AnnotatedPluginDocument[]{sourceDocuments[i]};
                        } else {
                            // past the source documents, fall back to the target document
                            if (manager.getSequenceListDocumentField() == null) {
                                // Once i passes the source array, the target document is used only
                                // when the viewer holds a sequence list field; otherwise the
                                // search stops with this exception.
                                throw new IllegalStateException("Didn't find any documents matching selection signature for " + generator.getNameInSequenceViewer());
                            }
                            // getTargetDocument gives a consensus when the tree has a selection,
                            // otherwise the selected sequence.
                            documentsForOptions = new AnnotatedPluginDocument[] {getTargetDocument(manager)};
                        }
                        // Updated on every attempt so that, when a match returns, it holds exactly
                        // the documents passed to getOptions.
                        selectedDocuments.set(documentsForOptions);
                        if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documentsForOptions))) {
                            return generator.getOptions(documentsForOptions, null);
                        }
                    }
                }

                // Entry point invoked by the tracked call's execute.
                public Object call() throws DocumentOperationException {
                    return computeOptions();
                }
            }.execute();
        } catch (DocumentOperationException e) {
            // The failure is reported to the user and the run is abandoned.
            ErrorUtilities.handleError(e);
            return;
        }
        if(optionOverrides!=null) {
            // Each override must be accepted by setStringValue. A rejected key first logs the full
            // option state for diagnosis and then throws.
            for (Map.Entry<String,String> entry : optionOverrides.entrySet()) {
                if (!options.setStringValue(entry.getKey(), entry.getValue())) {
                    DebugLog.log("options:\n" + options.getDescriptionAndState());
                    throw new IllegalStateException("key " + entry.getKey() + " isn't valid");
                }
            }
        }
        else if (!PublicApiComponentsAccessor.showOptionsDialog(options, generator.getActionOptions().getName(), generator, Arrays.asList(selectedDocuments.get()), selectionRange, null, true, manager.panel)) {
            // The dialog returned false, so no task is started.
            return;
        }
        // Logged only after options are settled, so dismissed dialogs are not counted as runs.
        logger.info("annotationGeneratorRunUniqueId=" + generator.getUniqueId());


        String taskName = generator.getActionOptions().getName();
        final ProgressFrame frame = new ProgressFrame(taskName, "Performing " + taskName);

        // Both are registered on the event thread before the worker starts, so hasRunningTasks is
        // already true and cancelAll already reaches this frame by the time the thread runs. The
        // static method reaches the instance state through the manager's annotationGenerators.
        manager.actions.annotationGenerators.progressFrames.add(frame);
        manager.actions.annotationGenerators.runningTasks.incrementAndGet();

        // Guarded by an AtomicBoolean so that the running count drops at most once, however many
        // times this runnable is invoked.
        final Runnable decrementRunning = new Runnable() {
            final AtomicBoolean decremented = new AtomicBoolean(false);
            public void run() {
                if(!decremented.getAndSet(true)) {
                    manager.actions.annotationGenerators.runningTasks.decrementAndGet();
                }
            }
        };

        // The frame is split into one subtask when the whole source array matched the signature,
        // otherwise one per source document; with five non-matching sources it has five subtasks.
        final CompositeProgressListener listener = new CompositeProgressListener(frame, signatureMatches ? 1 : sourceDocuments.length);
        Runnable annotationGenerationRunnable = new Runnable() {
            public void run() {
                // Holder for a Proxy that the task may set; it is passed to ProxyUtilities.release
                // in the finally block whatever the outcome.
                AtomicReference<Proxy> toDelete = new AtomicReference<Proxy>();
                try {
                    new AnnotationGenerationTask(this, toDelete).run();
                } catch (DocumentOperationException e) {
                    // A cancellation exception also marks the frame cancelled. Once the frame is
                    // cancelled, whatever the cause of the failure, the error is dropped silently
                    // instead of being reported.
                    if (e.isCanceled()) {
                        frame.cancel();
                    }
                    if (frame.isCanceled()) {
                        return;
                    }
                    ErrorUtilities.handleError(e);
                } finally {
                    // Runs on success, error and cancellation alike: release the proxy, complete
                    // the frame, drop the running count. The frame is removed from progressFrames
                    // on the event thread, where it was added.
                    ProxyUtilities.release(toDelete.get());
                    frame.setComplete();
                    decrementRunning.run();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            manager.actions.annotationGenerators.progressFrames.remove(frame);
                        }
                    });
                }
            }
        };
        // Worker thread named after the task, run at normal priority.
        Thread t = new Thread(annotationGenerationRunnable, ".Run annotation generator '" + taskName + "'");
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();

    }

    /**
     * Frames of runs in progress. They are added in runAnnotationGenerator on the event thread and
     * removed by an invokeLater once the worker finishes.
     */
    List<ProgressFrame> progressFrames = new ArrayList<ProgressFrame>();

    /**
     * Number of started runs whose worker has not yet reached its finally block.
     */
    private AtomicInteger runningTasks = new AtomicInteger(0);

    /**
     * Cancels every registered frame; workers learn of the cancellation through their progress
     * frames.
     */
    public void cancelAll() {
        for (ProgressFrame frame : progressFrames) {
            frame.cancel();
        }
    }

    public boolean hasRunningTasks() {
        return runningTasks.get() > 0;
    }

    /**
     * Produces a complete new sequence list with a generator's results applied, rather than
     * per-sequence edits. It runs on the calling thread, then runs onCompletion, then posts
     * handler.onDocument to the event thread unless the frame was cancelled. forNucleotides
     * selects both the alphabet of the new list and which sequences the per-document path reads.
     */
    static void generateAndDeliver(final SequenceViewerManager manager,
                                   boolean forNucleotides, final DefaultSequenceListDocument sourceDocument,
                                   final SequenceAnnotationGenerator generator,
                                   final ProgressFrame frame,
                                   Options options,
                                   final ResultHandler handler,
                                   Runnable onCompletion,
                                   SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {

        SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGenerator = generator.getSingleSequenceGenerator(options);
        // If the generator offers no single-sequence generator and won't accept the list as one
        // document, generate is wrapped so that it runs on one sequence at a time and must return
        // exactly one result per call.
        if (singleSequenceGenerator == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(sourceDocument)))) {
            singleSequenceGenerator = new SequenceAnnotationGenerator.SingleSequenceResultGenerator() {
                public SequenceAnnotationGenerator.AnnotationGeneratorResult generate(PluginDocument document, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progress) throws DocumentOperationException {
                    AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(document);
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{apd}, selectionRange, progress, options);
                    if(results.size()!=1) {
                        throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected 1 but got " + results.size());
                    }
                    return results.get(0);
                }
            };
        }

        // One summary collects every result so that a single status message can describe the whole
        // run.
        final ResultSummary summary = new ResultSummary();

        final DefaultSequenceListDocument resultSequences;
        if(singleSequenceGenerator!=null) {

            final SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGeneratorFinal = singleSequenceGenerator;
            // Each sequence is run with a null selection range and no progress reporting. Its new
            // track names are made unique within that sequence's own document, and the result is
            // then applied to build the replacement sequence.
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = singleSequenceGeneratorFinal.generate(sequence, null, ProgressListener.EMPTY);
                    if(!result.getSequenceTracksToAdd().isEmpty()) {
                        ApplyAnnotationGeneratorResults.uniquifyTrackNamesInDocument(sequence, result.getSequenceTracksToAdd());
                    }
                    // The lock is the summary object itself; the per-document branch below calls
                    // add without it because that loop runs on one thread.
                    synchronized (summary) {
                        // ResultSummary.add is not thread safe
                        summary.add(result);
                    }
                    return createSequenceFromResult(sequence, result);
                }
            };

            // The frame is the progress listener, so cancelling it stops the transformation.
            resultSequences = sourceDocument.createNewDocumentByTransformingSequences(forNucleotides ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, transformer, frame);
        }
        else {
            AnnotatedPluginDocument[] documentArray;
            // With unsaved changes, the generator sees a fresh wrapper around the in-memory list;
            // otherwise it gets the viewer's document at index 0.
            if (manager.editing.hasUnsavedChanges()) {
                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sourceDocument);
                documentArray = new AnnotatedPluginDocument[] {apd};
            }
            else {
                documentArray = new AnnotatedPluginDocument[] { manager.getDocument(0)};
            }
            // Progress is weighted 10, 10 and 1 across three phases: generation, applying results,
            // and building the new list. The two beginNextSubtask calls below move between these
            // phases.
            CompositeProgressListener progress = new CompositeProgressListener(frame, 10, 10, 1);
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> rawResults = generator.generate(documentArray, selectionRange, progress, options);
            List<SequenceDocument> sequences = forNucleotides ? sourceDocument.getNucleotideSequences() : sourceDocument.getAminoAcidSequences();
            // Requires one result per sequence of the chosen alphabet; a list with four nucleotide
            // sequences must yield exactly four results.
            if (rawResults.size() != sequences.size()) {
                throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected " + sequences.size() + " but got " + rawResults.size());
            }
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, forNucleotides ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);
            progress.beginNextSubtask();
            // Track names are made unique against the viewer before any result is applied.
            ApplyAnnotationGeneratorResults.uniquifyTrackNames(manager, rawResults);
            for (int i = 0; i < sequences.size(); i++) {
                // setProgress returns true once the user cancels, which is turned into a Canceled
                // exception.
                if (progress.setProgress(i, sequences.size())){
                    throw new DocumentOperationException.Canceled();
                }

                SequenceDocument sequenceDocument = sequences.get(i);
                // Results are matched to sequences by position: result i goes with sequence i.
                SequenceAnnotationGenerator.AnnotationGeneratorResult result = rawResults.get(i);
                summary.add(result);
                SequenceDocument newSequence = createSequenceFromResult(sequenceDocument, result);

                builder.addSequence(newSequence, ProgressListener.EMPTY);
            }

            progress.beginNextSubtask();
            resultSequences = builder.toSequenceListDocument(progress);
        }
        // Final copy so that the event-thread runnable can capture it.
        final DefaultSequenceListDocument document = resultSequences;

        // onCompletion runs on this thread before the handler is scheduled.
        onCompletion.run();

        Utils.invokeOnEventThread(new Runnable() {
            public void run() {
                // A cancelled run delivers nothing.
                if(!frame.isCanceled()) {
                    handler.onDocument(document, summary);
                }
            }
        });
    }

    /**
     * Builds the sequence produced by applying the result to the given one.
     */
    private static SequenceDocument createSequenceFromResult(SequenceDocument sequenceDocument, SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        return result.createNewSequenceWhenAppliedTo(sequenceDocument);
    }

    /**
     * Viewer this instance serves; the instance methods read its state and apply edits to it.
     */
    private SequenceViewerManager manager;

    public SequenceViewerAnnotationGenerators(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * Groups every registered generator by action name into one GeneratorAction each. Within a
     * group, generators keep their registration order; across groups, the order follows the
     * multimap's key order.
     */
    public List<GeneratorAction> getGeneratorActions() {
        List<GeneratorAction> actions = new ArrayList<GeneratorAction>();

        // generators that have the same action name are combined into a single action
        Multimap<String, SequenceAnnotationGenerator> namesToGenerators = ArrayListMultimap.create();
        List<SequenceAnnotationGenerator> sequenceAnnotationGenerators = PluginUtilities.getSequenceAnnotationGenerators();
        for (SequenceAnnotationGenerator sequenceAnnotationGenerator : sequenceAnnotationGenerators) {
            namesToGenerators.put(sequenceAnnotationGenerator.getActionOptions().getName(), sequenceAnnotationGenerator);
        }

        for (String name : namesToGenerators.keySet()) {
            // Each action gets its own copy of its group's list.
            actions.add(new GeneratorAction(new ArrayList<SequenceAnnotationGenerator>(namesToGenerators.get(name))));
        } 
        
        return actions;
    }

    /**
     * One action standing for one or more generators that share an action name. It is enabled when
     * any of them applies to the viewer's current state, and it runs the first one that applies.
     */
    public class GeneratorAction extends NordedexAction {

        private final List<SequenceAnnotationGenerator> generators;

        public GeneratorAction(List<SequenceAnnotationGenerator> sameCombinedGenerators) {
            // The first generator supplies the action options, so the list must be non-empty.
            // Every other generator must carry the same action name, otherwise the constructor
            // throws IllegalArgumentException.
            super(sameCombinedGenerators.get(0).getActionOptions());
            for (SequenceAnnotationGenerator generator : sameCombinedGenerators) {
                if (!generator.getActionOptions().getName().equals(sameCombinedGenerators.get(0).getActionOptions().getName())) {
                    throw new IllegalArgumentException("Shared generators must have the same action option name");
                }
            }
            this.generators = sameCombinedGenerators;
            // The enabled state reflects the viewer's state at the time of each call.
            checkEnabled();
        }

        public void checkEnabled() {
            // The result is true as soon as any generator passes; the loop still tests the rest.
            boolean enabled = false;
            for (SequenceAnnotationGenerator generator : generators) {
                if (testEnabled(generator)) {
                    enabled = true;
                }
            }
            setEnabled(enabled);
        }

        public String getGeneratorClassName() {
            // Uses the first generator only, even when several generators are combined.
            SequenceAnnotationGenerator generator = generators.get(0);
            return  generator.getClass().getName();
        }

        private boolean signatureAccepts(SequenceAnnotationGenerator generator, AnnotatedPluginDocument... documents) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents));
        }

        /**
         * For an alignment, it tests the resolved alignment document and then the target (a
         * consensus or the selected sequence). Otherwise it tests all resolved documents together,
         * then the first document alone. A sequence-list document is first swapped for the target,
         * and the single document is resolved before testing.
         */
        private boolean testEnabled(SequenceAnnotationGenerator generator) {
            if (manager.isAlignment()) {
                AnnotatedPluginDocument resolvedAlignment = manager.documentCache.resolve(manager.getDocumentAt(0, false, true), true);

                if (signatureAccepts(generator, resolvedAlignment)) {
                    return true;
                }
                AnnotatedPluginDocument selectedSequenceOfAlignment = getTargetDocument(manager);
                return signatureAccepts(generator, selectedSequenceOfAlignment);
            } else {
                AnnotatedPluginDocument[] selectedDocuments = manager.documentCache.resolve(manager.getDocuments(), false);
                if (signatureAccepts(generator, selectedDocuments)) {
                    return true;
                }
                AnnotatedPluginDocument current = manager.getDocumentAt(0, false, true);
                if (SequenceListDocument.class.isAssignableFrom(current.getDocumentClass())) {
                    current = getTargetDocument(manager);
                }
                current = manager.documentCache.resolve(current, false);
                return signatureAccepts(generator, current);
            }
        }


        /**
         * Outside alignments, a generator that accepts the target document is preferred. After
         * that, the first generator that passes testEnabled runs, and only one generator ever runs
         * per action. If none applies, IllegalStateException is thrown.
         */
        public void actionDone(ActionEvent e) {
            if (!manager.isAlignment()) {
                for (SequenceAnnotationGenerator generator : generators) {
                    if (signatureAccepts(generator, getTargetDocument(manager))) {
                        runGenerator(generator);
                        return;
                    }
                }
            }
            for (SequenceAnnotationGenerator generator : generators) {
                if (testEnabled(generator)) {
                    runGenerator(generator);
                    return;
                }
            }
            throw new IllegalStateException("generator isn't enabled");
        }
    }

    /**
     * A consensus when the tree has a selection, otherwise the document for the selected sequence
     * index.
     */
    private static AnnotatedPluginDocument getTargetDocument(SequenceViewerManager manager) {
        if (manager.treeSelection.hasSelection()) {
            return GeneratorTargets.createConsensus();
        } else {
            return GeneratorTargets.createForSequence(manager.getSelectedSequenceIndex());
        }
    }

    /**
     * Every check below can end the run quietly. What survives is a source array, a selection
     * range and a handler, all passed to runAnnotationGenerator.
     */
    public void runGenerator(SequenceAnnotationGenerator generator) {

        if (!manager.editing.confirmEditingEnabled(false)) {
            return;
        }

        // Generators excluded by either filter do nothing, and no message is shown.
        if (manager.controls.generatorFilter.isExcluded(generator) ||
                manager.controls.defaultFilter.isExcluded(generator)) {
            return;
        }
        int sequenceCount = manager.getSequenceCount();

        // The restriction site generator is the only one that disallows cached data when the
        // editable range is confirmed.
        boolean allowCachedData = !generator.getUniqueId().equals(RESTRICTION_SITE_GENERATOR_ID);

        // Only when there is neither an alignment data field nor a sequence list field must an
        // editable range over all sequences, 0 to sequenceCount, be confirmed.
        if (manager.getAlignmentDataField() == null && manager.getSequenceListDocumentField() == null && !manager.editing.confirmEditableRange(0, sequenceCount, allowCachedData)) {
            return;
        }

        // true means the user chose Cancel in the single-sequence notice.
        if(confirmSingleSequence()) {
            return;
        }

        AnnotatedPluginDocument[] sourceDocuments = null;
        boolean needToDelete = false;
        if (manager.isAlignment()) {
            //if we have a root selection create the consensus sequence
            AnnotatedPluginDocument potentialDocument = manager.sequenceTree.getRootSelection() != null ? manager.createConsensusDocument() : manager.duplicateDocumentAt(0);
            if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(potentialDocument))) {
                sourceDocuments = new AnnotatedPluginDocument[1];
                sourceDocuments[0] = manager.documentCache.resolve(potentialDocument, true);
            }
        }
        if (sourceDocuments == null) {

            // Default shape: one source document per sequence in the viewer.
            sourceDocuments = new AnnotatedPluginDocument[sequenceCount];
            DebugLog.info("About to run " + generator.getActionOptions().getName() + " on " + sequenceCount + " sequences");

            if (manager.isAlignmentView()) {
                // The warning appears above 10000 sequences or when the first document's size
                // exceeds 100000000. With 20000 sequences it says "likely to be slow"; above
                // 100000 it says "very slow". Cancel is the default button.
                if (sequenceCount > 10000 || manager.getDocument(0).getSize() > 100000000) {
                    String type = manager.isContig() ? "contig" : "alignment";
                    String warning = "'" + generator.getActionOptions().getName() + "' is not designed to work on " + type + "s." +
                            "<br><br> If you continue it will be invoked separately on each of the individual sequences in the " + type + ". " +
                            "With " + StringUtilities.commaFormat(sequenceCount) + " sequences this is <b>likely to be " +
                            (sequenceCount > 100000 ? "very " : "") +
                            "slow and may cause Geneious to stop responding</b>.<br><br> Are you sure you want to continue anyway?";
                    String yes = "Continue";
                    String no = "Cancel";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{yes, no}, "Not designed for " + type + "s", manager.panel, Dialogs.DialogIcon.WARNING);
                    dialogOptions.setDefaultButton(no);
                    String choice = Dialogs.showDialog(dialogOptions, warning);

                    if (choice == yes) {
                        // Continuing is reported as an incident and logged together with the
                        // warning text.
                        TalkbackIncidentFactory.reportIncident("PotentialHangRunningAnnotationGeneratorOnBigAlignment");
                        DebugLog.warn("Continuing anyway, despite this warning: " + warning);
                    } else {
                        return;
                    }
                }
                // Each sequence is gap-stripped, wrapped and resolved. Free memory is checked at i
                // = 0, 100, 200 and so on, and the run stops with a message if it falls below 100.
                // needToDelete turns on the per-sequence handling of selection ranges and is
                // passed on to the edit.
                for (int i = 0; i < sequenceCount; i++) {
                    if (i % 100 == 0 && SystemUtilities.isAvailableMemoryLessThan(100)) {
                        Dialogs.showMessageDialog("There isn't enough free memory to run on these " + sequenceCount + " sequences. " + ErrorUtilities.OUT_OF_MEMORY_ADVICE);
                        return;
                    }
                    SequenceDocument sequence = manager.getSequenceDocument(i);
                    sequence = SequenceExtractionUtilities.removeGaps(sequence);
                    needToDelete = true;
                    AnnotatedPluginDocument pluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    sourceDocuments[i] = manager.documentCache.resolve(pluginDocument, false);
                }
            } else {
                // Runs on the documents as they stand when no single sequence is current,
                // shouldRunOnSequences allows it, and the signature accepts all documents. Without
                // a list field, each sequence's resolved document is collected into a
                // LinkedHashSet. Two sequences from the same document therefore give one entry, so
                // the array can be shorter than sequenceCount.
                if (manager.getCurrentSequenceIndex() < 0 && shouldRunOnSequences(generator) && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(manager.getDocuments()))) {
                   if (manager.getSequenceListDocumentField() != null) {
                       sourceDocuments = manager.getDocuments();
                   }
                   else {
                       Set<AnnotatedPluginDocument> selectedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
                       for (int i = 0; i < sequenceCount; i++) {
                           AnnotatedPluginDocument document = manager.getDocumentAt(i, false, false);
                           document = manager.documentCache.resolve(document, false);
                           selectedDocuments.add(document);
                       }
                       sourceDocuments = selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocuments.size()]);
                   }
                } else {
                    RunnableWithProgress<AnnotatedPluginDocument[]> documentOperation;
                    // Builds one editing document per sequence unless a sequence list field exists
                    // or the viewer shows a sequence-list document whose documents the generator
                    // accepts. In those cases the second operation builds a single list document
                    // instead.
                    if (manager.getSequenceListDocumentField() == null && !(manager.isSequenceListDocument(true) && DocumentSelectionSignature.matches(
                            generator.getSelectionSignatures(), Arrays.asList(manager.getDocuments())))) {  //if we are dealing with underlying documents
                        documentOperation = new RunnableWithProgress<AnnotatedPluginDocument[]>() {

                            @Override
                            public AnnotatedPluginDocument[] run(ProgressListener progressListener) {
                                return prepare(progressListener);
                            }

                            // Returns null on cancellation, on low memory, or when any editing
                            // document is null. Memory is checked at i = 100, 200 and so on, never
                            // at 0, and the message suggests saving first when there are unsaved
                            // changes.
                            public AnnotatedPluginDocument[] prepare(ProgressListener progressListener) {
                                AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[sequenceCount];
                                for (int i = 0; i < sequenceCount; i++) {
                                    if (progressListener.setProgress(i, sequenceCount)) {
                                        return null;
                                    }
                                    if (i > 0 && i % 100 == 0 && SystemUtilities.isAvailableMemoryLessThan(100)) {
                                        String message = "There is not enough free memory to run this operation on all these sequences.";
                                        if (manager.editing.hasUnsavedChanges()) {
                                            message += " Try saving changes first to reduce memory usage and improve performance.";
                                        }
                                        Dialogs.showMessageDialog(message);
                                        return null;
                                    }

                                    AnnotatedPluginDocument document = manager.getDocumentForEditing(i);

                                    if (document == null) {
                                        return null;
                                    }
                                    document = manager.documentCache.resolve(document, false);
                                    documents[i] = document;
                                }
                                if (progressListener.isCanceled()) {
                                    return null;
                                }
                                return documents;
                            }
                        };
                    } else {
                        // Two subtasks: gathering sequences, which happens only when there is no
                        // list field, and wrapping the list as one annotated document. A null
                        // sequence or a cancellation yields null, and the list it builds holds
                        // both sequence types.
                        documentOperation = new RunnableWithProgress<AnnotatedPluginDocument[]>() {
                            public AnnotatedPluginDocument[] prepare(ProgressListener progressListener) {
                                CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
                                DefaultSequenceListDocument sequenceListDocument = manager.getSequenceListDocumentField();
                                if (sequenceListDocument == null) {
                                    List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
                                    for (int i = 0; i < sequenceCount; i++) {
                                        SequenceDocument document = manager.getSequence(i, true);

                                        if (document == null) {
                                            return null;
                                        }
                                        sequenceDocuments.add(document);
                                        if (composite.setProgress(i, sequenceCount)) {
                                            return null;
                                        }
                                    }
                                    sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(sequenceDocuments, ProgressListener.EMPTY);
                                }

                                composite.beginNextSubtask();
                                if (composite.isCanceled()) {
                                    return null;
                                }

                                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, composite);

                                if (composite.isCanceled()) {
                                    return null;
                                }
                                return new AnnotatedPluginDocument[]{document};
                            }

                            public AnnotatedPluginDocument[] run(ProgressListener progressListener) {
                                return prepare(progressListener);
                            }
                        };
                    }
                    // A null result means the preparation was cancelled or refused, so the run
                    // ends without a message.
                    sourceDocuments = manager.sequenceLoader.runWithProgress("Preparing documents for operation...", true, false, documentOperation);
                    if (sourceDocuments == null) {
                        return;
                    }
                }
            }
        }

        List<SequenceAnnotationWrapper> selectedAnnotations = new ArrayList<SequenceAnnotationWrapper>();
        selectedAnnotations.addAll(manager.selectionManager.getSelectedAnnotations());
        SequenceAnnotationGenerator.SelectionRange selectionRange = null;
        // Selected annotations define the range only when sequences were not gap-stripped. The
        // list is reversed, and each call receives the range built so far as its last argument, so
        // the first selected annotation is processed last.
        if (!selectedAnnotations.isEmpty() && !needToDelete) {
            Collections.reverse(selectedAnnotations);

            for (SequenceAnnotationWrapper annotation : selectedAnnotations) {
                int alignedIndex = manager.residues.getAlignedIndex(annotation.getSequenceIndex());
                selectionRange = SequenceAnnotationGenerator.SelectionRange.createFromAnnotation(annotation.getSequenceIndex(), annotation.getSequenceAnnotation(), alignedIndex, manager.isCircularSequence(annotation.getSequenceIndex()), selectionRange);
            }
        } else {
            // Otherwise the selected regions are used, reversed in the same way and likewise
            // passing the range built so far.
            List<SelectedRegion> regions = new ArrayList<SelectedRegion>(manager.selectionManager.getSelectionState().getRegions());
            Collections.reverse(regions);
            for (SelectedRegion region : regions) {
                Interval residues = region.getResidueInterval();
                Interval sequences = region.getSequenceInterval();
                if (needToDelete) {
                    // For gap-stripped copies, each sequence in the region, highest first, gets
                    // its own range. Negative indices are skipped, and the aligned bounds are
                    // mapped with toAlignedIndex. For residues [10,20), alignedMin is 10 and
                    // alignedMax is 19, and the range is added only if both mapped ends are
                    // non-negative.
                    for (int i = sequences.getMaxInclusive(); i >= sequences.getMin(); i--) {
                        if (i < 0) {
                            continue;
                        }
                        int alignedMin = residues.getMin();
                        int alignedMax = residues.getMaxExclusive() - 1;
                        int sequenceMin = manager.residues.toAlignedIndex(i, alignedMin, null);
                        int sequenceMax = manager.residues.toAlignedIndex(i, alignedMax, null);
                        if (sequenceMin >= 0 && sequenceMax >= 0) {
                            selectionRange = new SequenceAnnotationGenerator.SelectionRange(i, i, sequenceMin, sequenceMax, selectionRange);
                        }
                    }
                } else {
                    // One range with inclusive bounds on both axes; a residue interval 5 to 15
                    // exclusive becomes 5 to 14.
                    selectionRange = new SequenceAnnotationGenerator.SelectionRange(sequences.getMin(), sequences.getMaxExclusive() - 1, residues.getMin(), residues.getMaxExclusive() - 1, selectionRange);
                }
            }
        }

        // Final copies for capture by the handler below.
        final AnnotatedPluginDocument[] sourceDocumentsFinal = sourceDocuments;
        final boolean needToDeleteFinal = needToDelete;
        ResultHandler handler = new ResultHandler() {
            public void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> rawResults) {
                // While the loader is busy, the same results are queued to be handled again later
                // instead of being dropped.
                if (manager.sequenceLoader.isBusy()) {
                    manager.sequenceLoader.runLater(() -> onResults(rawResults));
                    return;
                }
                // The handler compares the count captured at start with the viewer's current one,
                // and a mismatch discards the results with a message.
                if (sequenceCount != manager.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. " +
                            "Expected " + sequenceCount + " but sequence viewer now has " + manager.getSequenceCount());
                    return;
                } else if (rawResults == null || (rawResults.size() != sequenceCount && (!manager.isAlignmentView() || rawResults.size() != (sequenceCount + 1)))) {

                    // Accepts exactly sequenceCount results, or sequenceCount + 1 in alignment
                    // view; for five sequences in an alignment, 5 or 6 pass, elsewhere only 5
                    // does.
                    String error = rawResults == null ?
                            "The operation called " + generator.getUniqueId() + " returned null from "
                                + "generateAnnotations." :
                            "The operation called " + generator.getUniqueId() + " returned the wrong number of "
                                + "results. It should have returned results for " + sequenceCount + " sequences but it "
                                + "returned " + rawResults.size() + ".";

                    // Generators from this code base throw with the viewer's debug dump, while
                    // others only show a message to the user.
                    if (isInternalGenerator(generator)) {
                        throw new RuntimeException(error + manager.toDetailedDebugString());
                    }

                    Dialogs.showMessageDialog(error);
                    return;
                }

                ResultSummary summary = new ResultSummary();
                // A result list tied to a single sequence is reduced to its one selected result
                // for summarising and visibility; the edit below still receives the raw list.
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = unwrapResults(rawResults);
                for (SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResult : results) {
                    if(annotationGeneratorResult == null) {
                        String error = "There is a bug in the plugin " + generator.getUniqueId() + ". It returned a null entry in its list of results from generateAnnotations.";
                        if(isInternalGenerator(generator)) {
                            throw new RuntimeException(error + manager.toDetailedDebugString());
                        }
                        else {
                            Dialogs.showMessageDialog(error);
                            return;
                        }
                    }

                    summary.add(annotationGeneratorResult);
                    setVisibleByDefault(sourceDocumentsFinal, annotationGeneratorResult);
                }

                // The edit gets the raw list, whether it has results for all sequences or is tied
                // to one.
                ApplyAnnotationGeneratorResults edit = new ApplyAnnotationGeneratorResults(rawResults, needToDeleteFinal, generator.getUniqueId());
                if (manager.isDisposed()) {
                    // A disposed viewer cannot take edits, so the edit is applied straight to its
                    // documents by URN.
                    SequenceViewerEditing.applyToDocuments(manager.getDocumentUrns(), edit, sequenceCount);
                } else {
                    if (!edit.wouldChange(manager)) {
                        // Nothing would change, so no edit is applied and no status message is
                        // shown.
                        return;
                    }
                    manager.editing.applyEdit(edit, null);

                    manager.statusMessages.show(summary.describe(generator), true);
                    manager.canvas.requestFocusInWindow();
                    manager.controls.treeView.setExpanded("annotations", true, true);
                }
            }

            public void onDocument(DefaultSequenceListDocument document, ResultSummary summary) {
                // Editing permission is checked again because the viewer's state may have changed
                // while the worker ran.
                if (!manager.editing.confirmEditingEnabled(false)) {
                    return;
                }
                if (sequenceCount != manager.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. " +
                            "Expected " + sequenceCount + " but sequence viewer now has " + manager.getSequenceCount());
                    return;
                }
                ReplaceSequencesEdit edit = new ReplaceSequencesEdit(document);
                if (manager.isDisposed()) {
                    SequenceViewerEditing.applyToDocuments(manager.getDocumentUrns(), edit, sequenceCount);
                } else {
                    // The whole sequence list is replaced in one edit, then the summary is shown
                    // and the actions are refreshed.
                    manager.editing.applyEdit(edit);

                    manager.statusMessages.show(summary.describe(generator), true);
                    manager.actions.refresh();
                }
            }
        };

        runAnnotationGenerator(manager, generator, sourceDocuments, selectionRange, handler);
    }

    /**
     * Adjusts the default-visibility target of each track the result adds.
     */
    private void setVisibleByDefault(AnnotatedPluginDocument[] inputDocuments, SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        for(SequenceTrack track : result.getSequenceTracksToAdd()) {
            applyVisibilityDefault(inputDocuments, track);
        }
    }

    /**
     * A track aimed at a document in the viewer is left alone. One aimed at an input document the
     * viewer does not hold, such as a gap-stripped copy, is retargeted to the viewer's sole
     * document when there is exactly one, otherwise cleared to null. Targets matching neither are
     * unchanged.
     */
    private void applyVisibilityDefault(AnnotatedPluginDocument[] inputDocuments, SequenceTrack track) {
        if(track.getDocumentVisibleByDefaultOn()!=null) {
            AnnotatedPluginDocument[] allDocuments = manager.getDocuments();
            for (AnnotatedPluginDocument document : allDocuments) {
                if (document.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                    return;
                }
            }
            for (AnnotatedPluginDocument inputDocument : inputDocuments) {
                if (inputDocument.getURN().equals(track.getDocumentVisibleByDefaultOn())) {
                    if (allDocuments.length == 1) {
                        track.setDocumentVisibleByDefaultOn(allDocuments[0].getURN());
                    } else {
                        track.setDocumentVisibleByDefaultOn(null);
                    }
                }
            }
        }
    }

    /**
     * Never when the document needs rewriting, and always when there are no unsaved changes. With
     * unsaved changes, only if the generator ignores annotations on its input and no edits are
     * pending.
     */
    private boolean shouldRunOnSequences(SequenceAnnotationGenerator generator) {
        if (manager.editing.needsDocumentRewrite()) {
            return false;
        }
        if (!manager.editing.hasUnsavedChanges()) {
            return true;
        }
        if (!generator.usesAnnotationsOnInputSequences() && !manager.editing.hasPendingEditsToSave()) {
            return true;
        }
        return false;

    }

    private boolean confirmSingleSequence() {
        // Shows the notice only when one sequence is shown from a source list of more than one. It
        // returns true only when the dialog answers Cancel, and the answer is compared by
        // reference to the same string object.
        if(manager.getSequenceCount()==1 && manager.getSequenceListSource()!=null && manager.getSequenceListSource().size() > 1) {
            String cancel = "Cancel";
            if(cancel==Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"Continue", cancel}, "Operation will apply to single sequence only", manager.panel, Dialogs.DialogIcon.INFORMATION), "<html><b>This operation will only be applied to the selected sequence.</b><br><br>To apply it to all sequences, first select 'All Sequences' from the sequence selector controls on the right.</html>", "annotationGeneratorOnSingleSequence", "Don't show again")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two kinds of delivery: per-sequence results applied as an annotation edit, or a whole
     * replacement list with its summary.
     */
    interface ResultHandler {
        public void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results);
        public void onDocument(DefaultSequenceListDocument sequences, ResultSummary summary);
    }

    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> unwrapResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> rawResults) {
        // A list tied to a single sequence is reduced to the one result at its result index.
        if (rawResults instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence sequences = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) rawResults;
            return Collections.singletonList(sequences.get(sequences.getResultIndex()));
        }
        return rawResults;
    }

    /**
     * Accumulates a count of results across a run. sequencesWithResults counts each added result
     * that contributed at least one.
     */
    private static class ResultSummary {
        int count = 0;
        int sequencesWithResults = 0;
        boolean hasResidueAdjustments = false;

        public void add(SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
            // Local tally that shadows the field until the end. One residue adjustment, an
            // annotation with two intervals, a track of three annotations and one generated
            // document give 7. Annotations of invisible types add nothing.
            int count = 0;
            for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment residueAdjustment : result.getResidueAdjustments()) {
                if (residueAdjustment.getNewSequence() != null) {
                    hasResidueAdjustments = true;
                }
                count++;
            }
            for (SequenceAnnotation annotation : result.getAnnotationsToAdd()) {
                if (SequenceAnnotation.isInvisibleAnnotationType(annotation.getType())) {
                    continue;
                }
                count += annotation.getIntervals().size();
            }
            for (SequenceTrack track : result.getSequenceTracksToAdd()) {
                count += track.getSequenceAnnotationCount();
            }
            count += result.getGeneratedDocuments().size();

            ResultSummary.this.count += count;
            if (count > 0) {
                sequencesWithResults++;
            }
        }

        public String describe(SequenceAnnotationGenerator generator) {
            // Outside tests, a zero count shows a dialog when the generator asks for one, with
            // "..." removed from its name. Any residue adjustment carrying a new sequence switches
            // the message to a count of sequences; otherwise it counts results, singular only for
            // exactly 1.
            if (count == 0 && !TestGeneious.isRunningTest() && (generator.showDialogIfNoResultsFound())) {
                Dialogs.showMessageDialog(generator.getActionOptions().getName().replace("...","") + " found no results.", "No Results");
            }
            if (hasResidueAdjustments) {
                return "Found results on " + StringUtilities.commaFormat(sequencesWithResults) + " sequence" + (sequencesWithResults == 1 ? "" : "s");
            }
            return "Found " + StringUtilities.commaFormat(count) + " result" + (count == 1 ? "" : "s");
        }
    }

    private static boolean isInternalGenerator(SequenceAnnotationGenerator generator) {
        // A generator counts as internal when its class, or the class of its registering plugin,
        // lies under the same top-level package prefix as this code.
        if(generator.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        GeneiousPlugin plugin = PluginUtilities.getPluginForSequenceAnnotationGenerator(generator);
        //noinspection SimplifiableIfStatement
        if(plugin != null && plugin.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        return false;
    }
}
