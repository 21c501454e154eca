/*
 * Registers the ORF annotation generator with the host application and declares the plugin's name,
 * description, version and the range of API versions it accepts.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin for finding open reading frames
 */
public class ORFPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Open reading frame plugin";
    }

    public String getDescription() {
        return "ORF analysis tools";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Each call builds a new generator, and it is the only generator this plugin provides.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new ORFAnnotationGenerator()
        };
    }
}
