/*
 * Registers a plugin with the host that reports its name, help text and API version bounds, and
 * supplies one or two sequence annotation generators and two document operations.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

public class MutationFinderPlugin extends NordedexGeneiousPlugin {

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
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the number of generators depends on the runtime check below.
        List<SequenceAnnotationGenerator> result = new ArrayList<SequenceAnnotationGenerator>();
        result.add(new MutationFinderAnnotationGenerator());
        // The random generator is added only when F.l() returns true, so callers get one or two
        // generators, with the mutation finder always first.
        if(F.l()) {
            result.add(new RandomAnnotationGenerator());
        }
        return result.toArray(new SequenceAnnotationGenerator[result.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances.
        return new DocumentOperation[] { new ApplyVariantsOperation(), new EvaluateCrisprResults() };
    }

}
