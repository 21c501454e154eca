/*
 * Registers a plugin with the Geneious host, giving its name, help text and version limits, and
 * supplying the components it adds. It always supplies the mutation-finding annotation generator,
 * and adds a random annotation generator only when G.l() returns true. It also offers one document
 * operation that applies variants.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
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
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The upper limit is the bare major version 4 as an int, while the lower limit above is a
     * dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the number of generators depends on the check below.
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        list.add(new MutationFinderAnnotationGenerator());
        if(G.l()) {
            list.add(new RandomAnnotationGenerator());
        }
        // Converts to the array type the host expects, holding one or two generators.
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ApplyVariantsOperation()};
    }
}
