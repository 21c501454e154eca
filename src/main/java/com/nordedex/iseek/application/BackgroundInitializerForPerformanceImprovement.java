/*
 * Warms up document viewers in the background after startup. A minimum-priority thread waits for
 * Geneious services to finish initializing and for the main frame to report either the welcome
 * dialog or finished initialization. It then pauses, starts logging, and builds and discards one
 * viewer for each factory that accepts a small dummy nucleotide document. Each viewer step runs
 * through ThreadUtilities.invokeNowOrWait, and the worker's priority is raised only for the length
 * of that call.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class BackgroundInitializerForPerformanceImprovement {

    public static void backgroundInitializeForPerformanceImprovement() {
        final Thread thread = new Thread("BackgroundInitializerForPerformanceImprovement") {
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                // Polls every 100 ms with no timeout, so the thread keeps waiting for as long as
                // the frame reports neither state.
                while(!ISeekFrame.isWelcomeDialogOrFinishedInitializing()) {
                    ThreadUtilities.sleep(100);
                }
                ThreadUtilities.sleep(1000);
                Logs.start();
                dummyViewerInitialization();
            }
        };
        // Minimum priority lets the warm-up give way to foreground work; dummyViewerInitialization
        // raises it only around each invokeNowOrWait call.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    static void dummyViewerInitialization() {
        final AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(
                new DefaultNucleotideSequence("Dummy sequnece for performance improvement", "", "GATTACA", null));
        final List<DocumentViewerFactory> factories=PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[]{doc});
        for(final DocumentViewerFactory factory : factories) {
            // Holder lets the runnable pass the created viewer back to this thread; it is read
            // only after invokeNowOrWait returns.
            final AtomicReference<DocumentViewer> viewer = new AtomicReference<DocumentViewer>(null);
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    viewer.set(factory.createViewer(new AnnotatedPluginDocument[]{doc}));
                }
            });
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            ThreadUtilities.sleep(50);
            // A factory may return null for the dummy document; that factory is skipped and
            // nothing further is done with it.
            if(viewer.get() == null) {
                continue;
            }

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    // The result is discarded; the call only forces the viewer to build its
                    // component.
                    viewer.get().getComponent();
                }
            });
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            ThreadUtilities.sleep(50);
            // Closes out the throwaway viewer by notifying its listener, when it provides one, as
            // if the viewer were no longer shown.
            final NoLongerViewedListener noLongerViewedListener = viewer.get().getNoLongerViewedListener();
            if(noLongerViewedListener != null) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        noLongerViewedListener.noLongerViewed(false);
                    }
                });
            }
        }
    }
}
