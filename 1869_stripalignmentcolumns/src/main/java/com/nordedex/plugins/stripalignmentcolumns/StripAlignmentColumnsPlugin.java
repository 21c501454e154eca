/*
 * Registers a plugin named Mask Alignment, describes it as masking or stripping alignment sites,
 * and supplies one sequence annotation generator within a declared API version range.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Mask Alignment";
    }

    @Override
    public String getDescription() {
        return "masks or strips sites from an alignment";
    }


    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array with a new operation, so callers never share a
        // generator instance.
        return new SequenceAnnotationGenerator[] { new StripAlignmentColumnsOperation() };
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
