/*
 * Registers the mutation and SNP finder plugin with the host application by reporting its name,
 * help text and version range, and by handing over its annotation generators and document
 * operations. The generator list is built fresh on every call and may change with the result of
 * F.l().
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.F;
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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<>();
        generators.add(new MutationFinderAnnotationGenerator());
        // When F.l() returns false, the returned array holds only the mutation finder generator.
        if(F.l()) {
            generators.add(new RandomAnnotationGenerator());
        }

        // The array is sized from the list, so it has exactly one or two entries and no trailing
        // nulls.
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // New operation instances are created on every call.
        return new DocumentOperation[] { new ApplyVariantsOperation(), new EvaluateCrisprResults() };
    }
}
