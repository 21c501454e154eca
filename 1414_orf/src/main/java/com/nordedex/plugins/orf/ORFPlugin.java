/*
 * Describes a plugin to its host by overriding the base plugin's name, description, version and
 * API-range methods, and offers one ORF annotation generator as its only sequence annotation
 * generator.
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
        return "2025.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string, unlike the maximum, which is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new generator, so separate calls never share an
        // instance.
        return new SequenceAnnotationGenerator[] {
                new ORFAnnotationGenerator()
        };
    }
}
