/*
 * Exposes a single alignment operation to the host plugin framework, along with fixed name,
 * description, version and supported API-range values.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

public class MusclePlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is an int major version, unlike the dotted string minimum.
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a fresh operation instance in a one-element array.
        return new AlignmentOperation[] { new MuscleAlignmentOperation() };
    }
}
