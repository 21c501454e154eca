/*
 * Declares the plugin to the host application: its name, description, help text, version and
 * supported API range, plus the annotation generators and document operations it adds. The host
 * reads all of these through the overridden getters, and no state is kept between calls.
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
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returned as a bare major number, unlike the dotted string given for the minimum.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());

        // The second generator is added only when F.l() returns true, so the array holds one or
        // two generators.
        if(F.l()) {
            generators.add(new RandomAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // New operation instances are built on every call.
        return new DocumentOperation[] {
                new ApplyVariantsOperation(), new EvaluateCrisprResults()
        };
    }

}
