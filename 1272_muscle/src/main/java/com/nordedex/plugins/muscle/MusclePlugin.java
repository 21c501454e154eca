/*
 * Registers one MUSCLE multiple-alignment operation with the host plugin framework, and supplies
 * the plugin's display name, description, version and API compatibility bounds.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;

/**
 * Driver plugin for MUSCLE aligner.
 */
public class MusclePlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Muscle alignment";
    }

    @Override
    public String getDescription() {
        return "MUSCLE: Multiple sequence comparison by log-expectation";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public AlignmentOperation[] getAlignmentOperations() {
        // Each call builds a new operation instance, so callers never share one object between
        // invocations.
        return new AlignmentOperation[] { new MuscleAlignmentOperation() };
    }
}
