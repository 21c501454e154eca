/*
 * Registers the Find Motif plugin with the host application by supplying its name, description,
 * version and API bounds. It plugs in through a single annotation generator, which does all the
 * motif searching.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class FindMotifPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Find Motif";
    }

    public String getDescription() {
        return "Finds motifs in sequences";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * A new generator instance is built on every call to this method.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new MotifAnnotationGenerator()
        };
    }
}
