/*
 * Declares a plugin for the host application that offers one sequence annotation generator, along
 * with its display name, description, version and the range of API versions it accepts.
 */
package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class StripAlignmentColumnsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Mask Alignment";
    }

    public String getDescription() {
        return "masks or strips sites from an alignment";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array and a new operation, so callers never share an instance.
        return new SequenceAnnotationGenerator[]{
                new StripAlignmentColumnsOperation(),
        };
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the lower bound is a full version string.
        return 4;
    }
}
