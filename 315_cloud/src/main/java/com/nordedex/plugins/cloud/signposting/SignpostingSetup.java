package com.nordedex.plugins.cloud.signposting;

import com.nordedex.plugins.cloud.CloudFeatures;

/**
 * Simple class to keep the code for setting up signposting events in one place
 */
public final class SignpostingSetup {
    public final EventRecorder recorder;

    /**
     * Whether finished events are kept is read once here, from the feature settings.
     */
    public SignpostingSetup() {
        recorder = new EventRecorder();
        recorder.setKeepFinished(CloudFeatures.shouldKeepFinishedEvents());
    }
}
