package com.nordedex.plugins.primerDesign.design.designrun;

import com.nordedex.plugins.primerDesign.design.transform.Transform;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;

/**
 * Used for constructing the inputs to a Primer3 run.
 *
 */
public interface Primer3InputProvider {

    /**
     * @return the transform describing the relationship between the document sequence and the sequence given to
     * primer3
     */
    Transform getSequenceMapping();

    /**
     * Builds the primer3 settings. Also may start a thread.
     *
     * @return the built settings
     */
    Primer3Settings buildSettings(int taskCount);
}
