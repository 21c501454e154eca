/*
 * Registers the ORF annotation generator with the host application and gives the name,
 * description, version and the API version range reported to the host.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Geneious plugin that provides the open reading frame annotation generator.
 */

public class ORFPlugin extends NordedexGeneiousPlugin {


    public String getName() {
        return "Open reading frame plugin";
    }


    public String getDescription() {
        return "ORF analysis tools";
    }


    public String getVersion() {
        return "11.1.2";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array holding a fresh generator, so no instance is
        // shared between calls.
        return new SequenceAnnotationGenerator[]{new ORFAnnotationGenerator()};
    }
}
