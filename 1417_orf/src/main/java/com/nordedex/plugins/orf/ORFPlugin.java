/*
 * Registers an open reading frame plugin by returning fixed name, description, version and
 * API-range strings, and exposing one sequence annotation generator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ORFPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Open reading frame plugin";
    }

    @Override
    public String getDescription() {
        return "ORF analysis tools";
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum API bound is an int, while the minimum is a string; update both together
        // when changing supported versions.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array holding a fresh ORFAnnotationGenerator.
        return new SequenceAnnotationGenerator[]{new ORFAnnotationGenerator()};
    }
}
