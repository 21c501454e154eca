/*
 * Describes a plugin to its host, supplying a display name, description, version and API range,
 * and exposes one sequence annotation generator that does the masking or stripping of alignment
 * columns.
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
        return "2026.1.1";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new operation object, and the returned array always holds exactly
        // that one generator.
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    public String getMinimumApiVersion() {
        return "4.202611";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
