/*
 * Describes the plugin to its host with a name, description, version and supported API range, and
 * supplies exactly one sequence annotation generator, an ORFAnnotationGenerator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 *
 * Exports a new "Sequence Annotation" operation
 * 
 */
public class ORFPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Open reading frame plugin";
    }

    public String getDescription() {
        return "ORF analysis tools";
    }

    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a plain integer, while the lower bound below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * 
     * @return generators for sequence annotations
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new generator instance.
        return new SequenceAnnotationGenerator[] {new ORFAnnotationGenerator()};
    }

}
