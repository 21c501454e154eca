/*
 * Registers the mutation finder plugin: its name and description, version, supported API range,
 * annotation generators and document operations. getSequenceAnnotationGenerators always returns
 * MutationFinderAnnotationGenerator and adds RandomAnnotationGenerator only in development mode.
 * getDocumentOperations returns fresh instances of ApplyVariantsOperation and
 * EvaluateCrisprResults each time it is called.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.DevelopmentSettings;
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
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the number of generators depends on development mode.
        List<SequenceAnnotationGenerator> generators = new ArrayList<SequenceAnnotationGenerator>();
        generators.add(new MutationFinderAnnotationGenerator());
        // The random generator is added only when development mode is on.
        if (DevelopmentSettings.isDevelopmentMode()) {
            generators.add(new RandomAnnotationGenerator());
        }
        return generators.toArray(new SequenceAnnotationGenerator[generators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ApplyVariantsOperation(), new EvaluateCrisprResults()};
    }
}
