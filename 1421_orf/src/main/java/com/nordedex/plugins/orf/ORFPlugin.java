/*
 * Supplies the host application with this plugin's name, description, version and supported API
 * range, and hands it one open reading frame annotation generator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Geneious plugin for adding a sequence annotation generator for open reading frames.
 */
public class ORFPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "Open reading frame plugin";
    }

    public String getDescription() {
        return "ORF analysis tools";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    /**
     * The upper API bound is given as a whole number, while the lower bound below is a string.
     */
    public int getMaximumApiVersion() { return 4; }
    
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a fresh generator, so callers get separate instances.
        return new SequenceAnnotationGenerator[] { new ORFAnnotationGenerator() };
    }

}
