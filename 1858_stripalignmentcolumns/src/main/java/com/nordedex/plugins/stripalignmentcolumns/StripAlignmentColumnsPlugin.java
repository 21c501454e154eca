/*
 * Declares a Geneious plugin that exposes a single sequence annotation generator, the alignment
 * column operation, together with its display name, description, version and the host API range it
 * accepts.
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
        return "2027.0.1";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new operation instance on every call, so the returned array always holds
        // exactly one generator.
        return new SequenceAnnotationGenerator[] { new StripAlignmentColumnsOperation() };
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
