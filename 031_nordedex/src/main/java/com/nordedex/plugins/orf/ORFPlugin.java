/*
 * Registers the ORF plugin with its name, description, version and supported API range, and
 * exposes one ORFAnnotationGenerator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ORFPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Open reading frame plugin";
    }

    public String getDescription() {
        return "ORF analysis tools";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    public String getMinimumApiVersion() {
        return "3.2";
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance.
        return new SequenceAnnotationGenerator[]{new ORFAnnotationGenerator()};
    }



}
