/*
 * Describes the plugin to the host by reporting its name, description, version and supported API
 * range, and supplies one sequence annotation generator, an ORFAnnotationGenerator.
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
        return "2026.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new ORFAnnotationGenerator()
        };
    }
}
