/*
 * Describes a plugin to its host by returning fixed metadata, API version bounds and a single
 * sequence annotation generator, StripAlignmentColumnsOperation.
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
        return "2026.0.1";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array holding a fresh operation, so callers never
        // share an array or an operation instance.
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Unlike the minimum, which is a dotted string, the upper bound is a bare major number
     * returned as an int.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
