/*
 * Runs one real-time annotation generator for a single sequence slot, or for the whole alignment,
 * and then applies what it returns to the viewer's annotation model. The viewer is read on the
 * event thread through runOnEventThreadAndWait. When the shown sequence has unsaved changes or the
 * viewer shows an alignment, the edited sequence is wrapped in a fresh document, with gaps
 * stripped for an alignment. AnnotationSettings setup and cleanup run on the event thread, while
 * generation runs on the calling thread. Results are checked, filtered against existing
 * annotations and mapped back to gapped coordinates, then handed to runWhenIdle, which replaces
 * the generator's annotations only where they differ and shows or clears any error. Cancellation
 * is checked between stages, and a cancelled task returns without touching the viewer.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.EventThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.AppLogger;

/**
 * The task field is the cancellation handle, compared against slot.currentTask when results are
 * applied. onComplete is removed from the viewer's scheduler once results land.
 */
class GenerateAnnotationsTask implements Runnable {
    final CancellableProgressListener task;
    final String generatorId;
    final Runnable onComplete;
    final RealTimeAnnotationManager.GeneratorState.SequenceSlot slot;

    GenerateAnnotationsTask(RealTimeAnnotationManager.GeneratorState.SequenceSlot slot, CancellableProgressListener task, String generatorId, Runnable onComplete) {
        this.slot = slot;
        this.task = task;
        this.generatorId = generatorId;
        this.onComplete = onComplete;
    }

