/*
 * Registers a plugin that gives the host one sequence annotation generator, a
 * StripAlignmentColumnsOperation, plus its display name, description, version and the range of
 * host API versions it accepts.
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
        return "2026.0.2";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new operation instance rather than reusing a cached one.
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
