/*
 * Registers the plugin by reporting its display name, description, version and supported API
 * range, and supplies one StripAlignmentColumnsOperation as its only sequence annotation
 * generator.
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
        return "11.1.5";
    }

    /**
     * Each call builds a new operation instance, so separate calls never get back the same object.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{new StripAlignmentColumnsOperation()};
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
