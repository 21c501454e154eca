/*
 * Runs one annotation-generation job on whatever thread executes it. Every input the job needs is
 * held in final fields, which SequenceAnnotationGenerationTask reads through the reference passed
 * to it. A cancellation exception cancels the progress frame, and any failure on a cancelled frame
 * is dropped; other failures go to ErrorUtilities. On every exit, the finally block releases any
 * Proxy left in the shared AtomicReference, marks the frame complete, runs onFinished, and then
 * schedules the frame's removal from the generator panel.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.ProxyUtilities;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

/**
 * Runs an annotation generator task, then marks its progress frame complete and removes it from the viewer.
 */
final class SequenceViewerAnnotationGenerators$3 implements Runnable {
    final SequenceViewerManager viewer;
    final SequenceAnnotationGenerator generator;
    final ProgressFrame frame;
    final Options options;
    final SequenceViewerAnnotationGenerators.GenerationContext owner;
    final Runnable onFinished;
    final SequenceAnnotationGenerator.SelectionRange range;
    final boolean overwrite;
    final AnnotatedPluginDocument[] documents;
    final CompositeProgressListener progressListener;

    SequenceViewerAnnotationGenerators$3(SequenceViewerManager viewer, SequenceAnnotationGenerator generator, ProgressFrame frame, Options options, SequenceViewerAnnotationGenerators.GenerationContext owner, Runnable onFinished, SequenceAnnotationGenerator.SelectionRange range, boolean overwrite, AnnotatedPluginDocument[] documents, CompositeProgressListener progressListener) {
        this.viewer = viewer;
        this.generator = generator;
        this.frame = frame;
        this.options = options;
        this.owner = owner;
        this.onFinished = onFinished;
        this.range = range;
        this.overwrite = overwrite;
        this.documents = documents;
        this.progressListener = progressListener;
    }

    @Override
    public void run() {
        // The task may store a Proxy here; holding it outside the task lets the finally block
        // release it even when the task throws.
        AtomicReference<Proxy> proxyAtomicReference = new AtomicReference<Proxy>();
        try {
            new SequenceAnnotationGenerationTask(this, proxyAtomicReference).runTask();
        } catch (DocumentOperationException documentOperationException) {
            // A frame cancelled either by this exception or earlier suppresses error reporting.
            if(documentOperationException.isCanceled()) {
                frame.cancel();
            }
            if(frame.isCanceled()) {
                return;
            }
            ErrorUtilities.handleException(documentOperationException);
            return;
        } finally {
            // Release, completion and onFinished run on success, cancellation and failure alike.
            ProxyUtilities.release(proxyAtomicReference.get());

            frame.setComplete();
            onFinished.run();
            // The removal is posted to the Swing event thread rather than done on the thread
            // running this job.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    viewer.annotationController.generatorPanel.progressFrames.remove(frame);
                }
            });
        }
    }
}
