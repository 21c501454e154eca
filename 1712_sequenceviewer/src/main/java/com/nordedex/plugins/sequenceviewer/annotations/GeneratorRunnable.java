/*
 * Runs one generator's work on a background thread and always cleans up afterwards. run executes a
 * GeneratorWork built from this object and an empty Proxy reference. Any Proxy stored there is
 * released when the work ends, the progress frame is marked complete, and the frame is removed
 * from the viewer's progress panel on the event thread. This removal matches the add that
 * runGenerator performs before starting the thread.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import ca.weblite.objc.Proxy;

import com.nordedex.geneious.common.ErrorHandler;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.utilities.ObjcUtilities;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

/**
 * Holds runGenerator's arguments for GeneratorWork. The nucleotide field receives runGenerator's
 * matches flag.
 */
final class GeneratorRunnable implements Runnable {
    final SequenceViewer2 viewer;
    final SequenceAnnotationGenerator generator;
    final ProgressFrame frame;
    final Options options;
    final AnnotationGeneratorRunner.ResultsCallback callback;
    final boolean nucleotide;
    final AnnotatedPluginDocument[] documents;
    final SequenceAnnotationGenerator.SelectionRange range;
    final CompositeProgressListener listener;

    GeneratorRunnable(SequenceViewer2 viewer, SequenceAnnotationGenerator generator, ProgressFrame frame, Options options, AnnotationGeneratorRunner.ResultsCallback callback, boolean nucleotide, AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange range, CompositeProgressListener listener) {
        this.viewer = viewer;
        this.generator = generator;
        this.frame = frame;
        this.options = options;
        this.callback = callback;
        this.nucleotide = nucleotide;
        this.documents = documents;
        this.range = range;
        this.listener = listener;
    }

    @Override
    public void run() {
        // the work may hand back an Objective-C object that is released once the run is over

        AtomicReference<Proxy> releaseOnDone = new AtomicReference<>();
        try {
            new GeneratorWork(this, releaseOnDone).execute();
        } catch (DocumentOperationException e) {
            // A cancellation marks the frame cancelled and skips the report. Any other error is
            // reported unless the frame was already cancelled.
            if (e.isCanceled()) frame.cancel();
            if (frame.isCanceled()) return;
            ErrorHandler.report(e, true);
        } finally {
            // This runs after success, a report or a cancel, so the Proxy is always released, the
            // frame is always marked complete and always removed.
            ObjcUtilities.release(releaseOnDone.get());
            frame.setComplete();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    viewer.progressPanel.tasks.frames.remove(frame);
                }
            });
        }
    }
}
