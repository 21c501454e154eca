/*
 * Registers a mutation/SNP finder plugin with the host by supplying fixed name and help text, an
 * API version range, the annotation generators it contributes and two document operations.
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
        return "2026.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the generator count varies: the mutation finder is always added,
        // and the random generator joins only when F.l() returns true, so the array holds one or
        // two.
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();

        generators.add(new MutationFinderAnnotationGenerator());

        if(F.l()) {
            generators.add(new RandomAnnotationGenerator());
        }

        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances; none are cached.
        return new DocumentOperation[]{new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }
}
