/*
 * Background load step for a sequence document cache: it schedules the cache's refresh runnable
 * through CallSoon, builds a GapSnapshot for the viewer and the cache's current key, and marks
 * loading finished. On the Swing thread it stores a non-null snapshot through a soft reference and
 * fires a change.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.utilities.CallSoon;

import java.lang.ref.SoftReference;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

class SequenceLoadTask implements RunnableWithProgress {

    final SequenceViewer2 viewer;
    final SequenceDocumentCache documentCache;

    SequenceLoadTask(SequenceDocumentCache cache, SequenceViewer2 viewer) {
        this.documentCache = cache;
        this.viewer = viewer;
    }

    @Override
    public Object run(ProgressListener progressListener) {
        CallSoon.add(documentCache.refreshRunnable, 50, true);
        final GapSnapshot loaded = GapSnapshot.create(viewer, documentCache.key, progressListener);
        documentCache.finishLoading();
        if (loaded != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Identity comparison: a snapshot built for a key that has since been replaced
                    // is dropped.
                    if (loaded.getKey() == documentCache.key) {
                        documentCache.cachedSnapshot = new SoftReference<GapSnapshot>(loaded);
                        documentCache.fireChanged();
                    }
                }
            });
        }
        return null;
    }
}
