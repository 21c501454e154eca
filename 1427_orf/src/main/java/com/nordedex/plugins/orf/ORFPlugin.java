/*
 * Registers a single ORF annotation generator with the host and declares the plugin's name,
 * description, version and supported API range.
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
        return "2027.0.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API bound is given as a dotted string, unlike the integer maximum above.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new generator.
        return new SequenceAnnotationGenerator[]{
                new ORFAnnotationGenerator()
        };
    }
}
