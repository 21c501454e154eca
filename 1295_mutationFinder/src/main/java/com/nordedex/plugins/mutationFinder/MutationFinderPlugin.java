/*
 * Identifies the mutation/SNP finder plugin to the host by name, description, version and
 * supported API range, and hands it the annotation generators and document operations it provides.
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
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    /**
     * The maximum is a bare major number, here the same leading 4 as the minimum version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the number of generators varies: the mutation finder always comes
        // first, and the random generator is added only when F.l() returns true.
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());
        if (F.l()) {
            generators.add(new RandomAnnotationGenerator());
        }
        // Yields an array of one or two generators in the order they were added.
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances.
        return new DocumentOperation[] {
                new ApplyVariantsOperation(),
                new EvaluateCrisprResults()
        };
    }
}
