/*
 * Builds one throwaway nucleotide sequence document and, on a low priority background thread, asks
 * each viewer factory that accepts it to create a viewer, build its component and then report it
 * as no longer viewed. The thread first waits for service initialization, then polls every 100 ms
 * until the frame reports the welcome dialog or finished initialization, and then pauses one more
 * second. Each event-thread step raises the thread to maximum priority and drops it back to
 * minimum afterwards, with 50 ms sleeps between steps.
 */
package com.nordedex.iseek.application;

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

import unnamed.DebugLog;

/**
 * Loads slow parts of the iSeek GUI in the background once the welcome dialogue is open or initialization has finished.
 */
public class ServiceWarmup {

    /**
     * Starts a low priority background thread that creates a dummy viewer for each viewer factory, to warm up the
     * document viewer loading system. The viewers themselves are created on the event thread.
     */
    public static void startBackgroundWarmup() {
        final Thread backgroundInitializer = new Thread("BackgroundInitializerForPerformanceImprovement") {
            @Override
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                // Polling with a short sleep keeps the check cheap while the GUI is still
                // starting.
                while(!ISeekFrame.isWelcomeDialogOrFinishedInitializing()) {
                    ThreadUtilities.sleep(100);
                }
                ThreadUtilities.sleep(1000);
                // DebugLog is initialized before warmUpViewers because that method may log when no
                // database service exists.
                DebugLog.initialize();
                warmUpViewers();
            }
        };
        // Minimum priority keeps the warmup behind startup work, and warmUpViewers only raises it
        // while it waits on the event thread.
        backgroundInitializer.setPriority(Thread.MIN_PRIORITY);
        backgroundInitializer.start();
    }

    static void warmUpViewers() {
        // A seven-base sequence is enough for factories to accept the document, and it is never
        // shown.
        final AnnotatedPluginDocument sequenceDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultNucleotideSequence("Dummy sequnece for performance improvement", "", "GATTACA", null));
        List factories = PluginUtilities.getDocumentViewerFactories(new AnnotatedPluginDocument[] {sequenceDocument});
        for (Object viewerFactoryObject : factories) {
            // The AtomicReference carries the viewer out of the anonymous runnable, because a
            // local variable cannot be assigned from inside it.
            final AtomicReference<DocumentViewer> viewer = new AtomicReference<DocumentViewer>(null);
            final DocumentViewerFactory viewerFactory = (DocumentViewerFactory) viewerFactoryObject;
            // Maximum priority is held only while waiting for the event thread, so that wait is
            // not starved.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            ThreadUtilities.invokeNowOrWait(new Runnable(){
                public void run() {
                    if (ISeekServices.getCurrentDatabaseService() == null) {
                        DebugLog.log("Null primary local database during dummyViewerInitialization");
                        // This fails only when assertions are enabled; otherwise the viewer stays
                        // null and this factory is skipped.
                        assert false;
                    } else {
                        viewer.set(viewerFactory.createViewer(new AnnotatedPluginDocument[] {sequenceDocument}));
                    }
                }
            }); 
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            ThreadUtilities.sleep(50);
            // If createViewer returned null or no database service was present, the component and
            // listener steps are skipped.
            if (viewer.get() != null) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                ThreadUtilities.invokeNowOrWait(new Runnable(){
                    public void run() {
                        // The returned component is discarded, since only building it matters
                        // here.
                        viewer.get().getComponent();
                    }
                }); 
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                ThreadUtilities.sleep(50);
                // A viewer may return no listener, and then nothing is notified.
                final NoLongerViewedListener noLongerViewedListener = viewer.get().getNoLongerViewedListener();
                if (noLongerViewedListener != null) {
                    ThreadUtilities.invokeNowOrWait(new Runnable(){
                        public void run() {
                            noLongerViewedListener.noLongerViewed(false);
                        }
                    });
                }
            }
        }
    }
}
