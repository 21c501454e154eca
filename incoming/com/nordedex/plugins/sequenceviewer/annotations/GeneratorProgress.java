package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Tracks the annotations made by annotation generators, per sequence.
 */
public class GeneratorProgress {
    private final SequenceViewerManager viewer;
    private final Map<SequenceAnnotationGenerator, ProgressListener2> progressListeners = new IdentityHashMap<SequenceAnnotationGenerator, ProgressListener2>();

    /**
     * Shows the progress of one generator.
     */
    public interface ProgressListener2 {
        /** @param progress the fraction done, 0 to 1 */
        void setProgress(double progress);

        void setIndeterminate();
    }

    public GeneratorProgress(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /** Sets where the progress of a generator is shown. */
    public void setProgressListener(SequenceAnnotationGenerator generator, ProgressListener2 listener) {
        progressListeners.put(generator, listener);
    }

    /** @return where the progress of the generator is shown, or null */
    public ProgressListener2 getProgressListener(SequenceAnnotationGenerator generator) {
        return progressListeners.get(generator);
    }
}
