/*
 * Creates one viewer from each viewer factory available for a small throwaway nucleotide document,
 * builds its component, and then tells it that it is no longer viewed, timing the whole pass. For
 * each factory, ThreadOwner creates the viewer inside invokeNowOrWait and leaves it in an
 * AtomicReference. The component request and listener call each go through invokeNowOrWait as
 * well, so each factory's steps complete in order before the next factory starts.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Log;

public class ViewerWarmUp {

    /**
     * Settings are flushed before the timed pass starts, so that time falls outside the logged
     * elapsed time.
     */
    public static void warmUp() {
        com.nordedex.utilities.SettingsFlusher.flush();
        long startTime = Log.now();
        ViewerWarmUp.initializeDocumentViewers();
        Log.logElapsed(startTime, 1000, "BackgroundInitializerForPerformanceImprovement");
    }

    /**
     * Initializes document viewers with a dummy document.
     */
    static void initializeDocumentViewers() {
        // The dummy document is never saved; it only serves to find the matching factories and
        // feed them input.
        AnnotatedPluginDocument dummyDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Dummy sequnece for performance improvement", "", "GATTACA", null));

        List<DocumentViewerFactory> factories = PluginUtilities.getDocumentViewerFactories(dummyDocument);

        for (DocumentViewerFactory factory : factories) {
            final AtomicReference<DocumentViewer> ref = new AtomicReference<DocumentViewer>(null);
            ThreadUtilities.invokeNowOrWait(
                    new ThreadOwner(ref, factory, dummyDocument)
            );

            // A null reference means no viewer was created, because ThreadOwner logged a missing
            // database, the factory threw, or the factory returned null; those factories are
            // skipped.
            if (ref.get() == null) {
                continue;
            }

            ThreadUtilities.invokeNowOrWait(
                    new Runnable() {
                        public void run() {
                            // The component is requested only so the viewer builds it; the
                            // returned value is ignored.
                            ref.get().getComponent();
                        }
                    }
            );

            final NoLongerViewedListener noLongerViewedListener = ref.get().getNoLongerViewedListener();
            // Viewers without a no-longer-viewed listener skip the notification step.
            if (noLongerViewedListener != null) {
                ThreadUtilities.invokeNowOrWait(
                        new Runnable() {
                            public void run() {
                                noLongerViewedListener.noLongerViewed(false);
                            }
                        }
                );
            }
        }
    }
}
