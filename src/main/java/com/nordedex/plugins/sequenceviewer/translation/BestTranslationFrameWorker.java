/*
 * Holds an owner and a single-thread executor whose worker thread is named
 * SequenceViewerBestTranslationFrame and runs one priority step below normal, so submitted tasks
 * run one at a time in submission order.
 */
package com.nordedex.plugins.sequenceviewer.translation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BestTranslationFrameWorker {
    private final Owner owner;
    private final ExecutorService executor;

    public BestTranslationFrameWorker(Owner owner) {
        this.owner = owner;
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, "SequenceViewerBestTranslationFrame");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
    }

    public static interface Owner {}
}
