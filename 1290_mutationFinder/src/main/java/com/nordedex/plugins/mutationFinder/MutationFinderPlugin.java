/*
 * Registers the plugin's name, description, help text, version and supported API range, and
 * supplies its annotation generators. The mutation finder generator is always included, and the
 * random annotation generator is added only when development mode is enabled.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.DevelopmentMode;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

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
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The list is copied into an array of its own size, so the host receives one or two
        // generators.
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());
        if(DevelopmentMode.isEnabled()) {
            generators.add(new RandomAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }


}
