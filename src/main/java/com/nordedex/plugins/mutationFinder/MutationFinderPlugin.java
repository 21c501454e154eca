/*
 * Registers the mutation finder with the host plugin framework, supplying its name, description,
 * help text, version and supported API range, and exposes one sequence annotation generator.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class MutationFinderPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Mutation/SNP Finder";
    }

    @Override
    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    @Override
    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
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
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A new generator instance is built on every call rather than being cached.
        return new SequenceAnnotationGenerator[]{ new MutationFinderAnnotationGenerator() };
    }

}
