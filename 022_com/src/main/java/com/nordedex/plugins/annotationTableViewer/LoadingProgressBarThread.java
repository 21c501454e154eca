/*
 * Waits one second on its own thread, then hands a LoadingLabelThread to
 * ThreadUtilities.invokeNowOrLater. That thread is built with a reference to this one, whose
 * fields carry the panel, progress bar, component and owner.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

class LoadingProgressBarThread extends Thread {
    final JComponent panel;
    final JProgressBar progressBar;
    final JComponent component;
    final AnnotationTableComponent owner;

    LoadingProgressBarThread(final AnnotationTableComponent owner, String name, final JComponent panel, final JProgressBar progressBar, final JComponent component) {
        super(name);
        this.owner = owner;
        this.panel = panel;
        this.progressBar = progressBar;
        this.component = component;
    }

    @Override
    public void run() {
        // The fixed 1000 ms delay runs alongside AnnotationLoadingThread, which
        // AnnotationTableComponent starts right after this thread.
        ThreadUtilities.sleep(1000);
        ThreadUtilities.invokeNowOrLater(new LoadingLabelThread(this, "displayAnnotationTableLoadingProgressBar"));
    }
}