    public void run() {
        if(task.isCanceled()) {
            return;
        }
        // These holders carry values out of the event-thread runnable, whose captured locals must
        // be final. ref holds an existing document, refPaired an edited sequence copy, and
        // gapsWereRemoved whether results need gap adjustment.
        final AtomicReference<AnnotatedPluginDocument> ref = new AtomicReference<AnnotatedPluginDocument>();
        final AtomicReference<PluginDocument> refPaired = new AtomicReference<PluginDocument>();
        final AtomicBoolean gapsWereRemoved = new AtomicBoolean(false);
        EventThreadUtilities.runOnEventThreadAndWait(new Runnable() {
            public void run() {
                if (task.isCanceled()) {
                    return;
                }
                if (slot.state.alignment) {
                    // In alignment mode the alignment document is used when the alignment view has
                    // one; otherwise the first annotated document is used.
                    AnnotatedPluginDocument doc = slot.state.manager.viewer.alignmentView.getAlignment() != null ? slot.state.manager.viewer.getAlignmentDocument() : slot.state.manager.viewer.getAnnotatedDocument(0);
                    ref.set(doc);
                } else {
                    // The sequence may have been removed since scheduling. Both references then
                    // stay empty and the task returns at the doc == null check.
                    if (slot.index >= slot.state.manager.viewer.getSequenceCount()) return;

                    // Unsaved annotation or residue edits, or an alignment view, mean the stored
                    // document differs from what is shown, so the edited sequence is annotated
                    // instead.
                    if (slot.state.manager.viewer.annotationEditor.hasChanges(slot.index) || slot.state.manager.viewer.isEdited(slot.index) || slot.state.manager.viewer.isAlignment()) {
                        DefaultSequenceDocument toAdd = slot.state.manager.viewer.getEditedSequence(slot.index);
                        if (slot.state.manager.viewer.isAlignment()) {
                            // The generator sees ungapped residues. The flag later routes results
                            // through adjustAnnotationsForGaps so they fit the gapped sequence.
                            toAdd = (DefaultSequenceDocument) SequenceExtractionUtilities.removeGaps(toAdd);
                            gapsWereRemoved.set(true);
                        }
                        refPaired.set(toAdd);
                    } else {
                        ref.set(slot.state.manager.viewer.getAnnotatedSequence(slot.index, false, false));
                    }
                }
            }
        });

        if(task.isCanceled()) {
            return;
        }

        AnnotatedPluginDocument doc = ref.get();
        if (refPaired.get() != null) {
            // The edited copy is wrapped in a new annotated document so the generator receives the
            // same type as in the unedited case.
            doc = DocumentUtilities.createAnnotatedPluginDocument(refPaired.get());
        }
        if (doc == null) {
            return;
        }
        if (task.isCanceled()) {
            return;
        }
        final AnnotatedPluginDocument[] annotatedDocs = new AnnotatedPluginDocument[]{doc};
        AnnotationSettings settings = new AnnotationSettings(annotatedDocs, slot.state.generator, slot.state.options);
        // Setup may record settings.error. A non-null error skips generation entirely and falls
        // through to the empty-results branch.
        EventThreadUtilities.runOnEventThreadAndWait(settings.createSetupRunnable());
        if(task.isCanceled()) {
            return;
        }
        List<List<SequenceAnnotation>> results;
        String error = settings.error;
        if(error == null) {
            try {
                long start = AppLogger.startTiming();
                settings.prepare();
                PluginDocument pluginDocument = doc.getDocument();
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generatorResults = (List<SequenceAnnotationGenerator.AnnotationGeneratorResult>) new AnnotationGenerationTask(this, annotatedDocs, settings).generateAnnotations();

                if(task.isCanceled()) {
                    return;
                }
                if (generatorResults == null) {
                    throw new RuntimeException("Annotation generator " + generatorId + " returned null");
                }
                // This DocumentOperationException is caught below and turns into an error message
                // with empty results.
                if (!slot.state.manager.viewer.isLatestVersion()) {
                    throw new DocumentOperationException("Can't generate annotations when viewing an old version of a document");
                }

                if (slot.state.alignment) {
                    // One result per sequence is accepted, or one extra for the consensus. For
                    // example, with 3 sequences a size of 3 or 4 passes and anything else throws.
                    if (generatorResults.size() != slot.state.manager.viewer.getSequenceCount() && generatorResults.size() != slot.state.manager.viewer.getSequenceCount() + 1) {
                        throw new IllegalStateException("Annotation generator " +
                                generatorId + " returned results for " + generatorResults.size()
                                + " sequences but expected it to return " + slot.state.manager.viewer.getSequenceCount());
                    }
                } else if (generatorResults.size() != 1) {
                    throw new IllegalStateException("Annotation generator " +
                            generatorId + " should only return a single result on a sequence, but it" +
                            " returned " + generatorResults.size());
                }
                EventThreadUtilities.runOnEventThreadAndWait(settings.createCleanupRunnable());
                long expectedRuntimeHint = 500;
                // Logs the run when it took longer than 500 ms since start.
                AppLogger.logIfSlow(start, expectedRuntimeHint, "Generate annotations for " + slot.state.generator.getUniqueId());
                results = new ArrayList<List<SequenceAnnotation>>(generatorResults.size());
                for (int resultIndex = 0; resultIndex < generatorResults.size(); resultIndex++) {
                    SequenceAnnotationGenerator.AnnotationGeneratorResult generatorResult = generatorResults.get(resultIndex);
                    // Real-time results may only add annotations. Any other kind of change throws
                    // UnsupportedOperationException, which this method does not catch.
                    if (!generatorResult.getAnnotationsToRemove().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately deleting annotations from real-time annotation generators is not yet supported. Contact support@plugins.example if you would like to see it implemented.");
                    }
                    if (!generatorResult.getResidueAdjustments().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately adjusting residues from real-time annotation generators is not yet supported. Contact support@plugins.example if you would like to see it implemented.");
                    }
                    if (!generatorResult.getDocumentFieldsToSet().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately setting field values from real-time annotation generators is not yet supported. Contact support@plugins.example if you would like to see it implemented.");
                    }
                    if (!generatorResult.getDocumentFieldsToSet().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately setting notes values from real-time annotation generators is not yet supported. Contact support@plugins.example if you would like to see it implemented.");
                    }
                    if (!generatorResult.getSequenceTracksToAdd().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately creating tracks from real-time annotation generators is not yet supported. Contact support@plugins.example if you would like to see it implemented.");
                    }

                    List<SequenceAnnotation> annotationsToAdd = generatorResult.getAnnotationsToAdd();
                    List<SequenceAnnotation> existing;
                    if (slot.state.alignment) {
                        if (gapsWereRemoved.get()) {
                            throw new IllegalStateException();
                        }
                        // In alignment mode the results pass through alignmentMapper before being
                        // compared with the alignment document's annotations.
                        annotationsToAdd =slot.state.manager.viewer.alignmentMapper.mapToAlignment(annotationsToAdd);
                        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) pluginDocument;
                        // The result at index getSequenceCount() belongs to the consensus. With 3
                        // sequences, index 3 reads getAnnotationsOnConsensus and indices 0 to 2
                        // read their own sequence's annotations.
                        existing = resultIndex == slot.state.manager.viewer.getSequenceCount() ? alignmentDocument.getAnnotationsOnConsensus() :
                                alignmentDocument.getSequence(resultIndex).getSequenceAnnotations();
                    } else {
                        existing = ((SequenceDocument) pluginDocument).getSequenceAnnotations();
                    }
                    // filterNewAnnotations compares the returned list with the document's existing
                    // annotations before anything is stored.
                    annotationsToAdd = slot.state.filterNewAnnotations(annotationsToAdd, existing);
                    if (gapsWereRemoved.get()) {
                        // Gaps were stripped before generation, so annotation positions are
                        // adjusted against this slot's gapped sequence.
                        annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(slot.state.manager.viewer.sequenceEdits.getGappedSequence(slot.index), annotationsToAdd);
                    }
                    results.add(annotationsToAdd);
                }
            } catch (DocumentOperationException e) {
                // On a document error every row gets an empty list: one per sequence plus the
                // consensus in alignment mode, so 4 lists for 3 sequences, or 1 otherwise. The
                // apply step then clears earlier generated annotations and shows the error.
                results = Collections.nCopies(slot.state.alignment ? slot.state.manager.viewer.getSequenceCount() + 1 : 1, Collections.<SequenceAnnotation>emptyList());
                error = RealTimeAnnotationManager.errorMessage(e);
            }
        }   else {
            // A setup error gives no rows, so no annotations change, but the error is still
            // reported below.
            results = Collections.emptyList();
        }
        if(task.isCanceled()) {
            return;
        }
        final List<List<SequenceAnnotation>> finalResults = results;
        final String finalError = error;
        // Applying is deferred to runWhenIdle. The results and error are copied into finals so the
        // runnable can capture them.
        slot.state.manager.runWhenIdle(new Runnable() {
            public void run() {
                // A newer run may have cancelled this task, or the viewer may have closed, while
                // this one waited to run.
                if(task.isCanceled() || slot.state.manager.viewer.isDisposed()) {
                    return;
                }
                assert task == slot.currentTask;
                // Clearing currentTask and unscheduling onComplete mark this slot's run as
                // finished.
                slot.currentTask = null;
                slot.state.manager.viewer.scheduler.unschedule(onComplete);
                boolean changed = false;
                for (int i = 0; i < finalResults.size(); i++) {
                    List<SequenceAnnotation> annotations = finalResults.get(i);
                    int seqIndex;
                    if (slot.state.alignment) {
                        // Row index getSequenceCount() maps to -1, which the annotation model uses
                        // for the consensus. Every other row maps to its own sequence index.
                        seqIndex = i == slot.state.manager.viewer.getSequenceCount() ? -1 : i;
                    }
                    else {
                        seqIndex = slot.index;
                    }

                    List<SequenceAnnotation> original = slot.state.manager.viewer.annotationModel.getCurrentGeneratedAnnotations(seqIndex, generatorId);
                    slot.state.selected = true;
                    // Only rows whose list differs are replaced. markEdited runs once, on the
                    // first change in this apply.
                    if(!original.equals(annotations)) {
                        if (!changed) {
                            slot.state.manager.viewer.sequenceEdits.markEdited();
                        }
                        changed = true;
                        slot.state.manager.viewer.annotationModel.removeGeneratedAnnotations(seqIndex, generatorId, false, null);
                        slot.state.manager.viewer.annotationModel.addGeneratedAnnotations(seqIndex, annotations, generatorId);
                    }
                }

                if(changed) {
                    // Tracks are refreshed once after all rows, not once per row.
                    slot.state.manager.viewer.annotationModel.refreshTracks();
                }
                slot.state.manager.refreshViewer();
                if(finalError != null) {
                    slot.state.manager.viewer.statusBar.setMessage(slot.state.generator.getNameInSequenceViewer() + ": " + finalError, true);
                    slot.state.manager.viewer.generatorPanel.sequenceGenerators.setError(slot.state.generator, finalError);
                    // dirty records that an error is showing. The next successful run then clears
                    // the status bar message.
                    slot.dirty = true;
                }
                else {
                    if (slot.dirty) {
                        slot.state.manager.viewer.statusBar.setMessage("", true);
                    }
                    slot.dirty = false;
                }
            }
        });



    }
}
