/*
 * Runs one annotation generator over one sequence on a background thread and applies the result to
 * the viewer. A PositionTask submits it to the manager's executor. run() first reads the sequence
 * and then builds the generator's options, both inside Utils.invokeAndWait runnables. It then
 * calls the generator on the worker thread and publishes the annotations through
 * Utils.invokeLater. The listener is the cancellation token shared with PositionTask.progress and
 * is checked between stages, so a newer update or dispose that cancels it makes this run stop
 * without applying anything.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.RealTimeAnnotationManager.GeneratorWrapper.PositionTask;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.BasicProgressListener;

/**
     * Takes care of the actual annotation generation
     */
    class GenerationTask implements Runnable {
        /**
         * Cancellation token for this run; the same object is stored in task.progress, and
         * cancelling it there makes each isCanceled check below return early.
         */
        final BasicProgressListener listener;
        /**
         * The delayed runnable from PositionTask.update that would clear this generator's
         * annotations; it is cancelled once results are applied.
         */
        final Runnable updateRunnable;
        /**
         * The generator's unique id, used as the key under which its annotations are stored and
         * replaced in the viewer.
         */
        final String uniqueId;

        /**
         * Supplies the sequence index, the owning wrapper and the status flag; task.index is read
         * again at several stages, so a moveRange in between changes which position is used.
         */
        final PositionTask task;

        GenerationTask(PositionTask positionTask, BasicProgressListener listener, Runnable updateRunnable, String uniqueId) {
            this.task = positionTask;
            this.listener = listener;
            this.updateRunnable = updateRunnable;
            this.uniqueId = uniqueId;
        }

        @Override
        public void run() {
            if(listener.isCanceled()) {
                return;
            }

            // Values produced inside the runnables come back through atomic holders, since locals
            // captured by an anonymous class must be final; at most one of a and d is filled.
            final AtomicReference<AnnotatedPluginDocument> a = new AtomicReference<AnnotatedPluginDocument>();
            final AtomicReference<DefaultSequenceDocument> d = new AtomicReference<DefaultSequenceDocument>();
            final AtomicBoolean gapsRemoved = new AtomicBoolean(false);
            Utils.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if(task.index >= task.wrapper.manager.sequenceViewer.getSequenceCount()) {
                        return;  // index is out of range
                    }

                    //If the export is cached, or the sequence has been changed, use that one
                    if(task.wrapper.manager.sequenceViewer.exporter.isCached(task.index) || task.wrapper.manager.sequenceViewer.isOverridden(task.index) || task.wrapper.manager.sequenceViewer.isAlignment()) {
                        // A cached export, an overridden sequence or any alignment row is taken as
                        // a DefaultSequenceDocument from the viewer rather than as the stored
                        // annotated document.
                        DefaultSequenceDocument data = task.wrapper.manager.sequenceViewer.getSequenceDocument(task.index);
                        if(task.wrapper.manager.sequenceViewer.isAlignment()) {
                            // Alignment rows are generated on the ungapped sequence; gapsRemoved
                            // records this so annotation positions are mapped back through the gap
                            // map later.
                            data = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(data);
                            gapsRemoved.set(true);
                        }
                        d.set(data);
                    }
                    else {
                        a.set(task.wrapper.manager.sequenceViewer.getAnnotatedDocument(task.index, false));
                    }
                }
            });
            if(listener.isCanceled()) {
                return;
            }

            AnnotatedPluginDocument apd = a.get();
            if(d.get() != null) {
                // A sequence document is wrapped in a new annotated document so both branches give
                // the generator the same type.
                apd = DocumentUtilities.createAnnotatedPluginDocument(d.get());
            }
            // Neither holder is filled when the index was past the sequence count, for example
            // after sequences were removed.
            if(apd == null) {
                return;  // index is out of range
            }
            if(listener.isCanceled()) {
                return;
            }

            final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[] {apd};
            final AtomicReference<Options> options = new AtomicReference<Options>();
            final AtomicReference<String> optionsError = new AtomicReference<String>();

            Utils.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fresh options are built for this one document, then the user's values
                        // from the shared wrapper options are copied over by name as strings.
                        Options tmp = task.wrapper.generator.getOptions(documents, null, true);

                        // Selection grab options are skipped; their values are filled from the
                        // viewer selection in the wrapper's panel and are not copied here.
                        for(Options.Option o : task.wrapper.options.getOptions()) {
                            if(!(o instanceof SequenceAnnotationGenerator.SelectionGrabOption)) {
                                tmp.setValue(o.getName(), task.wrapper.options.getValueAsString(o.getName()));
                            }
                        }
                        options.set(tmp);
                    }
                    catch (DocumentOperationException e) {
                        // An options failure skips generation below and is later shown as a status
                        // message; errorMessage substitutes a default text for an empty message.
                        optionsError.set(task.errorMessage(e));
                    }
                }
            });

            if(listener.isCanceled()) {
                return;
            }

            List<SequenceAnnotation> results;
            String error = optionsError.get();
            Options o = options.get();

            if(error == null) {
                try {
                    long generatorTime = Logs.start();
                    String errorFromValidate;
                    // Validation is skipped when no options were produced; a validation message
                    // becomes an exception so it takes the same error path as a generator failure.
                    errorFromValidate = o == null ? null : o.verifyOptionsAreValid();

                    if(errorFromValidate != null) {
                        throw new DocumentOperationException(errorFromValidate);
                    }
                    SequenceDocument doc = (SequenceDocument) apd.getDocument();
                    // Existing annotations are read before generating so results similar to them
                    // can be dropped afterwards.
                    List<SequenceAnnotation> oldAnnotations = doc.getSequenceAnnotations();

                    // Runs on this worker thread, and the generator receives the shared listener,
                    // letting it observe cancellation.
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> result = task.wrapper.generator.generate(documents, null, listener, o);
                    if(listener.isCanceled()) {
                        return;
                    }
                    // Only one document was passed in, so the first result belongs to it.
                    SequenceAnnotationGenerator.AnnotationGeneratorResult annotationGeneratorResults = result.get(0);
                    Logs.duration(generatorTime, 100,"Generate annotations for " + task.wrapper.generator.getUniqueId());

                    // Removals, residue changes and field values cannot be applied in real time,
                    // so such a result ends the run with an UnsupportedOperationException, which
                    // this method does not catch.
                    if(!annotationGeneratorResults.getAnnotationsToRemove().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately deleting annotations from real-time annotation generators is not yet supported. Contact dev@plugins.example if you would like to see it implemented.");
                    }
                    if(!annotationGeneratorResults.getResidueAdjustments().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately adjusting residues from real-time annotation generators is not yet supported. Contact dev@plugins.example if you would like to see it implemented.");
                    }
                    if(!annotationGeneratorResults.getDocumentFieldsToSet().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately setting field values from real-time annotation generators is not yet supported. Contact dev@plugins.example if you would like to see it implemented.");
                    }
                    if(!annotationGeneratorResults.getDocumentFieldsToSet().isEmpty()) {
                        throw new UnsupportedOperationException("Unfortunately setting notes values from real-time annotation generators is not yet supported. Contact dev@plugins.example if you would like to see it implemented.");
                    }
                    List<SequenceAnnotation> annotations = annotationGeneratorResults.getAnnotationsToAdd();

                    // Positions computed on the ungapped sequence are shifted back into alignment
                    // coordinates using this row's gap map.
                    if(gapsRemoved.get()) {
                        annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(task.wrapper.manager.sequenceViewer.alignment.getGapMap(task.index), annotations);
                    }
                    // Drops new annotations the generator judges similar to ones already on the
                    // document.
                    results = task.wrapper.removeSimilarAnnotations(annotations, oldAnnotations);
                }
                catch (DocumentOperationException e) {
                    // On failure the results become empty, so annotations this generator
                    // previously placed at the index are cleared when applied.
                    results = Collections.emptyList();
                    error = task.errorMessage(e);
                }
            }
            else {
                results = Collections.emptyList();
            }

            if(listener.isCanceled()) {
                return;
            }

            final List<SequenceAnnotation> outputResults = results;
            final String outputError = error;
            // The viewer is changed later through Utils.invokeLater, and cancellation is checked
            // again there because a newer update may have started in between.
            Utils.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if(listener.isCanceled()) {
                        return;
                    }

                    assert listener == task.progress;
                    // Clearing progress marks this position as not running for isRunning, and
                    // cancelling updateRunnable stops the 500 ms fallback from clearing the
                    // annotations just produced, if it has not run yet.
                    task.progress = null;
                    CallSoon.cancel(updateRunnable);

                    List<SequenceAnnotation> oldList = task.wrapper.manager.sequenceViewer.annotations.getAnnotationsOfType(task.index, uniqueId);

                    task.wrapper.active = true;
                    // Annotations are replaced only when the list differs; an unchanged set of
                    // three annotations causes no clear and set.
                    if(!oldList.equals(outputResults)) {
                        task.wrapper.manager.sequenceViewer.annotations.clearAnnotations(task.index, uniqueId);
                        task.wrapper.manager.sequenceViewer.annotations.setAnnotations(task.index, outputResults, uniqueId);
                    }
                    task.wrapper.manager.repopulateOptions();

                    SequenceViewer2 sv = task.wrapper.manager.sequenceViewer;
                    // statusShown lets a later successful run clear only a status message this
                    // position set itself.
                    if(outputError != null) {
                        sv.view.setStatus(task.wrapper.generator.getNameInSequenceViewer() + ": " + outputError, true);
                        task.statusShown = true;
                    }
                    else {
                        if(task.statusShown) {
                            sv.view.setStatus("", true);  // clear our error status message
                        }
                        task.statusShown = false;
                    }
                }
            });
        }
    }
