/*
 * Runs sequence annotation generators on what the sequence viewer shows and applies their results
 * back to it. generateAnnotations picks the input documents (an alignment, deduplicated source
 * documents, gap-stripped sequences or per-sequence documents) and turns the viewer's selection
 * into a linked chain of SelectionRange objects. runGenerator then asks for options on the
 * dispatch thread, runs the generator on a worker thread behind a progress frame, and hands the
 * results back on the dispatch thread through AnnotationCallback. GeneratorAction decides whether
 * it is enabled by testing the generator's selection signature against documents converted by the
 * same toEditableDocument helper.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEditor;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;

import unnamed.SequenceRegion;

public class AnnotationActions {
    /**
     * Viewer whose documents, selection, gap model and annotation model every action reads and
     * updates.
     */
    private SequenceViewer2 sequenceViewer;

    /**
     * Must be called on the dispatch thread. If the generator's signature accepts all documents
     * together, it runs once with the selection range. Otherwise options come from the first
     * document alone, and the generator runs on each document separately with no selection range,
     * using those same options.
     */
    private static void runGenerator(final SequenceAnnotationGenerator generator, final AnnotatedPluginDocument[] documents, final SequenceAnnotationGenerator.SelectionRange selectionRange, final AnnotationCallback callback) {
        Utils.assertIsDispatchThread();
        final boolean matches = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents));
        final Options options;
        try {
            if (matches) {
                options = generator.getOptions(documents, selectionRange);
            } else {
                options = generator.getOptions(new AnnotatedPluginDocument[] {documents[0]}, null);
            }
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog(e.getMessage(), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        // Returns without running anything if the user dismisses the options dialog.
        if (!Dialogs.showOptionsDialog(options, generator.getActionOptions().getName(), true)) return;
        final String name = generator.getActionOptions().getName();
        final ProgressFrame frame = new ProgressFrame(name, "Performing " + name, 1000, false);
        // Progress is split into one subtask for a combined run, or one per document, so each
        // per-document run advances the frame by an equal share.
        final CompositeProgressListener listener = new CompositeProgressListener(frame, matches ? 1 : documents.length);
        new Thread(new Runnable() {
            public void run() {
                try {
                    final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
                    if (matches) {
                        // The signature is checked again on the worker thread; if it no longer
                        // matches, the thread returns without completing the frame or calling the
                        // callback.
                        if (!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents))) return;
                        results = generator.generate(documents, selectionRange, listener, options);

                        // Cancelling after generate returns discards the results, so the callback
                        // never sees them.
                        if (frame.isCanceled()) {
                            return;
                        }
                    } else {
                        results = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();
                        //the generator doesn't accept all documents at once, so run it on each document separately
                        for(AnnotatedPluginDocument document : documents) {
                            // Starts the next progress share before each single-document run.
                            listener.beginSubtask();
                            if(!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(document))) return;
                            results.addAll(generator.generate(new AnnotatedPluginDocument[]{document}, null, listener, options));
                            if(frame.isCanceled()) {
                                return;
                            }
                        }
                    }
                    frame.setComplete();

                    // The callback changes the viewer and its UI, so it is posted back to the
                    // dispatch thread rather than run on this worker thread.
                    Utils.invokeLater(new Runnable() {
                        public void run() {
                            callback.accept(results);
                        }
                    });
                } catch (DocumentOperationException e) {
                    // A Canceled exception marks the frame canceled so that no error dialog
                    // appears; any other failure closes the frame and shows the message.
                    if (e instanceof DocumentOperationException.Canceled) {
                        frame.cancel();
                    }
                    if (frame.isCanceled()) return;
                    frame.setComplete();
                    Dialogs.showMessageDialog(e.getMessage(), "Operation failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        }, "Run annotation generator '" + name + "'").start();
    }

    public AnnotationActions(SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

   /**
    * One action is created for every registered generator; whether each is usable is left to its
    * own enabled state.
    */
   public List<GeneratorAction> getGeneratorActions() {
       List<GeneratorAction> validGeneratorActions = new ArrayList<GeneratorAction>();

       for(SequenceAnnotationGenerator generator : PluginUtilities.getSequenceAnnotationGenerators()) {
           validGeneratorActions.add(new GeneratorAction(generator));
        }

       return validGeneratorActions;
    }

    /**
     * Menu action wrapping one generator; performing it calls generateAnnotations for that
     * generator.
     */
    public class GeneratorAction extends NordedexAction {
        private final SequenceAnnotationGenerator generator;

        public GeneratorAction(SequenceAnnotationGenerator generator) {
            super(generator.getActionOptions());
            this.generator = generator;
            // Sets the initial enabled state as soon as the action is built.
            checkEnabled();
        }

        @Override
        public void checkEnabled() {
            setEnabled(testEnabled());
        }

        private boolean signatureAccepts(AnnotatedPluginDocument... docs) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs));
        }

        /**
         * In alignment view the action is enabled if the generator accepts the editable alignment,
         * or else a sequence list built from the viewer's sequences. Outside alignment view a list
         * document is first replaced by a sequence list of the viewer's sequences, then converted
         * to an editable sequence before testing.
         */
        private boolean testEnabled() {
            if (sequenceViewer.isAlignmentView()) {
                AnnotatedPluginDocument document = toEditableDocument(sequenceViewer.getDocument(0, false), true);
                if (signatureAccepts(document)) {
                    return true;
                }
                document = SequenceListConverter.toDocument(sequenceViewer.getSequences());
                return signatureAccepts(document);
            } else {
                AnnotatedPluginDocument document = sequenceViewer.getDocument(0, false);
                if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    document = SequenceListConverter.toDocument(sequenceViewer.getSequences());
                }
                document = toEditableDocument(document, false);
                return signatureAccepts(document);
            }
        }

        public void actionDone(ActionEvent e) {
            generateAnnotations(generator);
        }
    }


    /**
     * Receives a generator's results; runGenerator invokes it on the dispatch thread.
     */
    interface AnnotationCallback {
        void accept(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results);
    }

    /**
     * A combined alignment-and-sequence document is unwrapped to its alignment part or its
     * sequence part, depending on the flag; if unwrapping fails the original document is kept. A
     * document that is both a sequence and an alignment is then turned into an editable alignment
     * or sequence; any other document is returned as it is.
     */
    static AnnotatedPluginDocument toEditableDocument(AnnotatedPluginDocument document, boolean alignment) {
        if (CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
            try {
                CombinedAlignmentAndSequenceDocument csadDoc = (CombinedAlignmentAndSequenceDocument)document.getDocument();
                if (alignment) {
                    document = DocumentUtilities.createAnnotatedPluginDocument(csadDoc.getAlignmentDocument());
                } else {
                    document = DocumentUtilities.createAnnotatedPluginDocument(csadDoc.getSequenceDocument());
                }
            } catch (DocumentOperationException e) {
                // Couldn't get the csad document; keep the original one.
            }
        }
        // Runs after unwrapping, so a part taken from a combined document can be converted as
        // well.
        if (isSequenceAlignment(document.getDocumentClass())) {
            if (alignment) {
                document = SequenceCreation.createEditableAlignment(document);
            } else {
                document = SequenceCreation.createEditableSequence(document);
            }
        }
        return document;
    }

    /**
     * True only for classes that implement both SequenceDocument and SequenceAlignmentDocument.
     */
    private static boolean isSequenceAlignment(Class documentClass) {
        return SequenceDocument.class.isAssignableFrom(documentClass) && SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
    }


    public void generateAnnotations(final SequenceAnnotationGenerator generator) {
        // If the annotation controls handle this generator themselves, nothing else happens here.
        if (sequenceViewer.components.annotationControls.handleGenerator(generator)) return;
        // Captured before the run so the callback can detect sequences being added or removed
        // meanwhile.
        final int sequenceCount = sequenceViewer.getSequenceCount();
        // Stops if the annotation model declines to prepare for changes.
        if (!sequenceViewer.annotationModel.prepareForChanges()) {
            return;
        }

        AnnotatedPluginDocument[] documents = null;

        boolean gapsRemoved = false;

        // Uses the selected alignment if there is one, else the first source document, and only
        // when the generator accepts that single document.
        if (sequenceViewer.isAlignmentView()) {
            AnnotatedPluginDocument document = sequenceViewer.alignmentSettings.getSelectedAlignment() != null ? sequenceViewer.getAlignmentDocument() : sequenceViewer.getSourceDocument(0);
            if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(document))) {
                documents = new AnnotatedPluginDocument[1];
                documents[0] = toEditableDocument(document, true);
            }
        }

        // When no alignment input was chosen, the generator gets one input per sequence, or the
        // distinct source documents.
        if (documents == null) {
            documents = new AnnotatedPluginDocument[sequenceCount];
            // Gapped sequences are stripped of gaps, and gapsRemoved is set so that selection and
            // result coordinates are treated as ungapped positions.
            if (sequenceViewer.isGappedSequences()) {
                for (int i = 0; i < sequenceCount; i++) {
                    SequenceDocument document = sequenceViewer.getSequence(i);
                    document = SequenceExtractionUtilities.removeGaps(document);
                    gapsRemoved = true;
                    documents[i] = toEditableDocument(DocumentUtilities.createAnnotatedPluginDocument(document), false);
                }
            } else if (!sequenceViewer.annotationModel.isIndividualSequences() && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getDocuments()))) {
                // Run it on the source documents, each one only once
                Set<AnnotatedPluginDocument> documentSet = new LinkedHashSet<AnnotatedPluginDocument>();
                for (int i = 0; i < sequenceCount; i++) {
                    documentSet.add(toEditableDocument(sequenceViewer.getSourceDocument(i), false));
                }
                // The LinkedHashSet keeps first-seen order while dropping repeats, so three
                // sequences drawn from two source documents give an array of two.
                documents = documentSet.toArray(new AnnotatedPluginDocument[documentSet.size()]);
            } else {
                // Otherwise each sequence is passed as its own document.
                for (int i = 0; i < sequenceCount; i++) {
                    documents[i] = toEditableDocument(sequenceViewer.getSequenceDocument(i), false);
                }
            }
        }

        // Each new SelectionRange links to the one built before it, so building from the reversed
        // list leaves the chain in the original order: regions A, B are processed as B then A,
        // giving A followed by B.
        List<SequenceRegion> selectedRegions = new ArrayList<SequenceRegion>(sequenceViewer.selectionModel.getSelection().getRegions());
        Collections.reverse(selectedRegions);
        SequenceAnnotationGenerator.SelectionRange selectionRange = null;
        for (SequenceRegion region : selectedRegions) {
            Interval residueIntervalRange = region.getResidueInterval();
            Interval sequenceIntervalRange = region.getSequenceInterval();
            if (gapsRemoved) {
                // With gaps removed, each sequence in the region gets its own range, built from
                // the highest sequence down so the chain ends up in ascending order. Residue ends
                // are mapped to ungapped indexes, and a range is added only when both map to
                // non-negative values.
                for (int seq = sequenceIntervalRange.getMaxInclusive(); seq >= sequenceIntervalRange.getMin(); seq--) {
                    int seqMin = residueIntervalRange.getMin();
                    // The end is inclusive: residues with min 10 and exclusive max 20 give 10 to
                    // 19.
                    int seqMax = residueIntervalRange.getMaxExclusive()-1;
                    int start = sequenceViewer.gapModel.toUngappedIndex(seq, seqMin, null);
                    int end = sequenceViewer.gapModel.toUngappedIndex(seq, seqMax, null);
                    if (start >= 0 && end >= 0) {
                        selectionRange = new SequenceAnnotationGenerator.SelectionRange(seq, seq, start, end, selectionRange);
                    }
                }
            } else {
                // Without gap removal, one range covers all sequences of the region, with both
                // sequence and residue ends inclusive.
                selectionRange = new SequenceAnnotationGenerator.SelectionRange(sequenceIntervalRange.getMin(), sequenceIntervalRange.getMaxExclusive()-1, residueIntervalRange.getMin(), residueIntervalRange.getMaxExclusive()-1, selectionRange);
            }
        }

        // Copied into a final local so the anonymous callback can read it.
        final boolean finalGapsRemoved = gapsRemoved;
        runGenerator(generator, documents, selectionRange, new AnnotationCallback() {
            public void accept(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {

                // Results are matched to sequences by position, so a changed sequence count makes
                // them unusable, and they are dropped with a message.
                if(sequenceCount != sequenceViewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress");
                    return;
                }

                // A null result list, or one without exactly one entry per sequence, is treated as
                // a generator error and thrown.
                if(results == null) {
                    throw new RuntimeException("SequenceAnnotationGenerator cannot return null from generateAnnotations");
                }
                else if(results.size() != sequenceCount) {
                    throw new RuntimeException("SequenceAnnotationGenerator " + generator.getUniqueId() + " did not return an annotation list for each sequence");
                }


                // Counts intervals rather than annotations: two annotations with one and three
                // intervals report "Found 4 results".
                int annotationsFound = 0;

                for (SequenceAnnotationGenerator.AnnotationGeneratorResult resultsForSequence : results) {
                    for(SequenceAnnotation annotation : resultsForSequence.getAnnotationsToAdd()) {
                        annotationsFound += annotation.getIntervals().size();
                    }
                }

                // While editing, results go through the annotation editor; otherwise they go to
                // the annotation model, and only that branch updates the status bar and focus.
                if (sequenceViewer.isEditing()) {
                    AnnotationEditor.addAnnotations(sequenceViewer.getEditingContext(), results, finalGapsRemoved);
                } else {
                    sequenceViewer.annotationModel.addResults(results, finalGapsRemoved);
                    // Adds the plural "s" for every count except one, including zero.
                    final String message = "Found " + annotationsFound + " result" + (annotationsFound != 1 ? "s" : "");
                    sequenceViewer.statusBar.setStatus(message, true);
                    sequenceViewer.viewerPanel.requestFocusInWindow();
                }
            }
        });
    }
}
