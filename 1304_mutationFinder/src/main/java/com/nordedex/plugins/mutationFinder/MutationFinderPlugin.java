/*
 * Describes the plugin to the Geneious host and supplies what it contributes: a mutation-finder
 * annotation generator, possibly a second generator, and two document operations. Each getter
 * builds its result on demand, and no state is kept between calls.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.F;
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

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * The maximum is only a major version number, while the minimum above is a dotted version
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        list.add(new MutationFinderAnnotationGenerator());
        // The random generator is offered only when F.l() returns true; otherwise the result holds
        // just the mutation finder.
        if(F.l()) {
            list.add(new RandomAnnotationGenerator());
        }

        // The returned array always has one or two elements.
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // New operation instances are created on every call.
        return new DocumentOperation[]{new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }
}
