/*
 * Registers a mutation finder plugin with the host. It reports fixed name, description, help and
 * version strings. It supplies the sequence annotation generators and two document operations, one
 * that applies variants and one that evaluates CRISPR results.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.common.H;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The main plugin class for mutation finder.
 */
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
        return "2021.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * The maximum is given as a bare major number, while the minimum above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A list is used because the generator count depends on H.l(): one generator when it
        // returns false, two when it returns true.
        List<SequenceAnnotationGenerator> list = new ArrayList<SequenceAnnotationGenerator>();
        list.add(new MutationFinderAnnotationGenerator());

        if (H.l()) {
            list.add(new RandomAnnotationGenerator());
        }

        // The array keeps insertion order, so the mutation finder generator is always first.
        return list.toArray(new SequenceAnnotationGenerator[list.size()]);
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new ApplyVariantsOperation(),
                new EvaluateCrisprResults()
        };
    }
}
