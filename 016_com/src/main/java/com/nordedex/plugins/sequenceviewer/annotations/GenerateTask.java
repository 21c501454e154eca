/*
 * Runs one real-time annotation generator for one result slot on a worker thread and posts the
 * annotations back to the viewer. Viewer state is read and per-document options are built inside
 * Utils.invokeAndWait blocks on the dispatch thread, while the generator itself runs on the
 * worker. The outcome is applied in a Utils.invokeLater block. The listener is checked between
 * every stage, and once a newer run for the slot has cancelled it, the task returns without
 * touching the viewer. Success replaces the slot's annotations for this generator id; a
 * DocumentOperationException is shown as status text and marks the slot stale.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.BasicProgressListener;

class GenerateTask implements Runnable {
    final BasicProgressListener listener;
    final String uniqueId;
    /**
     * This is the delayed clearing task queued by ResultSlot.generate. It is cancelled once
     * results are applied, so it cannot wipe them.
     */
    final Runnable finishTask;
    final RealTimeAnnotationManager.GeneratorWrapper.ResultSlot slot;

    GenerateTask(RealTimeAnnotationManager.GeneratorWrapper.ResultSlot slot, BasicProgressListener listener, String uniqueId, Runnable finishTask) {
        this.slot = slot;
        this.listener = listener;
        this.uniqueId = uniqueId;
        this.finishTask = finishTask;
    }

    public void run() {
        if (listener.isCanceled())
            return;

        // At most one holder is filled. docHolder is used when a sequence document must be built
        // from viewer state, and annotatedDocHolder when an existing annotated document can be
        // used. Both stay null when the slot index is past the end.
        final AtomicReference<PluginDocument> docHolder = new AtomicReference<PluginDocument>();
        final AtomicReference<AnnotatedPluginDocument> annotatedDocHolder = new AtomicReference<AnnotatedPluginDocument>();
        final AtomicBoolean gapMapChanged = new AtomicBoolean(false);
        // The worker blocks here until the viewer has been read on the dispatch thread.
        Utils.invokeAndWait(new Runnable() {
            public void run() {
                if (slot.wrapper.singleResult) {
                    AnnotatedPluginDocument doc;
                    // When the sequence mapper has a mapping, a fresh alignment document is built.
                    // Otherwise the first document being edited is used as is.
                    if (slot.wrapper.manager.viewer.sequenceMapper.getMapping() != null) {
                        doc = slot.wrapper.manager.viewer.createAlignmentDocument();
                    } else {
                        doc = slot.wrapper.manager.viewer.getDocumentForEditing(0);
                    }
                    annotatedDocHolder.set(doc);
                } else {
                    if (slot.index >= slot.wrapper.manager.viewer.getSequenceCount()) {
                        // the sequence at this index no longer exists
                        return;
                    }
                    // For an edited sequence, a sequence-list entry or an alignment row, the
                    // document is rebuilt from the viewer's current state instead of being fetched
                    // with getDocumentAt.
                    if (slot.wrapper.manager.viewer.editingModel.isSequenceEdited(slot.index)
                            || slot.wrapper.manager.viewer.isSequenceList(slot.index)
                            || slot.wrapper.manager.viewer.isAlignment()) {
                        DefaultSequenceDocument doc = slot.wrapper.manager.viewer.createSequenceDocument(slot.index);
                        // Alignment rows are ungapped before generation. The flag makes the
                        // results be mapped back through the row's gap map further down.
                        if (slot.wrapper.manager.viewer.isAlignment()) {
                            doc = (DefaultSequenceDocument) SequenceExtractionUtilities.removeGaps(doc);
                            gapMapChanged.set(true);
                        }
                        docHolder.set(doc);
                    } else {
                        annotatedDocHolder.set(slot.wrapper.manager.viewer.getDocumentAt(slot.index, false));
                    }
                }
            }
        });
        if (listener.isCanceled()) {
            return;
        }

        AnnotatedPluginDocument adoc = annotatedDocHolder.get();
        if (docHolder.get() != null) {
            // The built document is wrapped here on the worker thread, after the dispatch-thread
            // block has returned.
            adoc = DocumentUtilities.createAnnotatedPluginDocument(docHolder.get());
        }
        // adoc is null when the slot index was past the end of the viewer, or when the viewer
        // returned no document.
        if (adoc == null) {
            return;
        }
        if (listener.isCanceled()) {
            return;
        }
        final AnnotatedPluginDocument[] selectedDocuments = new AnnotatedPluginDocument[] {adoc};

        final AtomicReference<Options> optionsHolder = new AtomicReference<Options>();
        final AtomicReference<String> errorHolder = new AtomicReference<String>();
        Utils.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // Fresh options are created for this exact document. Then every value from the
                    // wrapper's shared options is copied into them as a string, keyed by option
                    // name.
                    Options newOptions = slot.wrapper.generator.getOptions(selectedDocuments, null, true);
                    for (Options.Option option : slot.wrapper.options.getOptions()) {
                        // Selection grab options are skipped, so the new options keep their own
                        // values for them.
                        if (!(option instanceof SequenceAnnotationGenerator.SelectionGrabOption)) {
                            newOptions.setValue(option.getName(), slot.wrapper.options.getValueAsString(option.getName()));
                        }
                    }
                    optionsHolder.set(newOptions);
                } catch (DocumentOperationException e) {
                    errorHolder.set(slot.errorMessage(e));
                }
            }
        });
        if (listener.isCanceled()) {
            return;
        }

        List<List<SequenceAnnotation>> newResults;
        String errorMessage = errorHolder.get();
        Options options = optionsHolder.get();
        if (errorMessage == null) {
            try {
                long startGeneration = Logs.start();
                // Null options skip validation. A validation message is raised as a
                // DocumentOperationException, so it is reported like any other generation error.
                String validateStr = options == null ? null : options.verifyOptionsAreValid();
                if (validateStr != null) {
                    throw new DocumentOperationException(validateStr);
                }
                // This document is used again below to fetch the annotations already present.
                PluginDocument pluginDocument = adoc.getDocument();
                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = slot.wrapper.generator.generate(selectedDocuments, null, listener, options);
                if (listener.isCanceled()) {
                    return;
                }
                if (results == null) {
                    throw new RuntimeException("Annotation generator " + uniqueId + " returned null");
                }

                // The revision is checked after generate returns, so switching to an old revision
                // while the generator runs still rejects the result.
                if (!slot.wrapper.manager.viewer.isRevisionCurrent()) {
                    throw new DocumentOperationException("Can't generate annotations when viewing an old version of a document");
                }
                // With 4 sequences, 4 or 5 results are accepted. Result number 4 (the fifth)
                // belongs to the consensus.
                if (slot.wrapper.singleResult) {
                    if (results.size() != slot.wrapper.manager.viewer.getSequenceCount() && results.size() != slot.wrapper.manager.viewer.getSequenceCount() + 1) {
                        throw new IllegalStateException("Annotation generator " + uniqueId + " returned results for " + results.size() + " sequences but expected it to return " + slot.wrapper.manager.viewer.getSequenceCount());
                    }
                } else if (results.size() != 1) {
                    // A per-sequence slot gives the generator one document, so exactly one result
                    // is required.
                    throw new IllegalStateException("Annotation generator " + uniqueId + " should only return a single result on a sequence, but it returned " + results.size());
                }
                Logs.duration(startGeneration, 100, "Generate annotations for " + slot.wrapper.generator.getUniqueId());
                newResults = new ArrayList<List<SequenceAnnotation>>(results.size());
                for (int i = 0; i < results.size(); ++i) {
                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(i);
                    // Only added annotations are supported. Removals, residue adjustments or field
                    // values throw exceptions that are not DocumentOperationException, so the
                    // catch below does not handle them, and run ends without posting anything to
                    // the viewer.
                    if (!result.getAnnotationsToRemove().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately deleting annotations from real-time annotation generators is not yet supported. Contact support@annotations.example if you would like to see it implemented.");
                    }
                    if (!result.getResidueAdjustments().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately adjusting residues from real-time annotation generators is not yet supported. Contact support@annotations.example if you would like to see it implemented.");
                    }
                    if (!result.getDocumentFieldsToSet().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately setting field values from real-time annotation generators is not yet supported. Contact support@annotations.example if you would like to see it implemented.");
                    }
                    if (!result.getDocumentFieldsToSet().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately setting notes values from real-time annotation generators is not yet supported. Contact support@annotations.example if you would like to see it implemented.");
                    }
                    List<SequenceAnnotation> added = result.getAnnotationsToAdd();
                    // Positions found on the ungapped row are converted back to alignment
                    // coordinates using this slot's gap map.
                    if (gapMapChanged.get()) {
                        added = SequenceExtractionUtilities.adjustAnnotationsForGaps(slot.wrapper.manager.viewer.sequenceStore.getGapMap(slot.index), added);
                    }
                    List<SequenceAnnotation> existingAnnotations;
                    // In alignment mode, the existing annotations come from the alignment
                    // document. An index equal to the sequence count means the consensus, and any
                    // lower index means that row.
                    if (slot.wrapper.singleResult) {
                        added = slot.wrapper.manager.viewer.gapFilter.filterGaps(added);
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
                        if (i == slot.wrapper.manager.viewer.getSequenceCount()) {
                            existingAnnotations = alignment.getAnnotationsOnConsensus();
                        } else {
                            existingAnnotations = alignment.getSequence(i).getSequenceAnnotations();
                        }
                    } else {
                        existingAnnotations = ((SequenceDocument) pluginDocument).getSequenceAnnotations();
                    }
                    // New annotations judged similar to existing ones of the generator's types are
                    // dropped; see GeneratorWrapper.excludeSimilar.
                    newResults.add(slot.wrapper.excludeSimilar(added, existingAnnotations));
                }
            } catch (DocumentOperationException e) {
                // The error path still posts an empty result list. No annotations are replaced,
                // but the progress is cleared and the message is reported.
                newResults = Collections.emptyList();
                errorMessage = slot.errorMessage(e);
            }
        } else {
            newResults = Collections.emptyList();
        }
        if (listener.isCanceled()) {
            return;
        }

        final List<List<SequenceAnnotation>> finalResults = newResults;
        final String finalError = errorMessage;
        Utils.invokeLater(new Runnable() {
            public void run() {
                // A newer generate call on the slot cancels this listener, so an outdated result
                // is dropped here even after all the work is done.
                if (listener.isCanceled()) {
                    return;
                }
                // This holds because generate cancels and clears the previous listener before
                // installing a new one, and both steps happen on the dispatch thread.
                assert listener == slot.progress;
                slot.progress = null;
                // Cancels the delayed clearing task queued by generate, so it cannot remove the
                // results written below.
                CallSoon.cancel(finishTask);

                boolean hasChanges = false;
                for (int i = 0; i < finalResults.size(); ++i) {
                    List<SequenceAnnotation> annotations = finalResults.get(i);
                    int index;
                    // With 3 sequences, results 0 to 2 go to rows 0 to 2 and result 3 goes to
                    // index -1, the consensus. A per-sequence slot always writes to slot.index.
                    if (slot.wrapper.singleResult) {
                        if (i == slot.wrapper.manager.viewer.getSequenceCount()) {
                            // the extra result belongs to the consensus
                            index = -1;
                        } else {
                            index = i;
                        } 
                    } else {
                        index = slot.index;
                    }
                    List<SequenceAnnotation> existing = slot.wrapper.manager.viewer.annotationManager.getAnnotationsOfType(index, uniqueId);
                    slot.wrapper.busy = true;
                    if (!existing.equals(finalResults)) {
                        // This generator id's annotations at the index are removed, then the new
                        // list is added at the same index.
                        boolean deleted = slot.wrapper.manager.viewer.annotationManager.removeAnnotationsOfType(index, uniqueId);
                        slot.wrapper.manager.viewer.annotationManager.addAnnotations(index, annotations, uniqueId);
                        // refreshAnnotations after the loop is forced only when annotations were
                        // deleted and nothing replaced them.
                        if (annotations.isEmpty() && deleted) {
                            hasChanges = true;
                        }
                    }
                }
                if (hasChanges) {
                    slot.wrapper.manager.viewer.annotationManager.refreshAnnotations();
                }
                slot.wrapper.manager.repopulateOptions();

                // stale records that an error is being shown. The next successful run then clears
                // the status text, while a success after a success leaves it untouched.
                if (finalError != null) {
                    slot.wrapper.manager.viewer.panel.setStatus(slot.wrapper.generator.getNameInSequenceViewer() + ": " + finalError, true);
                    slot.wrapper.manager.viewer.controls.annotatePredict.setGeneratorWarning(slot.wrapper.generator, finalError);
                    slot.stale =true;
                } else {
                    if (slot.stale) {
                        slot.wrapper.manager.viewer.panel.setStatus("", true);
                    }
                    slot.stale = false;
                }
            }
        });
    }
}
