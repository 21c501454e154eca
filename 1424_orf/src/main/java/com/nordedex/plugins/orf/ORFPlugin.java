/*
 * Registers a Geneious plugin whose only sequence annotation generator is an
 * ORFAnnotationGenerator, and reports fixed name, description, version and API compatibility
 * values to the host.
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
        return "2025.2.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }


    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator is built on each call, so repeated calls never hand back the same
        // instance.
        return new SequenceAnnotationGenerator[] {new ORFAnnotationGenerator()};
    }
}
