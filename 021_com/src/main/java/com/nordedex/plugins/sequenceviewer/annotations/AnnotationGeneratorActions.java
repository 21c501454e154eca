/*
 * Builds one action per registered sequence annotation generator for a sequence viewer, and
 * enables each action only when that generator's selection signature accepts the viewer's current
 * documents. When an action fires, runAction gathers the input documents (a contig, de-gapped
 * alignment rows, the selected documents, or a sequence list built in the background) and turns
 * the viewer's selection regions into a chained SelectionRange. It then passes these to
 * runWithOptions with a callback. runWithOptions resolves the generator options on the dispatch
 * thread, runs the generator on a separate thread, and hands the output back on the dispatch
 * thread to the callback, which records an AnnotationResultsApplier edit or applies a
 * SequenceListEdit. For a single DefaultSequenceListDocument, generateOnSequenceList rebuilds the
 * whole list through applyResult and counts the results for the status message.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.BackgroundTask;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResult;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationResultsApplier;
import com.nordedex.plugins.sequenceviewer.editing.EditDispatcher;
import com.nordedex.plugins.sequenceviewer.editing.SequenceListEdit;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import com.nordedex.plugins.sequenceviewer.EditableNucleotideGraph;
import com.nordedex.geneious.common.logging.ActivityLog;

import static com.nordedex.geneious.publicapi.utilities.StringUtilities.commaFormat;

public class AnnotationGeneratorActions {
    /**
     * Viewer whose documents, selection, edit manager and panels every action reads; the inner
     * GeneratorAction instances share it through the enclosing instance.
     */
    private SequenceViewer sequenceViewer;

    public AnnotationGeneratorActions(SequenceViewer sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Creates one new action per generator returned by PluginUtilities, in that order, and returns
     * an empty list when none are registered. Each action works out its enabled state once in its
     * constructor and refreshes it only through checkEnabled.
     */
    public List<GeneratorAction> getGeneratorActions() {
        List<GeneratorAction> generatorActions = new ArrayList<GeneratorAction>();
        for (SequenceAnnotationGenerator generator : (List<SequenceAnnotationGenerator>)PluginUtilities.getSequenceAnnotationGenerators()) {
            generatorActions.add(new GeneratorAction(generator));
        }
        return generatorActions;
    }

    /**
     * Action that takes its name and settings from the generator's action options and hands the
     * actual work to runAction of the enclosing instance.
     */
    public class GeneratorAction extends NordedexAction {
        private final SequenceAnnotationGenerator generator;

        public GeneratorAction(SequenceAnnotationGenerator generator) {
            super(generator.getActionOptions());
            this.generator = generator;

            // Sets the initial enabled state from whatever the viewer holds when the action is
            // created.
            checkEnabled();
        }

        public void checkEnabled() {
            setEnabled(testEnabled());
        }

        @SuppressWarnings("UnusedDeclaration")
        public String getGeneratorClassName() {
            return generator.getClass().getName();
        }

        /**
         * Gathers the varargs into a list and matches it against the generator's selection
         * signatures as one selection.
         */
        private boolean signatureAccepts(AnnotatedPluginDocument... documents) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents));
        }

        /**
         * In assembly mode this tries the first document prepared in assembly form, then a
         * selection document. Otherwise it tries the prepared selected documents first. If they
         * fail, it falls back to the first document, replaced by a selection document when that is
         * a sequence list, so a generator that rejects the whole list can still be enabled for the
         * chosen sequences.
         */
        private boolean testEnabled() {
            if(sequenceViewer.isAssemblyMode()) {
                AnnotatedPluginDocument prepared = sequenceViewer.generatorDocuments.prepare(sequenceViewer.getDocument(0, false, true), true);
                if(signatureAccepts(prepared)) {
                    return true;
                }
                AnnotatedPluginDocument selection = getSelectionDocument(sequenceViewer);
                return signatureAccepts(selection);
            }

            if(signatureAccepts(sequenceViewer.generatorDocuments.prepare(sequenceViewer.getSelectedDocuments(), false))) {
                return true;
            }

            AnnotatedPluginDocument doc = sequenceViewer.getDocument(0, false, true);
            // A sequence list is judged by the sequences chosen in the viewer rather than by the
            // list document itself.
            if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                doc = getSelectionDocument(sequenceViewer);
            }
            AnnotatedPluginDocument prepared = sequenceViewer.generatorDocuments.prepare(doc, false);
            return signatureAccepts(prepared);
        }

        public void actionDone(ActionEvent e) {
            runAction(generator);
        }
    }

    /**
     * Returns a document covering every sequence when the selection spans all of them, otherwise
     * one covering only the selected sequences; both enabling and option lookup use it when no
     * other document matches.
     */
    private static AnnotatedPluginDocument getSelectionDocument(SequenceViewer sequenceViewer) {
        AnnotatedPluginDocument doc;
        if (sequenceViewer.selectionState.coversAllSequences()) {
            doc = PluginDocuments.createForAllSequences();
        } else {
            doc = PluginDocuments.createForSequences(sequenceViewer.getSelectedSequences());
        }
        return doc;
    }

    /**
     * Option values to apply instead of showing the options dialog, keyed by option name.
     */
    static Map<String, String> optionOverrides = null;

    /**
     * Must run on the dispatch thread, as the assertion enforces, because it may show the options
     * dialog. It resolves options, then starts a worker thread that calls the generator and
     * delivers results through the callback. It returns early without starting the worker when
     * option lookup fails or the user cancels the dialog.
     */
    private static void runWithOptions(final SequenceViewer sequenceViewer, final SequenceAnnotationGenerator generator, final AnnotatedPluginDocument[] documents, final SequenceAnnotationGenerator.SelectionRange selection, final GenerationCallback callback) {
        Utils.assertIsDispatchThread();

        // When the whole document array matches, the generator gets all documents and the
        // selection range in one call. Otherwise it runs once per document, and its options come
        // from the first document that matches on its own.
        final boolean useUserOptionsSelection = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents));
        Options options = null;
        try {
            if (useUserOptionsSelection) {
                options = generator.getOptions(documents, selection);
            } else {
                // work out which document to use: each document on its own, then the document for the current selection
                boolean found = false;
                // Option lookup here passes a null selection range and stops at the first document
                // that satisfies the signature alone.
                for (AnnotatedPluginDocument doc : documents) {
                    if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[]{doc}))) {
                        options = generator.getOptions(new AnnotatedPluginDocument[]{doc}, null);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Without a sequence list there is no selection document left to try, so the
                    // lookup fails at once.
                    if (sequenceViewer.getSequenceListDocument() == null) {
                        throw new IllegalStateException("Didn't find any documents matching selection signature for " + generator.getNameInSequenceViewer());
                    }
                    AnnotatedPluginDocument[] selectionDocuments = new AnnotatedPluginDocument[]{getSelectionDocument(sequenceViewer)};
                    if (!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectionDocuments))) {
                        throw new IllegalStateException("Didn't find any documents matching selection signature for " + generator.getNameInSequenceViewer());
                    }
                    options = generator.getOptions(selectionDocuments, null);
                }
            }
        } catch (DocumentOperationException e) {
            // A failure while building options is reported and ends the run before any dialog or
            // thread exists.
            ErrorReporter.report(e, true);
            return;
        }

        // With no overrides the user sees the options dialog, and a cancelled dialog ends the run.
        if(optionOverrides == null) {
            boolean success = PublicApiComponentsAccessor.showOptionsDialog(options, generator.getActionOptions().getName(), generator, Arrays.asList(documents), selection, null, true, null);
            if(!success) {
                return;
            }
        } else {
            // Each override is set by option name. An unknown key or a rejected value logs the
            // full option state and throws, so the generator never runs with overrides that were
            // only partly applied.
            for (Map.Entry<String, String> entry : optionOverrides.entrySet()) {
                if(!options.setStringValue(entry.getKey(), entry.getValue())) {
                    ActivityLog.log("options:\n" + options.getDescriptionAndState());
                    throw new IllegalStateException("key " + entry.getKey() + " isn't valid");
                }
            }
        }

        final String actionName = generator.getActionOptions().getName();
        // The worker thread, and generateOnSequenceList when it takes over, both report to this
        // frame; the finally block sets it to complete whichever way the worker ends.
        final ProgressFrame progressFrame = new ProgressFrame(actionName, "Performing " + actionName, 1000, false);

        // One subtask when the generator takes all documents together, otherwise one per document;
        // for example, three documents that don't match as a group give three equal subtasks.
        int numOperations = useUserOptionsSelection ? 1 : documents.length;

        final CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, numOperations);
        final Options generatorOptions = options;
        // Generation runs off the dispatch thread, and results go back through invokeNowOrLater so
        // the callback changes the viewer only on the dispatch thread.
        final Thread anotherThread = new Thread(new Runnable() {
            public void run() {
                try {
                    List<AnnotationGeneratorResult> results;
                    if (useUserOptionsSelection) {
                        // An exact class match sends a single DefaultSequenceListDocument down the
                        // list-rebuilding path, which reports through onDocument instead of
                        // onResults. The nucleotide flag is true whenever the list has any
                        // nucleotide sequences.
                        if (documents.length == 1 && DefaultSequenceListDocument.class.equals(documents[0].getDocumentClass())) {
                            DefaultSequenceListDocument sequenceList = (DefaultSequenceListDocument) documents[0].getDocument();
                            generateOnSequenceList(sequenceViewer, !sequenceList.getNucleotideSequences().isEmpty(), sequenceList, generator, progressFrame, generatorOptions, callback);
                            return;
                        }
                        results = generator.generate(documents, selection, progressListener, generatorOptions);
                    } else {
                        // run the generator separately on each document
                        results = new ArrayList<AnnotationGeneratorResult>();
                        // beginNextSubtask runs before every document except the first, so subtask
                        // i gets document i's progress. Results are appended in document order, so
                        // the callback sees them in the same order as the documents.
                        for (int i = 0; i < documents.length; i++) {
                            if (i > 0) {
                                progressListener.beginNextSubtask();
                            }
                            results.addAll(generator.generate(new AnnotatedPluginDocument[]{documents[i]}, selection, progressListener, generatorOptions));
                        }
                    }
                    // A cancelled run drops its results and never calls the callback.
                    if (progressListener.isCanceled()) {
                        return;
                    }
                    final List<AnnotationGeneratorResult> finalResults = results;
                    Utils.invokeNowOrLater(new Runnable() {
                        public void run() {
                            callback.onResults(finalResults);
                        }
                    });
                } catch (DocumentOperationException.Canceled e) {
                    // canceled by the user
                } catch (DocumentOperationException e) {
                    // User cancellation ends quietly through the Canceled catch; any other
                    // generator failure is reported here.
                    ErrorReporter.report(e, true);
                } finally {
                    progressFrame.setProgress(1.0);
                }
            }
        }, ".Run annotation generator '" + actionName + "'");
        anotherThread.setPriority(Thread.NORM_PRIORITY);
        anotherThread.start();
    }

    /**
     * Runs the generator over a sequence list and builds a new list with each sequence's result
     * applied. It either transforms the list one sequence at a time or makes one call for the
     * whole list and matches results to sequences by index. It throws Canceled if the user cancels
     * during the whole-list path, and a RuntimeException when the generator returns the wrong
     * number of results.
     */
    static void generateOnSequenceList(SequenceViewer sequenceViewer, boolean nucleotide, DefaultSequenceListDocument sequenceList, final SequenceAnnotationGenerator generator, ProgressFrame progressFrame, final Options options, final GenerationCallback callback) throws DocumentOperationException {
        SequenceAnnotationGenerator.SingleSequenceResultGenerator singleSequenceGenerator = generator.getSingleSequenceGenerator(options);
        // If the generator has no single-sequence generator and does not accept the whole list,
        // this wraps it so each sequence becomes its own one-document call. If it does accept the
        // list, singleSequenceGenerator stays null and the whole-list branch runs instead.
        if (singleSequenceGenerator == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(),
                Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(sequenceList)))) {
            // run the generator on each sequence on its own
            singleSequenceGenerator = new SequenceAnnotationGenerator.SingleSequenceResultGenerator() {
                @Override
                public AnnotationGeneratorResult generate(PluginDocument document, SequenceAnnotationGenerator.SelectionRange range, ProgressListener listener) throws DocumentOperationException {
                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                    List<AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{annotatedDocument}, null, listener, options);
                    // Each transformed sequence consumes exactly one result, so any other count is
                    // an error.
                    if (results.size() != 1) {
                        throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected 1 but got " + results.size());
                    }
                    return results.get(0);
                }
            };
        }
        // The counter is shared by every call of the transformer, and its describe() text becomes
        // the status message in onDocument.
        final AnnotationResultCounter counter = new AnnotationResultCounter();
        final DefaultSequenceListDocument newSequenceList;
        if (singleSequenceGenerator != null) {
            final SequenceAnnotationGenerator.SingleSequenceResultGenerator sequenceGenerator = singleSequenceGenerator;
            // For each sequence this runs the generator with no selection range and no progress
            // reporting, prepares any tracks the result adds, counts the result, and returns the
            // applyResult output.
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                    AnnotationGeneratorResult result = sequenceGenerator.generate(sequence, null, ProgressListener.EMPTY);
                    if (!result.getSequenceTracksToAdd().isEmpty()) {
                        AnnotationResultsApplier.prepareTracks(sequence, result.getSequenceTracksToAdd());
                    }
                    counter.addResults(result);
                    return applyResult(sequence, result);
                }
            };
            // The nucleotide flag picks the alphabet of the rebuilt list, and progressFrame
            // receives the transform's progress.
            newSequenceList = sequenceList.createNewDocumentByTransformingSequences(nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE
                    : SequenceDocument.Alphabet.PROTEIN, transformer, progressFrame);
        } else {
            AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(sequenceList)};
            // Three subtasks weighted ten, ten and one cover generating, applying, and building
            // the list, so the final build gets about 1/21 of the bar.
            CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, new double[]{10.0, 10.0, 1.0});
            List<AnnotationGeneratorResult> results = generator.generate(documents, null, progressListener, options);
            List<? extends SequenceDocument> sequences = nucleotide ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
            // Results are paired with sequences by index, so the counts must match; for example,
            // five nucleotide sequences need exactly five results.
            if (results.size() != sequences.size()) {
                throw new RuntimeException("Annotation generator " + generator.getUniqueId()
                        + " returned the wrong number of sequences. Expected " + sequences.size() + " but got "
                        + results.size());
            }
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                    nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);
            progressListener.beginNextSubtask();
            // Results are prepared once, all together, before any of them is applied to a
            // sequence.
            AnnotationResultsApplier.prepareResults(sequenceViewer, results);
            for (int i = 0; i < sequences.size(); i++) {
                // setProgress returns true when the user cancels, and the throw abandons the list
                // before it is built.
                if (progressListener.setProgress(i, sequences.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceDocument sequence = sequences.get(i);
                AnnotationGeneratorResult result = results.get(i);
                counter.addResults(result);
                builder.addSequence(applyResult(sequence, result), ProgressListener.EMPTY);
            }
            progressListener.beginNextSubtask();
            newSequenceList = builder.toSequenceListDocument(progressListener);
        }
        // Hands the rebuilt list and the tally to the callback on the dispatch thread.
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                callback.onDocument(newSequenceList, counter);
            }
        });
    }

    /**
     * Builds a new sequence from the original plus one generator result without changing the
     * original. It removes the listed annotations, applies each residue adjustment in turn while
     * shifting annotations when lengths change, and then adds the new annotations and tracks. It
     * returns the bare residues when nothing else is left to carry, and otherwise returns an
     * editable copy.
     */
    private static SequenceDocument applyResult(SequenceDocument sequence, AnnotationGeneratorResult result) {
        SequenceCharSequence residues = sequence.getCharSequence();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
        List<SequenceAnnotation> annotationsToRemove = result.getAnnotationsToRemove();
        List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
        // Graph data is tracked only for graph sequences, and an ImmutableSequence with no
        // annotations to add drops the graph tracking.
        boolean hasGraph = sequence instanceof NucleotideGraphSequenceDocument;
        if (sequence instanceof ImmutableSequence && annotationsToAdd.isEmpty()) {
            hasGraph = false;
        }
        EditableNucleotideGraph graph = null;
        // An annotation is dropped only when its type is among the removed types and it equals one
        // of the removed annotations by equals and hashCode.
        if (!annotationsToRemove.isEmpty()) {
            List<SequenceAnnotation> keptAnnotations = new ArrayList<SequenceAnnotation>();
            Set<SequenceAnnotation> removed = new HashSet<SequenceAnnotation>(annotationsToRemove);
            Set<String> removedTypes = new HashSet<String>();
            for (SequenceAnnotation annotation : removed) {
                removedTypes.add(annotation.getType());
            }
            for (SequenceAnnotation annotation : annotations) {
                if (removedTypes.contains(annotation.getType()) && removed.contains(annotation)) {
                    continue;
                }
                keptAnnotations.add(annotation);
            }
            annotations = keptAnnotations;
        }
        // Adjustments are applied one after another to the running result, so each adjustment's
        // positions refer to the sequence left by the ones before it.
        for (AnnotationGeneratorResult.ResidueAdjustment adjustment : result.getResidueAdjustments()) {
            int firstResidueToReplaceInclusive = adjustment.getFirstResidueToReplaceInclusive();
            int lastResidueToReplaceExclusive = adjustment.getLastResidueToReplaceExclusive();
            SequenceCharSequence newSequence = adjustment.getNewSequence();
            // A whole new sequence replaces every residue and clears all annotations collected so
            // far, and skips the positional edit below.
            if (newSequence != null) {
                if (!(residues instanceof ImmutableSequence)) {
                    throw new IllegalStateException("Can't replace non-immutable sequence");
                }
                residues = newSequence;
                annotations.clear();
                continue;
            }
            // The end index may equal the current length but not exceed it; with 100 residues, an
            // exclusive end of 100 is accepted and 101 throws.
            if (lastResidueToReplaceExclusive > residues.length()) {
                throw new IllegalStateException("ResidueAdjustment " + adjustment
                        + " getLastResidueToReplaceExclusive must be <= sequenceLength(" + residues.length() + ")");
            }
            String newResidues = adjustment.getNewResidues();
            // For example, first 2, exclusive end 5 and new residues "AC" replace three residues
            // with two, so lengthChanged is true. A same-length replacement leaves the graph and
            // the annotation positions alone.
            boolean lengthChanged = newResidues.length() != lastResidueToReplaceExclusive - firstResidueToReplaceInclusive;
            if (lengthChanged) {
                // The graph is created from the original sequence on the first length change only,
                // and every later change updates that same graph.
                if (hasGraph && graph == null) {
                    graph = new EditableNucleotideGraph((NucleotideGraphSequenceDocument) sequence, false, false);
                }
                if (graph != null) {
                    if (firstResidueToReplaceInclusive < lastResidueToReplaceExclusive) {
                        // The graph takes an inclusive end, so the example deletes 2 to 4.
                        graph.deleteResidues(firstResidueToReplaceInclusive, lastResidueToReplaceExclusive - 1);
                    }
                    if (newResidues.length() > 0) {
                        graph.insertResidues(firstResidueToReplaceInclusive, newResidues);
                    }
                }
            }
            if (firstResidueToReplaceInclusive < lastResidueToReplaceExclusive) {
                // The residue sequence takes an exclusive end, covering the same residues as the
                // graph call above.
                residues = residues.delete(firstResidueToReplaceInclusive, lastResidueToReplaceExclusive);
                if (lengthChanged) {
                    for (int i = 0; i < annotations.size(); i++) {
                        // A new adjuster is made for each annotation, and the deletion start is
                        // passed shifted up by one, so the example passes 3 with end 5.
                        AnnotationAdjuster adjuster = new AnnotationAdjuster(annotations.get(i), -1, -1, -1, null, null);
                        adjuster.adjustForDeletion(firstResidueToReplaceInclusive + 1, lastResidueToReplaceExclusive, false);
                        annotations.set(i, adjuster.getAnnotation());
                    }
                }
            }
            if (newResidues.length() > 0) {
                // Insertion happens at the same start after the deletion, so the example yields
                // residues 0 and 1, then "AC", then the residues that were at 5 onward.
                residues = residues.insert(firstResidueToReplaceInclusive, newResidues);
                if (lengthChanged) {
                    for (int i = 0; i < annotations.size(); i++) {
                        AnnotationAdjuster adjuster = new AnnotationAdjuster(annotations.get(i), -1, -1, -1, null, null);
                        adjuster.adjustForInsertion(firstResidueToReplaceInclusive + 1, newResidues.length(), false);
                        annotations.set(i, adjuster.getAnnotation());
                    }
                }
            }
        }
        if (!annotationsToAdd.isEmpty()) {
            annotations.addAll(annotationsToAdd);
        }
        List<SequenceTrack> sequenceTracksToAdd = result.getSequenceTracksToAdd();
        // When the residues are immutable and there are no annotations or tracks, the residues are
        // returned without making an editable copy of the original document.
        if (residues instanceof ImmutableSequence && annotations.isEmpty() && sequenceTracksToAdd.isEmpty()) {
            return (ImmutableSequence) residues;
        }
        // The graph path casts the copy, which relies on graph being non-null only when the
        // original was a NucleotideGraphSequenceDocument.
        DefaultSequenceDocument editableSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
        if (graph != null) {
            ((DefaultNucleotideGraphSequence) editableSequence).setSequenceAndAnnotationsAndGraph(residues, annotations, graph);
        } else {
            editableSequence.setSequenceAndAnnotations(residues, annotations);
        }
        if (!sequenceTracksToAdd.isEmpty()) {
            // Tracks are added after the residues and annotations are set on the copy.
            for (SequenceTrack track : sequenceTracksToAdd) {
                editableSequence.getTrackManager(false).addTrack(track);
            }
        }
        return editableSequence;
    }

    /**
     * Receives the outcome of a run on the dispatch thread: onResults for per-document results,
     * onDocument for a rebuilt sequence list.
     */
    interface GenerationCallback {
        /**
         * Called with the results generated for the sequences in the viewer.
         *
         * @param results the results of the annotation generation operation. May be <code>null</code>.
         */
        public void onResults(List<AnnotationGeneratorResult> results);

        /**
         * Receives the rebuilt list together with the counter that tallied what was applied to it.
         */
        void onDocument(DefaultSequenceListDocument sequenceListDocument, AnnotationResultCounter counter);
    }

    /**
     * Tallies generator results for the status line. resultCount sums the items across all
     * results, and sequenceCount counts the results that contributed at least one item.
     */
    private static class AnnotationResultCounter {
        int resultCount = 0;
        int sequenceCount = 0;
        boolean hasSequenceResults = false;

        public void addResults(AnnotationGeneratorResult r) {
            int sequenceResultCount = 0;

            // Every residue adjustment counts as one item whether it replaces the whole sequence
            // or a range. A whole-sequence replacement also sets hasSequenceResults, which
            // switches describe() to the sequence count.
            for (AnnotationGeneratorResult.ResidueAdjustment riu : r.getResidueAdjustments()) {
                if (riu.getNewSequence() != null) {
                    hasSequenceResults = true;
                    sequenceResultCount++;
                } else {
                    sequenceResultCount++;
                }
            }
            // An added annotation counts once per interval, so one annotation with three intervals
            // adds three; each added track adds its annotation count.
            for (SequenceAnnotation a : r.getAnnotationsToAdd()) {
                sequenceResultCount += a.getIntervals().size();
            }
            for (SequenceTrack track : r.getSequenceTracksToAdd()) {
                sequenceResultCount += track.getSequenceAnnotationCount();
            }

            this.resultCount += sequenceResultCount;
            if (sequenceResultCount > 0) {
                this.sequenceCount++;
            }
        }

        /**
         * For example, two sequences with a whole-sequence replacement give "Found results on 2
         * sequences"; otherwise a resultCount of 1 gives "Found 1 result".
         */
        public String describe() {
            if (hasSequenceResults) {
                return "Found results on " + commaFormat(sequenceCount) + " sequence" + (sequenceCount != 1 ? "s" : "");
            }

            return "Found " + commaFormat(resultCount) + " result" + (resultCount != 1 ? "s" : "");
        }
    }

    /**
     * Returns true when the viewer has no edits, or when its edits touch no residues and the
     * generator ignores input annotations. When it returns false, runAction builds the input from
     * the viewer's own sequences instead of the selected documents.
     */
    private boolean canRunOnSelection(SequenceAnnotationGenerator generator) {
        if (!sequenceViewer.editManager.hasEdits()) {
            return true;
        } else if (!generator.usesAnnotationsOnInputSequences() && !sequenceViewer.editManager.hasResidueEdits()) {
            return true;
        }
        return false;
    }

    /**
     * Asks only when the viewer shows a single sequence while more are available. It returns true,
     * meaning abort, when the dialog result is the same Cancel string instance, because the
     * comparison is by reference.
     */
    private boolean confirmSingleSequenceOperation() {
        if(sequenceViewer.getSequenceCount() == 1 && sequenceViewer.getAllSequences() != null && sequenceViewer.getAllSequences().size() > 1) {
            final String cancelButton = "Cancel";
            String dontAskAgainKey = "annotationGeneratorOnSingleSequence";

            return cancelButton == Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(
                            new String[]{"Continue", cancelButton},
                            "Operation will apply to single sequence only", 
                            sequenceViewer.viewerComponent,
                            Dialogs.DialogIcon.INFORMATION),
                    "<html><b>This operation will only be applied to the selected sequence.</b><br><br>To apply it to all sequences, first select 'All Sequences' from the sequence selector controls on the right.</html>",
                    dontAskAgainKey,
                    "Don't show again"
            );
        }
        return false;
    }

    /**
     * Entry point for an action. It skips generators that are already running, checks that the
     * viewer can take the edit, and confirms single-sequence runs. It then chooses the input
     * documents, converts the selection into a chained range, and builds the callback that applies
     * results as an edit, before handing everything to runWithOptions.
     */
    public void runAction(final SequenceAnnotationGenerator generator) {
        // A repeated trigger while the generator is running or queued does nothing, so two runs
        // never overlap.
        if(sequenceViewer.panels.runningOperations.contains(generator) || sequenceViewer.panels.queuedOperations.contains(generator)) {
            return;  // the generator is already running
        }
        final int sequenceCount = sequenceViewer.getSequenceCount();

        // Plain sequences that cannot be edited end the run quietly, before any dialog.
        if(sequenceViewer.getAlignmentDocument() == null && sequenceViewer.getSequenceListDocument() == null && !sequenceViewer.editManager.canEdit(0, sequenceCount)) {
            return;
        }

        if(confirmSingleSequenceOperation()) {
            return;
        }

        boolean perSequence = false;
        AnnotatedPluginDocument[] documents = null;
        if(sequenceViewer.isAssemblyMode()) {
            // Uses the reference document when one is set, otherwise the first contig; if the
            // signature rejects it, documents stays null and the per-sequence path below runs.
            AnnotatedPluginDocument contig = sequenceViewer.contigState.getReference() != null ? sequenceViewer.getReferenceDocument() : sequenceViewer.getContigDocument(0);
            if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.<AnnotatedPluginDocument>singletonList(contig))) {
                documents = new AnnotatedPluginDocument[]{sequenceViewer.generatorDocuments.prepare(contig, true)};
            }
        }
        if(documents == null) {
            // The array has one slot per viewer sequence; the alignment branch fills every slot,
            // and the other branches replace the array.
            documents = new AnnotatedPluginDocument[sequenceCount];
            if(sequenceViewer.isAlignment()) {
                // Warns when there are over 10000 sequences or the first original document's size
                // exceeds 100000000, adding "very" above 100000 sequences; declining ends the run.
                if(sequenceCount > 10000 || sequenceViewer.getOriginalDocument(0).getSize() > 100000000)  {
                    String type = sequenceViewer.isContig() ? "contig" : "alignment";
                    if(!Dialogs.showYesNoDialog("'" + generator.getActionOptions().getName() + "' is not designed to work on " +
                            type + "s and so if you continue it will be invoked separately on each of the individual sequences in the " + type + ". " +
                            "With " + commaFormat(sequenceCount) + " sequences this is likely to be " + (sequenceCount > 100000 ? "very " : "") + "slow and may " +
                            "cause Geneious to stop responding. Are you sure you want to continue anyway?", "", sequenceViewer.viewerComponent,
                            Dialogs.DialogIcon.WARNING)) {
                        return;
                    }
                }
                for(int i = 0; i < sequenceCount; i++) {
                    // Each row is de-gapped, and perSequence makes the selection below map to
                    // ungapped residue indices and tells the applier the results are per row.
                    SequenceDocument sequenceDocument = SequenceExtractionUtilities.removeGaps(sequenceViewer.getGappedSequence(i));
                    perSequence = true;
                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
                    documents[i] = sequenceViewer.generatorDocuments.prepare(doc, false);
                }
            } else {
                // The selected documents are used directly only when no single sequence is
                // selected, the edits allow it, and the signature matches them.
                if (sequenceViewer.getSelectedSequenceIndex() < 0 && canRunOnSelection(generator) && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getSelectedDocuments()))) {
                    if (sequenceViewer.getSequenceListDocument() != null) {
                        documents = sequenceViewer.getSelectedDocuments();
                    } else {
                        // The LinkedHashSet drops repeated prepared documents while keeping
                        // first-seen order, so the array can be shorter than sequenceCount.
                        Set<AnnotatedPluginDocument> set = new LinkedHashSet<AnnotatedPluginDocument>();
                        for (int i = 0; i < sequenceCount; i++) {
                            AnnotatedPluginDocument doc = sequenceViewer.getDocument(i, false, false);
                            set.add(sequenceViewer.generatorDocuments.prepare(doc, false));
                        }
                        documents = set.toArray(new AnnotatedPluginDocument[set.size()]);
                    }
                } else {
                    BackgroundTask<AnnotatedPluginDocument[]> task;
                    // Because && binds tighter than ||, an open sequence list is enough on its
                    // own; otherwise the documents must be saved and the selected documents must
                    // match the signature.
                    if (sequenceViewer.getSequenceListDocument() != null || sequenceViewer.areDocumentsSaved(true) && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getSelectedDocuments()))) {
                        // get a sequence list if possible
                        task = new BackgroundTask<AnnotatedPluginDocument[]>() {
                            public AnnotatedPluginDocument[] run(ProgressListener progressListener) {
                                // Two equal halves: collecting sequences, then creating the
                                // annotated document.
                                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
                                DefaultSequenceListDocument sequenceListDocument = sequenceViewer.getSequenceListDocument();
                                // With a sequence list already open, the collecting half is
                                // skipped.
                                if (sequenceListDocument == null) {
                                    List<SequenceDocument> allSequences = new ArrayList<SequenceDocument>();
                                    for (int i = 0; i < sequenceCount; i++) {
                                        allSequences.add(sequenceViewer.getSequence(i, true));
                                        if (compositeProgressListener.setProgress(i, sequenceCount)) {
                                            return null;
                                        }
                                    }
                                    sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(allSequences, ProgressListener.EMPTY);
                                }
                                compositeProgressListener.beginNextSubtask();

                                if (compositeProgressListener.isCanceled()) {
                                    return null;
                                }

                                AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument, compositeProgressListener);
                                if (compositeProgressListener.isCanceled()) {
                                    return null;
                                } else {
                                    return new AnnotatedPluginDocument[]{apd};
                                }
                            }
                        };
                    } else {
                        // Fallback that prepares one document per sequence, returning null if
                        // cancelled part way.
                        task = new BackgroundTask<AnnotatedPluginDocument[]>() {
                            public AnnotatedPluginDocument[] run(ProgressListener progressListener) {
                                AnnotatedPluginDocument[] empty = new AnnotatedPluginDocument[sequenceCount];
                                for (int i = 0; i < sequenceCount; i++) {
                                    if (progressListener.setProgress(i, sequenceCount)) {
                                        return null;
                                    }
                                    AnnotatedPluginDocument doc = sequenceViewer.getSequenceDocument(i);
                                    empty[i] = sequenceViewer.generatorDocuments.prepare(doc, false);
                                }
                                if (progressListener.isCanceled()) {
                                    return null;
                                } else {
                                    return empty;
                                }
                            }
                        };
                    }
                    // A null result means the user cancelled the preparation, and the run ends.
                    documents = sequenceViewer.taskRunner.runWithProgress("Preparing documents for operation...", true, false, task);
                    if(documents == null) {
                        return;
                    }
                }
            }
        }

        // Copies the regions and reverses them because each SelectionRange is built with the
        // previous one as its successor. Regions A then B become B then A, and building B then A
        // yields the chain A then B in the original order.
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>(sequenceViewer.selectionModel.getSelection().getRegions());
        Collections.reverse(regions);

        SequenceAnnotationGenerator.SelectionRange selection = null;
        for (SelectedRegion region : regions) {
            Interval columns = region.getColumns();
            Interval rows = region.getRows();

            if (perSequence) {
                // Rows are walked from the maximum down to the minimum, both inclusive, so each
                // region's chain runs in ascending row order. A row is skipped when either edge
                // column maps to a negative residue index.
                for (int i = rows.getMaxInclusive(); i >= rows.getMin(); i--) {
                    int sequenceMinBase = sequenceViewer.layout.getResidueIndex(i, columns.getMin(), null);
                    int sequenceMaxBase = sequenceViewer.layout.getResidueIndex(i, columns.getMaxExclusive() - 1, null);
                    if (sequenceMinBase >= 0 && sequenceMaxBase >= 0) {
                        selection = new SequenceAnnotationGenerator.SelectionRange(i, i, sequenceMinBase, sequenceMaxBase, selection);
                    }
                }
            } else {
                // The exclusive ends of rows and columns become inclusive; for example, columns 5
                // to 10 exclusive give 5 to 9.
                selection = new SequenceAnnotationGenerator.SelectionRange(rows.getMin(), rows.getMaxExclusive()-1,
                        columns.getMin(), columns.getMaxExclusive()-1, selection);
            }
        }

        final boolean perSequenceFinal = perSequence;
        GenerationCallback callback = new GenerationCallback() {

            public void onResults(List<AnnotationGeneratorResult> results) {
                // If the sequence count changed while the generator ran, results could land on the
                // wrong sequences, so they are abandoned.
                if(sequenceCount != sequenceViewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + sequenceCount + " but sequence viewer now has " + sequenceViewer.getSequenceCount());
                    return;
                }

                // Accepts one result per sequence, or for alignments one extra; with three aligned
                // sequences, either 3 or 4 results pass.
                if (results != null && (results.size() == sequenceCount || sequenceViewer.isAlignment() && results.size() == sequenceCount + 1)) {
                    AnnotationResultCounter counter = new AnnotationResultCounter();
                    // unwrapResults counts only the single active result when the list holds
                    // results on one sequence.
                    for (AnnotationGeneratorResult r : unwrapResults(results)) {
                        counter.addResults(r);
                    }

                    AnnotationResultsApplier applier = new AnnotationResultsApplier(results, perSequenceFinal);
                    // A child viewer sends the applier to its parent along with the expected
                    // sequence count. Otherwise the applier must pass canApply, is added as an
                    // undoable edit, and the status, focus and annotations panel are updated.
                    if (sequenceViewer.isChildViewer()) {
                        EditDispatcher.dispatch(sequenceViewer.getParentViewer(),
                                         applier, sequenceCount);
                    } else {
                        if (!applier.canApply(sequenceViewer)) {
                            return;
                        }
                        sequenceViewer.editManager.addEdit(applier);
                        sequenceViewer.viewerComponent.setStatus(counter.describe(), true);
                        sequenceViewer.sequencePanel.requestFocusInWindow();
                        sequenceViewer.panels.optionsPanel.setExpanded("annotations", true, true);
                    }
                } else {
                    String message;
                    if (results == null) {
                        message = "The operation called " + generator.getUniqueId() + " returned null from generateAnnotations.";
                    } else {
                        message = "The operation called " + generator.getUniqueId() + " returned the wrong number of results. It should have returned results for " + sequenceCount + " sequences but it returned " + results.size() + ".";
                    }
                    // A wrong count from a built-in generator throws, while one from any other
                    // generator only shows a message.
                    if(isBuiltInGenerator(generator)) {
                        throw new RuntimeException(message);
                    } else {
                        Dialogs.showMessageDialog(message);
                    }
                }
            }

            public void onDocument(DefaultSequenceListDocument sequenceListDocument, AnnotationResultCounter counter) {
                if(sequenceCount != sequenceViewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + sequenceCount + " but sequence viewer now has " + sequenceViewer.getSequenceCount());
                    return;
                }

                // The rebuilt list is applied as a single edit, dispatched to the parent when this
                // viewer is a child.
                SequenceListEdit edit = new SequenceListEdit(sequenceListDocument);
                if (sequenceViewer.isChildViewer()) {
                    EditDispatcher.dispatch(sequenceViewer.getParentViewer(), edit, sequenceCount);
                } else {
                    sequenceViewer.editManager.applyEdit(edit);
                    sequenceViewer.viewerComponent.setStatus(counter.describe(), true);
                    sequenceViewer.annotationPanel.refresh();
                }
            }
        };

        runWithOptions(sequenceViewer, generator, documents, selection, callback);
    }

    /**
     * For a list of results on a single sequence, returns just the element at its result index;
     * any other list is returned unchanged.
     */
    private static List<AnnotationGeneratorResult> unwrapResults(List<AnnotationGeneratorResult> results) {
        if(results instanceof AnnotationGeneratorResultsOnSingleSequence) {
            AnnotationGeneratorResultsOnSingleSequence r = (AnnotationGeneratorResultsOnSingleSequence)results;
            return Collections.singletonList(r.get(r.getResultIndex()));
        } else {
            return results;
        }
    }

    /**
     * A generator counts as built-in when its own class, or the class of the plugin that provides
     * it, is in the com.nordedex package.
     */
    private static boolean isBuiltInGenerator(SequenceAnnotationGenerator generator) {
        if(generator.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        // The plugin is looked up only when the generator's own class is outside the package, and
        // a missing plugin counts as not built-in.
        GeneiousPlugin plugin = PluginUtilities.getPluginForSequenceAnnotationGenerator(generator);
        return plugin != null && plugin.getClass().getName().startsWith("com.nordedex.");

    }
}
