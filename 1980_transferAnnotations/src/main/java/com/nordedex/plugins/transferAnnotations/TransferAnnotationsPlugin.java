/*
 * Registers the Transfer Annotations plugin with the Geneious plugin framework, giving its name,
 * description, help text, version, supported API range and a single sequence annotation generator.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class TransferAnnotationsPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Transfer Annotations";
    }

    @Override
    public String getDescription() {
        return "Transfers annotations covering similar regions to the reference sequence in an alignment";
    }

    @Override
    public String getHelp() {
        return "Transfers annotations covering similar regions to the reference sequence in an alignment";
    }

    @Override
    public String getVersion() {
        return "5.4.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is returned as a whole major version number, while the minimum is a dotted
        // string.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator, and the returned array holds only that one.
        return new SequenceAnnotationGenerator[]{new TransferAnnotationsGenerator()};
    }
}
