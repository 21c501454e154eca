/*
 * Supplies the plugin's name, description and supported API version range, and exposes a single
 * alignment operation to the host plugin framework.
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

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, unlike the dotted string returned as the minimum.
        return 4;
    }

    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a fresh operation instance.
        return new AlignmentOperation[]{
                new MuscleAlignmentOperation()
        };
    }
}
