/*
 * Registers the mutation finder's annotation generators and document operations with the host
 * application. The annotation generator list always contains MutationFinderAnnotationGenerator and
 * adds RandomAnnotationGenerator only in development mode. The document operations are
 * ApplyVariantsOperation and EvaluateCrisprResults, a new instance of each per call.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.DevelopmentMode;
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
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> sequenceAnnotationGenerators = new ArrayList<SequenceAnnotationGenerator>();
        sequenceAnnotationGenerators.add(new MutationFinderAnnotationGenerator());
        // The random generator is registered only when development mode is enabled, so ordinary
        // runs never offer it.
        if (DevelopmentMode.isEnabled()) {
            sequenceAnnotationGenerators.add(new RandomAnnotationGenerator());
        }
        // The list is only a builder; it is copied into the array type the plugin API expects,
        // with the real generator first.
        return sequenceAnnotationGenerators.toArray(new SequenceAnnotationGenerator[sequenceAnnotationGenerators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array with fresh operation instances is built on every call.
        return new DocumentOperation[]{
                new ApplyVariantsOperation(),
                new EvaluateCrisprResults()
        };
    }

}
