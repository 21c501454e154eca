/*
 * Registers ORF analysis tools with the host plugin framework by supplying fixed descriptive
 * strings, API version bounds and one annotation generator.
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
        return "2027.0.0";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A fresh generator is built on every call, so separate calls never share one instance.
        return new SequenceAnnotationGenerator[] { new ORFAnnotationGenerator() };
    }
}
