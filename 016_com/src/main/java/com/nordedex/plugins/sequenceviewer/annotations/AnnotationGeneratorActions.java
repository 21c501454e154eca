/*
 * Builds one menu action per registered sequence annotation generator and runs a chosen generator
 * against what a sequence viewer shows. runGenerator decides which documents to pass: the whole
 * alignment if the generator accepts it, or else gap-free copies of each row, the viewer's
 * editable documents, one combined sequence list, or exported documents. It turns the viewer's
 * selection into a chain of SelectionRange objects and hands off to runInBackground.
 * runInBackground gathers options on the event dispatch thread, runs the generator on a new thread
 * and posts results back through GenerationCallback, which validates them before applying them.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEditingController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AnnotationGeneratorActions {
    /**
     * Every GeneratorAction is an inner instance and reads viewer state through this field, which
     * is only assigned in the constructor.
     */
    private SequenceViewerController viewer;

    public AnnotationGeneratorActions(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    /**
     * Returns a new list on each call, with one action per generator in the order PluginUtilities
     * returns them; each action computes its enabled state as it is built.
     */
    public List<GeneratorAction> getGeneratorActions() {
        List<GeneratorAction> actions = new ArrayList<GeneratorAction>();
        for (SequenceAnnotationGenerator g : PluginUtilities.getSequenceAnnotationGenerators()) {
            actions.add(new GeneratorAction(g));
        }
        return actions;
    }

    public void runGenerator(final SequenceAnnotationGenerator generator) {
        // If either the annotate/predict control or the restriction control takes focus for this
        // generator, that control handles it and nothing runs here; the second check is skipped
        // when the first returns true.
        if(viewer.controls.annotatePredict.focusAnnotationGenerator(generator)
                || viewer.controls.restriction.focusAnnotationGenerator(generator)) {
            return;
        }
        // Captured before any work starts, so the callback can detect that rows were added or
        // removed while the generator ran.
        final int sequenceCount = viewer.getSequenceCount();
        // Returns silently when editing is off, because results are applied through editingModel.
        if(!viewer.editingModel.isEditEnabled()) {
            return;
        }
        // documents stays null until one of the cases below picks the inputs; perSequence records
        // that each row became its own gap-free document, which changes how the selection is
        // mapped and how results are applied.
        AnnotatedPluginDocument[] documents = null;
        boolean perSequence = false;
        if(viewer.isAlignment() ) {
            // With a sequence mapping present, a new alignment document is built from the viewer;
            // otherwise the first editable document stands in as the alignment.
            AnnotatedPluginDocument alignment = viewer.sequenceMapper.getMapping() != null ? viewer.createAlignmentDocument() : viewer.getDocumentForEditing(0);
            // The alignment is used as a single input only when the generator's signature accepts
            // it; this is the one place resolveDocument is called with true.
            if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(alignment))) {
                documents = new AnnotatedPluginDocument[]{viewer.indexMap.resolveDocument(alignment, true)};
            }
        }
        if(documents == null) {
            documents = new AnnotatedPluginDocument[sequenceCount];
            // In alignment mode the generator did not accept the alignment as a whole, so every
            // row is submitted as a separate document.
            if(viewer.isAlignmentMode()) {
                // try to warn users that doing this is a bad idea if there are lots of sequences as it will be run separately on each sequence
                if(sequenceCount > 10000 || viewer.getDocument(0).getSize() > (100 * 1000 * 1000)) {
                    String name = viewer.isContig() ? "contig" : "alignment";
                    if(!Dialogs.showYesNoDialog("'" + generator.getActionOptions().getName() + "' is not designed to work on "
                            + name + "s and so if you continue it will be invoked separately on each of the individual sequences " +
                            "in the "  + name  + ". With " + StringUtilities.commaFormat(sequenceCount) + " sequences this is likely to be "
                            + (sequenceCount > 100000 ? "very " : "") + "slow and may cause Geneious to stop responding. Are you " +
                            "sure you want to continue anyway?", "", viewer.panel, Dialogs.DialogIcon.WARNING)) {
                        return;
                    }
                }
                for (int i = 0; i < sequenceCount; i++) {
                    // Gaps are removed so the generator sees ungapped positions, which is why the
                    // selection is later converted with findSequencePosition; with zero rows
                    // perSequence stays false.
                    SequenceDocument sequence = SequenceExtractionUtilities.removeGaps(viewer.getSequence(i));
                    perSequence = true;
                    AnnotatedPluginDocument settingsDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    documents[i] = viewer.indexMap.resolveDocument(settingsDoc, false);
                }
            } else if(!viewer.editingModel.isBusy() && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(viewer.getDocuments()))) {
                // A LinkedHashSet collapses rows that resolve to the same document while keeping
                // first-seen order, so the array can be shorter than sequenceCount.
                Set<AnnotatedPluginDocument> documentSet = new LinkedHashSet<AnnotatedPluginDocument>();
                for (int i = 0; i < sequenceCount; i++) {
                    AnnotatedPluginDocument doc = viewer.getDocumentForEditing(i);
                    documentSet.add(viewer.indexMap.resolveDocument(doc, false));
                }
                documents = documentSet.toArray(new AnnotatedPluginDocument[documentSet.size()]);
            } else if(viewer.isSingleSequenceList() && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(viewer.getDocuments()))) {
                List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
                for(int i = 0; i < sequenceCount; i++) {
                    sequences.add(viewer.getSequence(i));
                }
                documents = new AnnotatedPluginDocument[] {
                        DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(
                                sequences, ProgressListener.EMPTY))
                };
            } else {
                // A final alias is needed for the anonymous Runnable to fill the array; it keeps
                // one slot per row, filled with exported documents.
                final AnnotatedPluginDocument[] documentsCopy = documents;
                Runnable r = new Runnable() {
                    public void run() {
                        for (int i = 0; i < sequenceCount; i++) {
                            AnnotatedPluginDocument doc = viewer.getDocumentForExport(i);
                            documentsCopy[i] = viewer.indexMap.resolveDocument(doc, false);
                        }
                    }
                };
                // while busy, fetch the documents behind a delay dialog
                if(viewer.editingModel.isBusy()) {
                    DelayDialog.executeTask("Getting Documents ...", r);
                } else {
                    // When not busy, the documents are fetched directly on the current thread.
                    r.run();
                }
            }

        }

        // Reversed because each new SelectionRange takes the range built before it as its last
        // argument; regions A, B, C are visited as C, B, A, so the outermost range comes from A.
        List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>(viewer.selectionModel.getSelection().getNonEmptySelectedRegions());
        Collections.reverse(selectedRegions);
        SequenceAnnotationGenerator.SelectionRange selection = null;
        for(SelectedRegion selectedRegion : selectedRegions) {
            Interval residues = selectedRegion.getSelectedResidues();
            Interval sequences = selectedRegion.getSelectedSequences();
            if(perSequence) {
                // Rows go from highest to lowest for the same reason, leaving the lowest row
                // outermost; a gapped residue interval [5,10) gives startP 5 and endP 9 before
                // conversion.
                for(int i = sequences.getMaxInclusive(); i >= sequences.getMin(); i--) {
                    int startP = residues.getMin();
                    int endP = residues.getMaxExclusive() - 1;
                    int startU = viewer.sequenceStore.findSequencePosition(i, startP, null);
                    int endU = viewer.sequenceStore.findSequencePosition(i, endP, null);
                    // A row gets no range if either end converts to a negative position.
                    if(startU >= 0 && endU >= 0) {
                        selection = new SequenceAnnotationGenerator.SelectionRange(i, i, startU, endU, selection);
                    }
                }
            } else {
                // Without per-row documents the block is passed in gapped coordinates with
                // inclusive ends: rows min to maxExclusive-1 and residues min to maxExclusive-1.
                selection = new SequenceAnnotationGenerator.SelectionRange(sequences.getMin(), sequences.getMaxExclusive() - 1, residues.getMin(), residues.getMaxExclusive()-1, selection);
            }
        }
        // Final copy so the callback can capture the flag.
        final boolean perSequenceResult = perSequence;
        runInBackground(generator, documents, selection, new GenerationCallback() {
            public void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
                // Runs on the dispatch thread; if the row count changed since the start, the
                // results are dropped with only a message.
                if(sequenceCount != viewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress");
                    return;
                }
                if(results == null) {
                    throw new RuntimeException("SequenceAnnotationGenerator cannot return null from generateAnnotations");
                }
                // One result per sequence is required, and in alignment mode one extra is allowed,
                // so a 5-row alignment accepts 5 or 6 results and anything else throws.
                if(results.size() != sequenceCount && !(viewer.isAlignmentMode() && results.size() == sequenceCount + 1)) {
                    throw new RuntimeException("SequenceAnnotationGenerator " + generator.getUniqueId() + " did not return an annotation list for each sequence");
                }
                // Counts intervals rather than annotations: two annotations with 3 and 1 intervals
                // report "Found 4 results".
                int numResults = 0;
                for(SequenceAnnotationGenerator.AnnotationGeneratorResult r : results) {
                    for(SequenceAnnotation s : r.getAnnotationsToAdd()) {
                        numResults += s.getIntervals().size();
                    }
                }
                // If the viewer was closed meanwhile, results go to the static
                // selectGeneratorResults with the contig URNs instead of the editing model, and no
                // status is shown.
                if(viewer.isDisposed()) {
                    SequenceEditingController.selectGeneratorResults(viewer.getContigUrns(), results, perSequenceResult);
                } else {
                    viewer.editingModel.applyGeneratorResults(results, perSequenceResult);
                    String statusText = "Found " + numResults + " result" + (numResults != 1 ? "s" : "");
                    viewer.panel.setStatus(statusText, true);
                    viewer.canvas.requestFocusInWindow();
                    viewer.controls.expandableOptions.setExpanded("annotations", true);
                }
            }
        });
    }

    /**
     * Menu action wrapping one generator; its enabled state is computed at construction and
     * recomputed whenever checkEnabled is called, and triggering it calls runGenerator on the
     * enclosing object.
     */
    public class GeneratorAction extends NordedexAction {
        private final SequenceAnnotationGenerator generator;

        public GeneratorAction(SequenceAnnotationGenerator generator) {
            super(generator.getActionOptions());
            this.generator = generator;
            checkEnabled();
        }

        public void checkEnabled() {
            setEnabled(testEnabled());
        }

        public String getGeneratorClassName() {
            return generator.getClass().getName();
        }

        private boolean signatureAccepts(AnnotatedPluginDocument... documents) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents));
        }

        /**
         * For an alignment it tries the resolved first document, then a dummy of matching type;
         * otherwise it tries all resolved documents together, then a single document.
         */
        private boolean testEnabled() {
            if(viewer.isAlignment()) {
                AnnotatedPluginDocument doc = viewer.indexMap.resolveDocument(viewer.getDocumentAt(0, false), true);
                if(signatureAccepts(doc)) {
                    return true;
                }

                doc = getDummyDocument();
                if(signatureAccepts(doc)) {
                    return true;
                }
            } else {
                AnnotatedPluginDocument[] docs = viewer.indexMap.resolveDocuments(viewer.getDocuments(), false);
                if(signatureAccepts(docs)) {
                    return true;
                }

                AnnotatedPluginDocument doc = viewer.getDocumentAt(0, false);
                // If the first document is a sequence list, a dummy single document is tested
                // instead, so generators that take single sequences can still be enabled.
                if(SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    doc = getDummyDocument();
                }
                doc = viewer.indexMap.resolveDocument(doc, false);
                if(signatureAccepts(doc)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Graph data gets the graph dummy; otherwise the dummy is chosen by whether the viewer
         * holds nucleotides.
         */
        private AnnotatedPluginDocument getDummyDocument() {
            if(viewer.sequenceMetadata.isGraphData()) {
                return DummyDocuments.getGraphDummy();
            } else {
                return DummyDocuments.getDummy(viewer.isNucleotide());
            }
        }

        public void actionDone(ActionEvent e) {
            runGenerator(generator);
        }
    }


    /**
     * Receives the generator's results on the dispatch thread, posted with Utils.invokeLater after
     * the background run completes.
     */
    interface GenerationCallback {
        void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results);
    }

    /**
     * Shows the generator's options dialog and runs the generator on the given documents in a background thread.
     * This method must be called on the EDT
     * @param selection a SelectionRange object representing the currently selected range in terms of position in the documents. May be null
     * @param onComplete run this when the results are ready
     */
    private static void runInBackground(final SequenceAnnotationGenerator generator, final AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selection, final GenerationCallback onComplete) {
        Utils.assertIsDispatchThread();
        final Options options;
        // The flag decides whether generate gets all documents in one call with the selection, or
        // one call per document with a null selection; it also sets the number of progress
        // subtasks.
        final boolean isForAliggnmentOrSingleSequenceList;
        // if the generator doesn't accept all documents together it is run on each document separately,
        // and its options are taken from the first document it accepts
        if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents))) {
            // pass all sequences to getOptions
            isForAliggnmentOrSingleSequenceList = true;
            try {
                options = generator.getOptions(documents, selection);
            } catch (DocumentOperationException e) {
                Dialogs.showMessageDialog(ErrorUtilities.getUserMessageCheckForOutOfMemory(e), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                return;
            }
        } else {
            // pass only the first matching document
            isForAliggnmentOrSingleSequenceList = false;
            try {
                Options firstOptions = null;
                boolean found = false;
                // Options come from the first document the signature accepts on its own, with a
                // null selection.
                for(int i = 0; i < documents.length; i++) {
                    AnnotatedPluginDocument doc = documents[i];
                    AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[] {doc};
                    if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs))) {
                        found = true;
                        firstOptions = generator.getOptions(docs, null);
                        break;
                    }
                }
                if(!found) {
                    // This IllegalStateException is not caught by the DocumentOperationException
                    // handler and leaves the method.
                    throw new IllegalStateException("Didn't find any documents matching selection signature for " + generator.getNameInSequenceViewer());
                }
                options = firstOptions;
            } catch (DocumentOperationException e) {
                Dialogs.showMessageDialog(ErrorUtilities.getUserMessageCheckForOutOfMemory(e), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                return;
            }
        }

        // Cancelling the options dialog ends here, before any thread or progress frame is created.
        if(!Dialogs.showOptionsDialog(options, generator.getActionOptions().getName(), true)) {
            return;
        }
        final String name = generator.getActionOptions().getName();
        final ProgressFrame frame = new ProgressFrame(name, "Performing " + name, 1000, false);
        // The combined run is one subtask; per-document runs get one subtask each, so 4 documents
        // give 4 subtasks, each begun in the loop.
        final CompositeProgressListener listener = new CompositeProgressListener(frame, isForAliggnmentOrSingleSequenceList ? 1 : documents.length);
        Runnable r = new Runnable() {
            public void run() {
                try {
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
                    if(isForAliggnmentOrSingleSequenceList) {
                        // check documents still match signature
                        List<AnnotatedPluginDocument> docList = Arrays.asList(documents);
                        // The match is checked again on the worker thread; on a mismatch it
                        // returns with no callback.
                        if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), docList)) {
                            return;
                        }
                        results = generator.generate(documents, selection, listener, options);
                        // A cancelled run drops its results and never reaches the callback.
                        if(frame.isCanceled()) {
                            return;
                        }
                    } else {
                        results = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
                        for(AnnotatedPluginDocument document : documents) {
                            listener.beginSubtask();
                            AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[] {document};
                            // check the current document matches signature
                            List<AnnotatedPluginDocument> docList = Arrays.asList(docs);
                            if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), docList)) {
                                // A non-matching document gets an empty result so the list keeps
                                // one entry per document.
                                results.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
                                continue;
                            }
                            // addAll appends whatever list the generator returns for this one
                            // document.
                            results.addAll(generator.generate(docs, null, listener, options));
                            // Cancellation is checked after each document, so later documents are
                            // not processed once the frame is cancelled.
                            if(frame.isCanceled()) {
                                return;
                            }
                        }
                    }
                    frame.setComplete();
                    // Results are handed back on the dispatch thread, where the callback reads
                    // viewer state.
                    Utils.invokeLater(new Runnable() {
                        public void run() {
                            onComplete.onResults(results);
                        }
                    });
                } catch (DocumentOperationException e1) {
                    // A Canceled exception marks the frame cancelled, so no error dialog follows;
                    // any other failure completes the frame and shows the message.
                    if(e1 instanceof DocumentOperationException.Canceled) {
                        frame.cancel();
                    }
                    if(frame.isCanceled()) {
                        return;
                    }
                    frame.setComplete();
                    Dialogs.showMessageDialog(ErrorUtilities.getUserMessageCheckForOutOfMemory(e1), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        };
        // Each run gets its own thread at normal priority, named after the action.
        Thread thread = new Thread(r, "Run annotation generator '" + name + "'");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }
}
