/*
 * Registers the MUSCLE plugin with Geneious, supplying its name, description, version and
 * supported API range, and exposes one alignment operation backed by MuscleAlignmentOperation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

/**
 * Class that provides plugin metadata, specifying to Geneious what
 * classes to use for document operations.
 *
 */
public class MusclePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }
    @Override
    public int getMaximumApiVersion() {
        // Together with getMinimumApiVersion, this bounds the API versions the plugin declares it
        // accepts.
        return 4;
    }
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call creates a new operation instance.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }

}
