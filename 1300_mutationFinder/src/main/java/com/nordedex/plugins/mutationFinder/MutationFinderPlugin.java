/*
 * Plugin entry point that gives the host its name, help text, version and API range, plus its
 * tools: a MutationFinderAnnotationGenerator, a RandomAnnotationGenerator only when a condition
 * holds, and one ApplyVariantsOperation.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class MutationFinderPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Mutation/SNP Finder";
    }

    public String getDescription() {
        return "Finds mutations such as SNPS in a contig";
    }

    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
    }

    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * A bare major number, so the upper API bound is stated only as major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());
        // The second generator is added only when G.l() returns true; otherwise the result holds
        // one generator.
        if(G.l()){
            generators.add(new RandomAnnotationGenerator());
        }
        // The array keeps insertion order, so the mutation finder always comes first.
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new ApplyVariantsOperation()};
    }
}
