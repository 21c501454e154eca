/*
 * Declares a plugin that supplies a mutation-finding annotation generator, optionally a second
 * random generator, and one operation that applies variants, alongside its name, help text and API
 * version bounds.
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
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        List<SequenceAnnotationGenerator> annotationGenerators = new ArrayList<SequenceAnnotationGenerator>();
        annotationGenerators.add(new MutationFinderAnnotationGenerator());
        // The random generator is added only when F.b() returns true, so the array holds one or
        // two generators, with the mutation finder always first.
        if (F.b()) {
            annotationGenerators.add(new RandomAnnotationGenerator());
        }
        // Passing an array sized to the list lets toArray fill it directly instead of allocating
        // another.
        return annotationGenerators.toArray(new SequenceAnnotationGenerator[annotationGenerators.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new ApplyVariantsOperation()};
    }
}
