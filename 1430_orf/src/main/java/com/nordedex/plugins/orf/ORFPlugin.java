/*
 * Declares a plugin that reports its name, description, version and supported API range, and
 * contributes one sequence annotation generator for open reading frames.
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
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance rather than returning a shared one.
        return new SequenceAnnotationGenerator[]{
                new ORFAnnotationGenerator()
        };
    }
}
