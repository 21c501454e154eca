/*
 * Describes a plugin to its host application and supplies its tools: one or two sequence
 * annotation generators and two document operations, each created fresh on every request.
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

    @Override
    public String getHelp() {
        return "Finds mutations such as SNPS in a contig";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    /**
     * The minimum API version is a string and the maximum is an int, so the host reads each bound
     * in its own format.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());
        // The random generator is added only when this check returns true; otherwise the array
        // holds just the mutation finder.
        if (F.l()) {
            generators.add(new RandomAnnotationGenerator());
        }

        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Both operations are newly built on each call, so no state carries over between calls.
        return new DocumentOperation[] {new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }
}
