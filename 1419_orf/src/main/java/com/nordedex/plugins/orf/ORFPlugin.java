/*
 * Registers the open reading frame plugin with the host by reporting its name, description,
 * version and supported API range, and by supplying a single ORFAnnotationGenerator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin class for Open Reading Frame plugin
 * 
 */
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
        return "11.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new generator instance, so callers share no
        // generator object.
        return new SequenceAnnotationGenerator[] {
          new ORFAnnotationGenerator()  
        };
    }
}
