/*
 * Builds one throwaway nucleotide document and, for every viewer factory that accepts it, creates
 * the viewer and its component once. The caller must be off the dispatch thread. Each GUI step is
 * pushed onto that thread with invokeNowOrWait, which blocks, so results are ready before the next
 * step reads them. ViewerWarmupRunnable hands each viewer back through an AtomicReference.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Creates each document viewer once on a dummy sequence to improve performance of viewer usage during the session
 */
public class PerformanceWarmup {
    public static void warmUp() {
        Utils.assertIsNotDispatchThread();

        // Timing covers the whole pass, and it is logged only when it exceeds the 5000 threshold.
        long start = ActivityLog.startTimer();
        warmUpDocumentViewers();

        ActivityLog.logIfSlow(start, 5000, "BackgroundInitializerForPerformanceImprovement");
    }

    static void warmUpDocumentViewers() {
        AnnotatedPluginDocument sampleDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Dummy sequence for performance improvement", "","GATTACA", null));
        for (final DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(sampleDocument)) {

            // A fresh reference is made for each factory, so a viewer from one factory cannot be
            // mistaken for the next factory's.
            final AtomicReference<DocumentViewer> viewerReference = new AtomicReference<DocumentViewer>(null);

            ViewerWarmupRunnable runnable = new ViewerWarmupRunnable(viewerReference, factory, sampleDocument);

            ThreadUtilities.invokeNowOrWait(runnable);

            // Stays null when the factory returned null, threw, or no local database service
            // existed; that factory is then skipped.
            if(viewerReference.get() == null) {
                continue;
            }

            // Also create the panel. If the creation panel is heavy it might still load slow the first time...
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    // Runs on the dispatch thread after the null check, so the viewer's component
                    // is built there.
                    viewerReference.get().getComponent();
                }
            });

            // The listener is read on this background thread and, when present, notified with
            // false on the dispatch thread that the viewer is no longer viewed.
            final NoLongerViewedListener noLongerViewedListener = viewerReference.get().getNoLongerViewedListener();
            if(noLongerViewedListener != null) {
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        noLongerViewedListener.noLongerViewed(false);
                    }
                });
            }
        }
    }
}
