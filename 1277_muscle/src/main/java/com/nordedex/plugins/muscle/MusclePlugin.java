/*
 * Describes a MUSCLE multiple-alignment plugin to its host through fixed name, description,
 * version and API-range strings, and offers one alignment operation backed by
 * MuscleAlignmentOperation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

public class MusclePlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Muscle alignment";
    }

    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a fresh operation instance in a one-element array; nothing is cached
        // between calls.
        return new AlignmentOperation[]{new MuscleAlignmentOperation()};
    }
}
